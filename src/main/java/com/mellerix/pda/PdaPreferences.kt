/*
 * Stores on/off flags and a screen brightness in a private SharedPreferences file. Flags that were
 * never saved read as true. Brightness defaults to 0.7 and is clamped to 0.1–1.0 on both read and
 * write.
 */
package com.mellerix.pda

import android.content.Context

class PdaPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pda_preferences", Context.MODE_PRIVATE)

    fun enabled(key: String) = prefs.getBoolean(key, true)

    fun save(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * A stored 1.5 reads back as 1.0.
     */
    fun brightness() = prefs.getFloat("brightness", 0.7f).coerceIn(0.1f, 1.0f)

    fun saveBrightness(value: Float) {
        prefs.edit().putFloat("brightness", value.coerceIn(0.1f, 1.0f)).apply()
    }
}
