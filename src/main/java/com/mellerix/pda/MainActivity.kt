package com.mellerix.pda

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light styles mean dark icons over the transparent status bar and white navigation bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
        )
        val prefs = PdaPreferences(this)
        // BRIGHTNESS_OVERRIDE_NONE leaves brightness to the system; otherwise the saved value
        // overrides it for this window only.
        window.attributes = window.attributes.apply {
            screenBrightness = if (prefs.enabled("auto_brightness")) {
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            } else {
                prefs.brightness()
            }
        }
        setContent { PdaApp() }
    }
}
