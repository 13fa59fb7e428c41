/*
 * Handles sign-in with a username, a password and a CAPTCHA drawn on the device, and runs an
 * update check as soon as the screen opens. Saved credentials from PreferenceUtils fill the fields
 * on start. loginNow checks the input on the device, then runs AuthenticateUser on the thread
 * pool. On success, CheckForCommercial gets a callback that saves the credentials, sets the global
 * user and opens MainActivity or SelectLanguage. CheckForUpdate reports back through postVersion,
 * which shows a blocking dialog that finishes this activity on every exit.
 */
package com.garrinor.chatbot

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.garrinor.chatbot.services.APIManager
import com.garrinor.chatbot.utils.PreferenceUtils
import com.garrinor.chatbot.utils.closeKeyboard
import com.garrinor.chatbot.utils.setGlobalPassword
import com.garrinor.chatbot.utils.setGlobalUser
import com.garrinor.chatbot.utils.setLocale
import com.garrinor.chatbot.utils.showSnack
import kotlinx.android.synthetic.main.activity_login.*

class Login : AppCompatActivity() {
    private val context = this@Login
    // Tracks whether the password is shown in plain text; hideShow flips it together with the icon
    // and the transformation so all three stay in step.
    private var showPass = false
    private lateinit var utils: PreferenceUtils
    private lateinit var apiManager: APIManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        apiManager = APIManager(context)
        utils = PreferenceUtils(context)
        // Fields start with the last credentials saved after a successful login, or empty when
        // none were saved.
        username.setText(utils.getPreference("username", ""))
        // AllCaps is appended to the existing filters rather than replacing them, so typed letters
        // come out uppercase.
        username.filters = username.filters.plus(InputFilter.AllCaps())
        username.setSelection(username.length())

        pass.setText(utils.getPreference("pass", ""))
        pass.transformationMethod = PasswordTransformationMethod()
        pass.setSelection(pass.length())

        captchaCode.filters = username.filters.plus(InputFilter.AllCaps())

        captchaImage.setIsDotNeeded(true)
        captchaImage.setCaptchaLength(4)
        captchaImage.setCaptchaType(1)
        captchaImage.setTextStyle(101)

        val funVersion: (Boolean) -> Unit =
            { callback -> if (callback) postVersion() }

        // Runs on the thread pool so it does not queue behind other tasks; funVersion opens the
        // update dialog only when the result is true.
        apiManager.CheckForUpdate(funVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // Moving the cursor back to the end after each transformation change keeps typing at the end
    // of the field.
    fun hideShow(v: View) {
        if (showPass) {
            hide_show.setImageResource(R.drawable.ic_show)
            pass.transformationMethod = PasswordTransformationMethod()
            pass.setSelection(pass.length())
            showPass = false
        } else {
            hide_show.setImageResource(R.drawable.ic_hide)
            pass.transformationMethod = null
            pass.setSelection(pass.length())
            showPass = true
        }
    }

    fun refresh(v: View) {
        // The keyboard is closed before a new CAPTCHA is drawn, so the image is not hidden behind
        // it.
        closeKeyboard(v, context)
        captchaImage.regenerate()
    }

    // The checks run in order and only the first failure shows a snackbar. The CAPTCHA must equal
    // getCaptchaCode() exactly after trimming; input "AB12 " becomes "AB12" and passes only if the
    // code is "AB12".
    fun loginNow(v: View) {
        closeKeyboard(v, context)
        val usr = username.text.toString().trim()
        val password = pass.text.toString().trim()
        val captchaStr = captchaCode.text.toString().trim()

        if (usr.isBlank()) {
            showSnack(forSnack, "Please enter username")
        } else if (password.isBlank()) {
            showSnack(forSnack, "Please enter password")
        } else if (captchaStr != captchaImage.getCaptchaCode()) {
            showSnack(forSnack, "CAPTCHA Validation Failed.")
        } else {
            val funAuth: (Boolean) -> Unit = { callback ->
                if (callback) {
                    // Credentials are saved only after authentication reports true, so a failed
                    // login never overwrites the stored username and password.
                    val funLanguage: () -> Unit = {
                        utils.setPreference("username", usr)
                        utils.setPreference("pass", password)
                        setGlobalUser(usr)
                        setGlobalPassword(password)

                        // The "changeLanguage" extra sends the user to the language picker even if a language is saved
                        val locale = utils.getPreference("language", "").toString()
                        var intent = if (locale.isNotEmpty() && !getIntent().hasExtra("changeLanguage")) {
                            setLocale(context, locale)
                            Intent(context, MainActivity::class.java)
                        } else {
                            Intent(context, SelectLanguage::class.java)
                        }

                        startActivity(intent)
                    }

                    // CheckForCommercial is given funLanguage as its callback, so saving the
                    // credentials and navigating wait for that task.
                    apiManager.CheckForCommercial(usr, funLanguage)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    // On a failed login only the typed CAPTCHA is cleared; the image stays the
                    // same until refresh is called.
                    captchaCode.setText("")
                }
            }

            apiManager.AuthenticateUser(usr, password, funAuth).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
        }
    }

    // The dialog offers to open the store listing or to postpone, and both choices close the login
    // screen.
    fun postVersion() {
        val dialog = AlertDialog.Builder(context)
        val layoutView: View =
            LayoutInflater.from(context).inflate(R.layout.update_available, null)
        val updateTxt = layoutView.findViewById<TextView>(R.id.update_txt)
        updateTxt.text = context.getString(R.string.update_txt) + " " + context.getString(R.string.app_name)
        dialog.setView(layoutView)
        val alertDialog = dialog.create()

        alertDialog.setOnCancelListener {
            it.dismiss()
            finish()
        }

        // Back presses and outside touches cannot cancel the dialog, so the cancel listener runs
        // only on a cancel made in code.
        alertDialog.setCancelable(false)
        alertDialog.show()

        val remindLater = layoutView.findViewById<Button>(R.id.remindLater)
        remindLater.setOnClickListener {
            alertDialog.dismiss()
            finish()
        }

        val updateNow = layoutView.findViewById<Button>(R.id.updateNow)
        updateNow.setOnClickListener {
            val appPackageName: String = context.getPackageName()
            // The market: scheme opens the Play Store app; if no app handles it, startActivity
            // throws and the web URL on play.google.com is opened instead.
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                )
            } catch (e: Exception) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
            // The login screen finishes whichever store target opened.
            finish()
        }
    }
}
