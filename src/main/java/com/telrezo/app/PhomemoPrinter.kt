package com.telrezo.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.UUID

/**
 * PhomemoPrinter — Bluetooth label printing for Phomemo printers.
 *
 * Uses Android Bluetooth Classic (RFCOMM/SPP) to communicate with the
 * thermal label printer via ESC/POS raster image commands.
 */
class PhomemoPrinter(private val context: Context) {

    companion object {
        private const val TAG = "PhomemoPrinter"

        // Serial Port Profile UUID for the RFCOMM connection
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        // ── Printer Settings (203 DPI) ──────────────────────────────────────
        private const val DPI = 203
        private const val DEFAULT_DENSITY: Byte = 8
        private const val DEFAULT_SPEED: Byte = 3
        private const val MEDIA_TYPE_GAP: Byte = 10
        private const val DEFAULT_LABEL_WIDTH_MM = 40
        // Label length is calculated from the actual bitmap height in printLabel().
        private const val MAX_LABEL_WIDTH_MM = 40
        private const val CHUNK_SIZE = 8192
    }

    // Bluetooth state
    private var outputStream: OutputStream? = null
    private var btSocket: BluetoothSocket? = null
    private var isConnected = false
    private var connectedDeviceAddress: String? = null
    private var connectedDeviceName: String? = null
    var lastKnownAddress: String? = null

    /**
     * Get list of paired Bluetooth devices.
     */
    @SuppressLint("MissingPermission")
    fun getPairedDevices(): List<BluetoothDevice> {
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = btManager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            Log.w(TAG, "Bluetooth adapter not available or not enabled")
            return emptyList()
        }

        val paired = adapter.bondedDevices?.toList() ?: emptyList()
        Log.d(TAG, "Found ${paired.size} paired devices")
        paired.forEach { 
            Log.d(TAG, "  Paired: '${it.name}' (${it.address})")
        }
        return paired
    }

    /**
     * Report the paired devices.
     * @param durationMs Ignored.
     * @param callback Called with the list of paired devices
     */
    @SuppressLint("MissingPermission")
    fun startScan(durationMs: Long = 0, callback: (List<BluetoothDevice>) -> Unit) {
        callback(getPairedDevices())
    }

    /**
     * Connect to a specific Bluetooth device by address
     */
    @SuppressLint("MissingPermission")
    fun connect(address: String, callback: (Boolean, String?) -> Unit) {
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = btManager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            callback(false, "Bluetooth not available")
            return
        }

        disconnect()

        val device: BluetoothDevice = try {
            adapter.getRemoteDevice(address)
        } catch (e: Exception) {
            callback(false, "Invalid address: ${e.message}")
            return
        }

        Thread {
            var btSocket: BluetoothSocket? = null
            try {
                Log.d(TAG, "Connecting to ${device.name} (${device.address}) via RFCOMM...")
                adapter.cancelDiscovery()

                // Primary: service record lookup by SPP UUID
                btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                btSocket.connect()

                this.btSocket = btSocket
                outputStream = btSocket.outputStream
                isConnected = true
                connectedDeviceAddress = device.address
                connectedDeviceName = device.name
                lastKnownAddress = device.address  // Always save for auto-reconnect

                Log.d(TAG, "Connected to ${device.name}")
                callback(true, null)
            } catch (e: Exception) {
                Log.e(TAG, "RFCOMM connect failed: ${e.message}", e)
                runCatching { btSocket?.close() }

                // Fallback: reflective RFCOMM socket on channel 1
                try {
                    Log.d(TAG, "Trying fallback RFCOMM connect on channel 1...")
                    val method = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                    btSocket = method.invoke(device, 1) as BluetoothSocket
                    btSocket.connect()

                    this.btSocket = btSocket
                    outputStream = btSocket.outputStream
                    isConnected = true
                    connectedDeviceAddress = device.address
                    connectedDeviceName = device.name
                    lastKnownAddress = device.address  // Always save for auto-reconnect

                    Log.d(TAG, "Connected via fallback to ${device.name}")
                    callback(true, null)
                } catch (e2: Exception) {
                    Log.e(TAG, "Fallback RFCOMM also failed: ${e2.message}", e2)
                    runCatching { btSocket?.close() }
                    disconnect()
                    callback(false, "Connection failed: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * Disconnect from current printer
     */
    fun disconnect() {
        try {
            outputStream?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing output stream: ${e.message}")
        }
        try {
            btSocket?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing socket: ${e.message}")
        }
        outputStream = null
        btSocket = null
        isConnected = false
        connectedDeviceAddress = null
        connectedDeviceName = null
        // NOTE: lastKnownAddress is NOT cleared on disconnect — kept for auto-reconnect
    }

    /**
     * Get current printer connection status
     */
    fun getStatus(): String {
        // Always verify the socket is still alive (not just cached outputStream)
        if (isConnected) {
            val socketAlive = btSocket?.isConnected == true
            if (!socketAlive) {
                isConnected = false
                connectedDeviceAddress = null
                connectedDeviceName = null
            }
        }

        val json = JSONObject().apply {
            put("connected", isConnected)
            put("address", connectedDeviceAddress ?: "")
            put("name", connectedDeviceName ?: "")
        }
        return json.toString()
    }

    /**
     * Print a label from base64 image data
     * @param base64ImageData Base64-encoded image (PNG/JPEG)
     * @param labelWidthMm Label width in mm (default 40)
     * @param density Print density (default 8)
     * @param callback Called with success/failure result
     */
    fun printLabel(
        base64ImageData: String,
        labelWidthMm: Int = DEFAULT_LABEL_WIDTH_MM,
        density: Int = DEFAULT_DENSITY.toInt(),
        callback: (Boolean, String?) -> Unit
    ) {
        if (!isConnected) {
            // Attempt auto-reconnect to last known printer
            val lastAddr = lastKnownAddress
            if (lastAddr != null) {
                Log.d(TAG, "Printer disconnected, attempting auto-reconnect before print...")
                connect(lastAddr) { reconnectSuccess, reconnectError ->
                    if (reconnectSuccess) {
                        // Reconnected — now print using the fresh connection
                        printLabel(base64ImageData, labelWidthMm, density, callback)
                    } else {
                        callback(false, "Auto-reconnect failed: $reconnectError")
                    }
                }
                return
            }
            callback(false, "Printer not connected")
            return
        }

        Thread {
            try {
                // 1. Decode base64 image
                val cleanBase64 = if (base64ImageData.contains(",")) {
                    base64ImageData.substringAfter(",")
                } else {
                    base64ImageData
                }
                val imageBytes = Base64.decode(cleanBase64, Base64.DEFAULT)

                val originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                if (originalBitmap == null) {
                    callback(false, "Failed to decode image")
                    return@Thread
                }

                // 2. Scale to printer width (40mm = 320 dots)
                val effectiveLabelWidthMm = minOf(labelWidthMm, MAX_LABEL_WIDTH_MM)
                val labelWidthDots = (effectiveLabelWidthMm.toFloat() * DPI / 25.4f).toInt()
                val printerWidthDots = (labelWidthDots + 7) / 8 * 8

                // Keep the label width fixed, but allow the label length to grow
                // with the actual image so tall barcodes/text do not get clipped.
                val scaleFactor = printerWidthDots.toFloat() / originalBitmap.width
                val scaledHeightDots = (originalBitmap.height * scaleFactor).toInt()

                val scaledBitmap = Bitmap.createScaledBitmap(
                    originalBitmap, printerWidthDots, scaledHeightDots, true
                )

                val bytesPerRow = printerWidthDots / 8

                // 3. Convert to monochrome bitmap data
                val monoData = bitmapToMonochrome(scaledBitmap)

                // 4. Build print command sequence
                val printData = buildPrintCommands(
                    monoData, bytesPerRow, scaledHeightDots,
                    density.toByte(), DEFAULT_SPEED, MEDIA_TYPE_GAP
                )

                Log.d(TAG, "Print job: ${printerWidthDots}${scaledHeightDots} dots, ${bytesPerRow} bytes/row, ${printData.size} total bytes")

                // 5. Send to printer
                sendData(printData, callback)

            } catch (e: Exception) {
                Log.e(TAG, "Print error: ${e.message}", e)
                callback(false, "Print error: ${e.message}")
            }
        }.start()
    }

    /**
     * Convert bitmap to monochrome with Floyd-Steinberg dithering.
     * Returns bit-packed data: bytesPerRow * heightPx bytes.
     */
    private fun bitmapToMonochrome(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val bytesPerRow = width / 8

        // Gray buffer with error diffusion support
        val gray = FloatArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                val a = Color.alpha(pixel)
                // Transparent → white
                gray[y * width + x] = if (a < 128) 255f else (0.299f * r + 0.587f * g + 0.114f * b)
            }
        }

        val output = ByteArray(bytesPerRow * height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val idx = y * width + x
                // Diffusion can push values slightly outside 0..255.
                // Clamp before thresholding so black pixels are not missed.
                val oldPixel = gray[idx].coerceIn(0f, 255f)
                val newPixel = if (oldPixel < 128f) 0f else 255f
                val error = oldPixel - newPixel

                // Pack bit: 1=black for ESC/POS
                if (newPixel == 0f) {
                    val byteIdx = y * bytesPerRow + (x / 8)
                    val bitIdx = 7 - (x % 8)
                    output[byteIdx] = (output[byteIdx].toInt() or (1 shl bitIdx)).toByte()
                }

                // Floyd-Steinberg error diffusion
                if (x + 1 < width) gray[idx + 1] += error * 7f / 16f
                if (y + 1 < height) {
                    if (x > 0) gray[idx + width - 1] += error * 3f / 16f
                    gray[idx + width] += error * 5f / 16f
                    if (x + 1 < width) gray[idx + width + 1] += error * 1f / 16f
                }
            }
        }
        return output
    }

    /**
     * Build complete ESC/POS print command sequence.
     * Speed is sent before density.
     */
    private fun buildPrintCommands(
        bitmapData: ByteArray,
        bytesPerRow: Int,
        heightPx: Int,
        density: Byte,
        speed: Byte,
        mediaType: Byte
    ): ByteArray {
        val out = ByteArrayOutputStream()

        // 1. Set Speed
        out.write(byteArrayOf(0x1B, 0x4E, 0x0D, speed))
        // 2. Set Density
        out.write(byteArrayOf(0x1B, 0x4E, 0x04, density))
        // 3. Set Media Type (gap detection)
        out.write(byteArrayOf(0x1F, 0x11, mediaType))
        // 4. GS v 0 — Raster bitmap command
        // Format: [GS v 0] [m=0] [xL] [xH] [yL] [yH] [data]
        val xL = (bytesPerRow and 0xFF).toByte()
        val xH = ((bytesPerRow shr 8) and 0xFF).toByte()
        val yL = (heightPx and 0xFF).toByte()
        val yH = ((heightPx shr 8) and 0xFF).toByte()

        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, xL, xH, yL, yH))
        out.write(bitmapData)

        out.write(byteArrayOf(0x1F, 0xF0.toByte(), 0x05, 0x00))
        out.write(byteArrayOf(0x1F, 0xF0.toByte(), 0x03, 0x00))

        return out.toByteArray()
    }

    /**
     * Send print data to printer in chunks
     */
    @Synchronized
    private fun sendData(data: ByteArray, callback: (Boolean, String?) -> Unit) {
        val stream = outputStream
        if (stream == null || !isConnected) {
            callback(false, "Not connected")
            return
        }

        try {
            // Send in chunks
            var offset = 0
            while (offset < data.size) {
                val chunkSize = minOf(CHUNK_SIZE, data.size - offset)
                stream.write(data, offset, chunkSize)
                stream.flush()
                offset += chunkSize
            }

            Log.d(TAG, "Print data sent successfully: ${data.size} bytes")
            callback(true, null)
        } catch (e: Exception) {
            Log.e(TAG, "Send error: ${e.message}", e)
            isConnected = false
            callback(false, "Send error: ${e.message}")
        }
    }
}
