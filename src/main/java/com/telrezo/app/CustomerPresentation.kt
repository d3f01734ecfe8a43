/*
 * Shows a given URL in a WebView on a second display, built from a display context so that
 * resources match that screen.
 */
package com.telrezo.app

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

class CustomerPresentation(
    context: Context,
    display: Display,
    private val url: String
) : Presentation(context.createDisplayContext(display), display) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            WebView.setDataDirectorySuffix("")
        } catch (e: IllegalStateException) {
            // MainActivity's WebView has started already; the suffix can only be set before that.
        }
        val wv = WebView(context)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        wv.webViewClient = WebViewClient()
        setContentView(wv)
        wv.loadUrl(url)
    }
}
