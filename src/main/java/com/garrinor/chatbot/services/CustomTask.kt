/*
 * Base for AsyncTask service calls that take string arguments and yield a String or a SoapObject;
 * the two aliases name those result types.
 */
package com.garrinor.chatbot.services

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import org.ksoap2.serialization.SoapObject

typealias CustomTaskString = CustomTask<String>
typealias CustomTaskObject = CustomTask<SoapObject>

/**
 * Base of APIManager's service calls. With [showProgress] a progress dialog shows while the call
 * runs; subclasses call super.onPostExecute, which dismisses it.
 */
@Suppress("DEPRECATION")
abstract class CustomTask<Result>(context: Context, showProgress: Boolean = false) :
    AsyncTask<String, Void, Result>() {
    // Built from the constructor's context; it is null without showProgress, so the ?. calls in
    // both callbacks then do nothing.
    private val progress = if (showProgress) ProgressDialog(context) else null

    override fun onPreExecute() {
        progress?.show()
    }

    override fun onPostExecute(result: Result?) {
        progress?.dismiss()
    }
}
