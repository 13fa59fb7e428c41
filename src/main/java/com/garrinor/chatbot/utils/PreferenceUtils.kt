/*
 * Thin wrapper over the private SharedPreferences file named chatbot that reads and writes string
 * values.
 */
package com.garrinor.chatbot.utils

import android.content.Context

/**
 * The app's saved settings (username, password, language), kept in SharedPreferences.
 */
class PreferenceUtils(context: Context) {
    private val prefs = context.getSharedPreferences("chatbot", Context.MODE_PRIVATE)

    fun getPreference(key: String, default: String): String? = prefs.getString(key, default)

    fun setPreference(key: String, value: String) {
        // apply writes to disk in the background, but reads through prefs see the new value at
        // once.
        prefs.edit().putString(key, value).apply()
    }
}
