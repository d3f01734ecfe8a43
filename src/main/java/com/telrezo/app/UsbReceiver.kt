/*
 * Relays USB attach and detach broadcasts as an app broadcast with the action
 * com.telrezo.app.USB_STATE_CHANGE. Each one carries a short action name and the UsbDevice, which
 * MainActivity's registered receiver passes on to the page.
 */
package com.telrezo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

class UsbReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The two branches differ only in the action name they send on, and any other action is
        // ignored.
        when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                Log.d("UsbReceiver", "USB device attached: ${device?.deviceName}")
                // Broadcast the USB state change
                val stateChange = Intent("com.telrezo.app.USB_STATE_CHANGE")
                // MainActivity's usbStateReceiver reads the "action" and "device" extras. The
                // device extra is null when the incoming intent carried none.
                stateChange.putExtra("action", "USB_DEVICE_ATTACHED")
                stateChange.putExtra("device", device)
                context.sendBroadcast(stateChange)
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                Log.d("UsbReceiver", "USB device detached: ${device?.deviceName}")
                val stateChange = Intent("com.telrezo.app.USB_STATE_CHANGE")
                stateChange.putExtra("action", "USB_DEVICE_DETACHED")
                stateChange.putExtra("device", device)
                context.sendBroadcast(stateChange)
            }
        }
    }
}
