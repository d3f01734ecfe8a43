/*
 * Fills the presentation display with a large, centered white-on-red test message, shown through
 * MainActivity.testSecondDisplay to check that a second screen is present and drawing.
 */
package com.telrezo.app

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.widget.TextView

class SecondDisplayPresentation(activity: MainActivity, display: Display) : Presentation(activity, display) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tv = TextView(context)
        tv.text = "SECOND DISPLAY WORKING"
        tv.setTextColor(android.graphics.Color.WHITE)
        tv.setBackgroundColor(android.graphics.Color.RED)
        tv.textSize = 60f
        tv.gravity = android.view.Gravity.CENTER
        setContentView(tv)
    }
}
