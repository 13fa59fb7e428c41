/*
 * Top-level helpers shared by the screens: login state held in memory, locale, keyboard, snackbar
 * and dialog helpers, a connectivity check, HTML, lowercase, SOAP properties and dp conversion.
 * The login state is reset whenever the process starts.
 */
package com.garrinor.chatbot.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import com.garrinor.chatbot.R
import com.google.android.material.snackbar.Snackbar
import org.ksoap2.serialization.SoapObject
import java.util.Locale

/** The signed-in partner's credentials, set by Login and sent with each call. */
@get:JvmName("globalUserName")
var globalUser = ""
    /**
     * The setter is private, so writes go through setGlobalUser; the getter's JVM name is changed
     * so it does not clash with getGlobalUser below.
     */
    private set
private var globalPassword = ""
private var commercial = false

fun setGlobalUser(user: String) {
    globalUser = user
}

fun getGlobalUser() = globalUser

fun setGlobalPassword(password: String) {
    globalPassword = password
}

fun getGlobalPassword() = globalPassword

fun setCommercial(isCommercial: Boolean) {
    commercial = isCommercial
}

fun isCommercial() = commercial

fun setLocale(context: Context, code: String) {
    val locale = Locale(code)
    Locale.setDefault(locale)
    val config = context.resources.configuration
    config.setLocale(locale)
    // This updates the resources of the given context only, and text that is already shown keeps
    // its old language.
    context.resources.updateConfiguration(config, context.resources.displayMetrics)
}

fun closeKeyboard(view: View, context: Context) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun showSnack(view: View, message: String) {
    Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
}

fun showWarning(activity: Activity, message: String, onYes: () -> Unit) {
    AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(R.string.yes) { _, _ -> onYes() }
        .setNegativeButton(R.string.no, null)
        .show()
}

/**
 * Not cancelable, so pressing OK, which runs onOk, is the only way to close the dialog; the
 * default message is common_error.
 */
fun Context.showError(message: String = getString(R.string.common_error), onOk: () -> Unit) {
    AlertDialog.Builder(this)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
        .show()
}

fun Context.noInternetDialog(onOk: () -> Unit) = showError(getString(R.string.no_internet), onOk)

@Suppress("DEPRECATION")
fun Context.isOnline(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Returns false when there is no active network, because the null-safe call then yields null.
    return cm.activeNetworkInfo?.isConnected == true
}

fun applyHTML(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)

/**
 * The JvmName stops this extension from clashing on the JVM with the plain function that takes a
 * String; the same applies to the two renamed functions below.
 */
@JvmName("stringApplyHTML")
fun String.applyHTML() = applyHTML(this)

/**
 * Locale.ROOT keeps results the same whatever locale setLocale chose, so there is no dotless i
 * under Turkish.
 */
fun lowerCased(text: String) = text.lowercase(Locale.ROOT)

@JvmName("stringLowerCased")
fun String.lowerCased() = lowerCased(this)

/** A table row's named column, as text. */
fun getSoapProperty(row: SoapObject, name: String) = row.getProperty(name).toString()

@JvmName("soapObjectGetSoapProperty")
fun SoapObject.getSoapProperty(name: String) = getSoapProperty(this, name)

/**
 * Uses the system display density rather than a context's density; 6 dp at density 2.0 gives 12.
 */
fun dpToPx(dp: Int) = Math.round(dp * Resources.getSystem().displayMetrics.density)

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
