/*
 * Robolectric tests drive MainActivity through the methods its web page calls on the "Android"
 * bridge, then check what results. They look at the JavaScript handed back to the page's WebView,
 * the bytes written to a shadow Bluetooth socket and the dialogs shown on a fake presentation
 * display. JUnit builds a new test instance, and so a new activity, for each test through the
 * field initializers below. Results that arrive later are caught by awaitScript, which idles the
 * main looper and polls the page shadow's last evaluated script. Printer tests call printer()
 * first, so a bonded device exists before scanning or connecting.
 */
package com.telrezo.app

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.Display
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics turns any bytes into a bitmap
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so the page and its bridge
     * already exist when a test starts.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Assumes the activity's content view is a WebView; the cast throws otherwise.
     */
    private val page = shadowOf(contentOf(activity.window.decorView) as WebView)

    /**
     * The !! throws if the root has no android.R.id.content view.
     */
    private fun contentOf(root: android.view.View) = root.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    /** Runs the main looper until the page has been handed a call that starts with [prefix]. */
    private fun awaitScript(prefix: String): String {
        // At most 500 polls with 10 ms sleeps, so it waits roughly five seconds plus looper work
        // before failing.
        repeat(500) {
            // Runs tasks queued on the main looper, so work posted there can reach the page.
            shadowOf(Looper.getMainLooper()).idle()
            // Only the most recent script is checked, so a matching call that a later call has
            // already replaced is missed. The return leaves awaitScript from inside the inline
            // repeat.
            page.lastEvaluatedJavascript?.takeIf { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no call of $prefix, last script: ${page.lastEvaluatedJavascript}")
    }

    @Test
    fun startShowsTheWebAppWithItsBridge() {
        assertEquals("http://localhost:8080/", page.lastLoadedUrl)
        // The bridge object registered under "Android" must be the activity itself.
        assertSame(activity, page.getJavascriptInterface("Android"))
    }

    // ─── Label printer ────────────────────────────────────────────────────────
    private fun printer(): BluetoothDevice {
        // Grants BLUETOOTH_CONNECT to the application before the adapter and device are used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("M110")
        shadowOf(adapter).setEnabled(true)
        // The bonded set holds only this device, so the scan below lists exactly one entry.
        shadowOf(adapter).setBondedDevices(setOf(device))
        return device
    }

    @Test
    fun scanConnectStatusAndDisconnect() {
        printer()
        activity.printerScan("onScan")
        assertEquals("""onScan([{"name":"M110","address":"00:11:22:33:44:55"}])""", awaitScript("onScan"))

        activity.printerConnect("00:11:22:33:44:55", "onConnect")
        // A success callback carries true and a null error.
        assertEquals("onConnect(true, null)", awaitScript("onConnect"))
        assertTrue(activity.printerStatus().contains(""""connected":true,"address":"00:11:22:33:44:55""""))

        activity.printerDisconnect()
        // After disconnect, the status reports empty address and name strings, not nulls.
        assertEquals("""{"connected":false,"address":"","name":""}""", activity.printerStatus())
    }

    @Test
    fun printLabelSendsTheRasterJob() {
        // The UUID is the standard Serial Port Profile id. The bytes are read from this socket's
        // shadow output sink below.
        val socket = printer().createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        activity.printerConnect("00:11:22:33:44:55", "onConnect")
        // Waiting for "onConnect(true" means a failed connect times out here instead of passing.
        awaitScript("onConnect(true")

        // 640 × 6, its left half black: scaled to 320 dots, 3 rows
        val image = Bitmap.createBitmap(640, 6, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.WHITE)
        for (x in 0 until 320) for (y in 0 until 6) image.setPixel(x, y, Color.BLACK)
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

        val expected = ByteArrayOutputStream()
        expected.write(byteArrayOf(0x1B, 0x4E, 0x0D, 3, 0x1B, 0x4E, 0x04, 8, 0x1F, 0x11, 10))
        // The little-endian pairs 40,0 and 3,0 match the 40 bytes per row and 3 rows written next.
        expected.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, 40, 0, 3, 0))
        // Each of the 3 rows is 40 bytes: 20 bytes of 0xFF for the 160 black dots of the left
        // half, then 20 zero bytes for the white half.
        repeat(3) { expected.write(ByteArray(20) { -1 }); expected.write(ByteArray(20)) }
        expected.write(byteArrayOf(0x1F, 0xF0.toByte(), 0x05, 0x00, 0x1F, 0xF0.toByte(), 0x03, 0x00))

        var sent = ByteArray(0)
        // readNBytes blocks until every expected byte arrives. It runs on its own thread so
        // awaitScript can keep idling the main looper meanwhile.
        val reader = Thread { sent = shadowOf(socket).outputStreamSink.readNBytes(expected.size()) }
        reader.start()
        // The image goes in as a data URL with a base64 PNG body.
        activity.printLabel("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), 40, 8, "onPrint")
        assertEquals("onPrint(true, null)", awaitScript("onPrint"))
        // If the reader never finishes, sent stays empty and the comparison below fails.
        reader.join(5000)
        assertEquals(expected.toByteArray().toList(), sent.toList())
    }

    @Test
    fun printingFailuresCallBackFalse() {
        printer()
        // Printing before any connect fails with a fixed message.
        activity.printLabel("AAAA", 40, 8, "noPrinter")
        assertEquals("noPrinter(false, \"Printer not connected\")", awaitScript("noPrinter"))

        activity.printerConnect("not an address", "badAddress")
        // Only the prefix is checked; the error text for a malformed address is not pinned down.
        assertTrue(awaitScript("badAddress").startsWith("badAddress(false, "))

        activity.printerConnect("00:11:22:33:44:55", "onConnect")
        awaitScript("onConnect(true")
        // Valid base64 whose bytes are not an image, with no data: prefix, gives a decode failure.
        activity.printLabel(Base64.encodeToString("no image".toByteArray(), Base64.NO_WRAP), 40, 8, "notImage")
        assertEquals("notImage(false, \"Failed to decode image\")", awaitScript("notImage"))
    }

    // ─── Speech input ─────────────────────────────────────────────────────────
    @Test
    fun speechResultsAndErrorsReachThePage() {
        // With an empty callback name, results go to window.AndroidSpeechResult instead.
        activity.startSpeechRecognition("")
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("two coffees", "to coffees"))
        })
        // Only the first candidate of the results list reaches the page.
        assertEquals("window.AndroidSpeechResult(\"two coffees\", null)", awaitScript("window.AndroidSpeechResult"))

        activity.startSpeechRecognition("onSpeech")
        // The error fires on the recognizer fetched earlier, so this expects the second start to
        // reuse it.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // Errors pass a null text and the numeric SpeechRecognizer error code.
        assertEquals("onSpeech(null, ${SpeechRecognizer.ERROR_NO_MATCH})", awaitScript("onSpeech"))
        controller.destroy()
        // Destroying the activity must destroy its recognizer.
        assertTrue(recognizer.isDestroyed)
    }

    // ─── Second display ───────────────────────────────────────────────────────
    @Test
    fun presentationsShowOnTheSecondDisplay() {
        // With no presentation display yet, all three methods return false.
        assertFalse(activity.showCustomerDisplay("http://localhost:8080/customer"))
        assertFalse(activity.updateCustomerDisplay("<p>Total</p>"))
        assertFalse(activity.testSecondDisplay())

        val id = ShadowDisplayManager.addDisplay("w480dp-h320dp")
        val changeDisplay = ShadowDisplayManager::class.java
            .getDeclaredMethod("changeDisplay", Int::class.java, Consumer::class.java).apply { isAccessible = true }
        changeDisplay.invoke(null, id, Consumer<DisplayConfig> {
            // The presentation flag and external type make the new display count as a presentation
            // display.
            it.flags = it.flags or Display.FLAG_PRESENTATION
            it.type = Display.TYPE_EXTERNAL
        })

        // On a device the page's WebView has already started the process's WebView provider.
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> null }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
        try {
            assertTrue(activity.showCustomerDisplay("http://localhost:8080/customer"))
        } finally {
            // Cleared again so the fake provider cannot leak into other tests.
            ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
        }
        val customer = ShadowDialog.getLatestDialog() as CustomerPresentation
        assertEquals("http://localhost:8080/customer", shadowOf(contentOf(customer.window!!.decorView) as WebView).lastLoadedUrl)

        assertTrue(activity.updateCustomerDisplay("<p>Total</p>"))
        // Sending HTML dismisses the URL presentation and shows a
        // CustomerFacingDisplayPresentation hosting activity.cfdWebView.
        assertTrue(shadowOf(customer).hasBeenDismissed())
        val facing = ShadowDialog.getLatestDialog() as CustomerFacingDisplayPresentation
        assertSame(activity.cfdWebView, contentOf(facing.window!!.decorView))
        assertTrue(activity.updateCustomerDisplay("<p>Paid</p>"))
        // A second update reuses the same presentation and only reloads data into its WebView.
        assertSame(facing, ShadowDialog.getLatestDialog())
        assertEquals("<p>Paid</p>", shadowOf(activity.cfdWebView).lastLoadDataWithBaseURL.data)

        assertTrue(activity.testSecondDisplay())
        // The test display replaces the customer display and clears cfdWebView.
        assertNull(activity.cfdWebView)
        val test = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("SECOND DISPLAY WORKING", (contentOf(test) as TextView).text)
    }

    // ─── USB devices ──────────────────────────────────────────────────────────
    @Test
    fun usbAttachAndDetachReachThePage() {
        val application = RuntimeEnvironment.getApplication()
        // The broadcast carries no device, so the page gets an empty second argument.
        application.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertEquals("window.AndroidUsbStateChange(\"USB_DEVICE_ATTACHED\", \"\")", awaitScript("window.AndroidUsbStateChange"))
        application.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        // The longer prefix is needed because the last script still holds the ATTACHED call, which
        // the shorter prefix would match.
        assertEquals("window.AndroidUsbStateChange(\"USB_DEVICE_DETACHED\", \"\")", awaitScript("window.AndroidUsbStateChange(\"USB_DEVICE_DET"))
    }
}
