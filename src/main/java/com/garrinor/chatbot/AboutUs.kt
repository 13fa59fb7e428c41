/*
 * Shows the app's version on the About screen by passing the installed package's versionName into
 * the version string resource.
 */
package com.garrinor.chatbot

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Opened from the options menu's About item: the app's name and version. */
class AboutUs : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Flags 0 asks for no extra package details, since only versionName is read.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.version).text = getString(R.string.version, version)
    }
}
