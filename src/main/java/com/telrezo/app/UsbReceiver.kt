package com.telrezo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UsbReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        when (action) {
            android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                val device: android.hardware.usb.UsbDevice? = intent.getParcelableExtra("device")
                android.util.Log.d("UsbReceiver", "USB device attached: ${device?.deviceName}")
                // Broadcast the USB state change
                val intent = android.content.Intent("com.telrezo.app.USB_STATE_CHANGE")
                intent.putExtra("action", "USB_DEVICE_ATTACHED")
                intent.putExtra("device", device as android.os.Parcelable?)
                context.sendBroadcast(intent)
            }
            android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val device: android.hardware.usb.UsbDevice? = intent.getParcelableExtra("device")
                android.util.Log.d("UsbReceiver", "USB device detached: ${device?.deviceName}")
                val intent = android.content.Intent("com.telrezo.app.USB_STATE_CHANGE")
                intent.putExtra("action", "USB_DEVICE_DETACHED")
                intent.putExtra("device", device as android.os.Parcelable?)
                context.sendBroadcast(intent)
            }
        }
    }
}
