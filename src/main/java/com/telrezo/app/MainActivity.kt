/*
 * Hosts the web app in a WebView and exposes itself to the page as the JavaScript object Android,
 * bridging label printing, speech input, USB events and a second display. Page calls arrive
 * through the @JavascriptInterface methods. Results go back through callPage to a page function
 * that the caller names. Printer work goes to one PhomemoPrinter, and a second display holds one
 * Presentation at a time.
 */
package com.telrezo.app

import android.Manifest
import android.app.Activity
import android.app.Presentation
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Display
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject

// ─── Speech Recognition ───────────────────────────────────────────────────────
internal var speechRecognizer: SpeechRecognizer? = null
internal var speechIntent: Intent? = null
/**
 * This is the page function that receives speech results. Each non-empty callback passed to
 * startSpeechRecognition replaces it, and the value is kept across calls.
 */
internal var lastSpeechCallback = "window.AndroidSpeechResult"

/**
 * MainActivity — shows the web app in a WebView and hands it the native parts
 * as the JavaScript interface `Android`.
 */
class MainActivity : Activity() {

    /**
     * CustomerFacingDisplayPresentation sets this in its onCreate, and showPresentation clears it
     * whenever a presentation is replaced. When it is non-null, updateCustomerDisplay loads HTML
     * without opening a new presentation.
     */
    var cfdWebView: WebView? = null
    private lateinit var webView: WebView
    private lateinit var printer: PhomemoPrinter
    private var presentation: Presentation? = null

    /**
     * Forwards the broadcasts sent by UsbReceiver to window.AndroidUsbStateChange as (action,
     * deviceName). The name is empty when the device extra is missing.
     */
    private val usbStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device: UsbDevice? = intent.getParcelableExtra("device")
            callPage("window.AndroidUsbStateChange", intent.getStringExtra("action"), device?.deviceName ?: "")
        }
    }

    private val speechListener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            // Only the first hypothesis is passed on. On success the page gets (text, null), where
            // text is null if the list is empty. On error it gets (null, errorCode).
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            callPage(lastSpeechCallback, text, null)
        }
        override fun onError(error: Int) = callPage(lastSpeechCallback, null, error)
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN), 1)
        printer = PhomemoPrinter(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // The interface is added before loadUrl, so window.Android already exists during the first
        // page load.
        webView.addJavascriptInterface(this, "Android")
        registerReceiver(usbStateReceiver, IntentFilter("com.telrezo.app.USB_STATE_CHANGE"), RECEIVER_NOT_EXPORTED)
        webView.loadUrl(intent.dataString ?: getString(R.string.app_url))
    }

    override fun onDestroy() {
        unregisterReceiver(usbStateReceiver)
        presentation?.dismiss()
        speechRecognizer?.destroy()
        speechRecognizer = null
        super.onDestroy()
    }

    /** Calls the page's function with the given arguments, strings quoted, on the UI thread. */
    private fun callPage(function: String, vararg args: Any?) {
        // Strings become quoted JSON literals and everything else uses toString. For example,
        // callPage("cb", true, null) builds cb(true, null), and a JSONArray argument becomes an
        // array literal.
        val script = "$function(${args.joinToString { if (it is String) JSONObject.quote(it) else it.toString() }})"
        // evaluateJavascript must run on the UI thread, but callers include the JavaScript bridge
        // thread and printer worker threads.
        runOnUiThread { webView.evaluateJavascript(script, null) }
    }

    // ─── Label printer ────────────────────────────────────────────────────────
    @JavascriptInterface
    fun printerScan(callback: String) = printer.startScan { devices ->
        callPage(callback, JSONArray(devices.map { JSONObject().put("name", it.name).put("address", it.address) }))
    }

    @JavascriptInterface
    fun printerConnect(address: String, callback: String) =
        printer.connect(address) { ok, error -> callPage(callback, ok, error) }

    @JavascriptInterface
    fun printerStatus(): String = printer.getStatus()

    @JavascriptInterface
    fun printerDisconnect() = printer.disconnect()

    @JavascriptInterface
    fun printLabel(base64Image: String, labelWidthMm: Int, density: Int, callback: String) =
        printer.printLabel(base64Image, labelWidthMm, density) { ok, error -> callPage(callback, ok, error) }

    // ─── Speech input ─────────────────────────────────────────────────────────
    @JavascriptInterface
    fun startSpeechRecognition(callback: String) = runOnUiThread {
        if (callback.isNotEmpty()) lastSpeechCallback = callback
        // The recognizer and its intent are built once and then reused. onDestroy destroys the
        // recognizer and sets it to null, so the next call builds a new one.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this).apply { setRecognitionListener(speechListener) }
            speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        }
        speechRecognizer?.startListening(speechIntent)
    }

    // ─── Second display ───────────────────────────────────────────────────────
    /** Shows the presentation on the first presentation display, in place of the one shown before. */
    private fun showPresentation(create: (Display) -> Presentation): Boolean {
        // Returns false at once when there is no presentation display. Otherwise the swap is
        // posted to the UI thread, and true is returned before it runs.
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
            ?: return false
        runOnUiThread {
            presentation?.dismiss()
            // Cleared before the new presentation is shown. A CustomerFacingDisplayPresentation
            // sets it again from its onCreate during show(), and the other presentation kinds
            // leave it null.
            cfdWebView = null
            presentation = create(display).apply { show() }
        }
        return true
    }

    @JavascriptInterface
    fun showCustomerDisplay(url: String) = showPresentation { CustomerPresentation(this, it, url) }

    @JavascriptInterface
    fun updateCustomerDisplay(html: String): Boolean {
        // After showCustomerDisplay or testSecondDisplay, cfdWebView is null, so this replaces
        // that presentation with an HTML one. The load below is queued after the show that
        // showPresentation posted, so the new WebView exists when the load runs.
        if (cfdWebView == null && !showPresentation { CustomerFacingDisplayPresentation(this, it) }) return false
        runOnUiThread { cfdWebView?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null) }
        return true
    }

    @JavascriptInterface
    fun testSecondDisplay() = showPresentation { SecondDisplayPresentation(this, it) }
}
