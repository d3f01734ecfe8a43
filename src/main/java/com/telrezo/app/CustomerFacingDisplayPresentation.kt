/*
 * Shows a full-screen black WebView on a second display, with JavaScript and DOM storage on, and
 * hands it to the activity's cfdWebView so that updateCustomerDisplay can load HTML into it.
 */
package com.telrezo.app

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.webkit.WebView

class CustomerFacingDisplayPresentation(private val activity: MainActivity, display: Display) : Presentation(activity, display) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cfd = WebView(context)
        cfd.settings.javaScriptEnabled = true
        cfd.settings.domStorageEnabled = true
        cfd.setBackgroundColor(android.graphics.Color.BLACK)
        setContentView(cfd)
        activity.cfdWebView = cfd
    }
}
