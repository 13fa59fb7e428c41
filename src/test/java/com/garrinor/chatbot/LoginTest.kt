/*
 * Robolectric tests for the login and language screens: the start-up version check and its update
 * dialog, the offline error, the field checks and password toggle, saved credentials with the next
 * screen chosen by whether a language is saved, a failed login, and choosing a language. Tests
 * that need other server data stop the server for this test and start a new one from an edited
 * copy of the data file.
 */
package com.garrinor.chatbot

import android.content.Intent
import android.net.ConnectivityManager
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garrinor.chatbot.ui.MyTagGroup
import com.garrinor.chatbot.utils.PreferenceUtils
import com.garrinor.chatbot.utils.isCommercial
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class LoginTest : ChatbotTestBase() {

    @Test
    fun startShowsNothingWhenUpToDateAndOffersAnUpdateOtherwise() {
        startLogin()
        assertNull(dialog())

        // The new server reads a temporary copy whose VERSION is 1.3 instead of 1.2, so the update
        // dialog appears.
        stub.stop()
        val data = File.createTempFile("data", ".txt")
        data.writeText(File("stubs/server/data.txt").readText().replace("VERSION\n1.2\n", "VERSION\n1.3\n"))
        startStub(data)
        val later = startLogin()
        val update = dialog()!!
        assertEquals("An update is available for Partner Chatbot", update.findViewById<TextView>(R.id.update_txt).text.toString())
        // Remind later closes the app instead of going on to the form.
        update.findViewById<View>(R.id.remindLater).performClick()
        assertTrue(later.isFinishing)

        val now = startLogin()
        // Update now opens the app's store page with ACTION_VIEW and also finishes the login
        // screen.
        dialog()!!.findViewById<View>(R.id.updateNow).performClick()
        val store = shadowOf(now).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.garrinor.chatbot", store.dataString)
        assertTrue(now.isFinishing)
    }

    @Test
    fun startOfflineShowsNoInternetAndClosesTheApp() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // A null active network makes isOnline return false.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val login = startLogin()
        val error = dialog() as AlertDialog
        assertEquals("No internet connection.", error.findViewById<TextView>(android.R.id.message)!!.text.toString())
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(login.isFinishing)
    }

    @Test
    fun formChecksEachFieldBeforeCallingAndTogglesThePassword() {
        val login = startLogin()
        // Each snack() taps login, waits, checks that no dialog appeared and reads the current
        // snackbar text.
        fun snack(): String {
            login.findViewById<View>(R.id.login).performClick()
            idle(2)
            assertNull(dialog())
            val text = login.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
            idle(2)  // it times out, so the next one is shown at once and not queued behind it
            return text
        }
        assertEquals("Please enter username", snack())
        login.username.setText("PARTNER")
        assertEquals("Please enter password", snack())
        login.pass.setText("secret123")
        // A wrong captcha is rejected before any call is made, so no activity starts.
        login.captchaCode.setText("WRONG")
        assertEquals("CAPTCHA Validation Failed.", snack())
        assertNull(shadowOf(login).nextStartedActivity)

        assertTrue(login.pass.transformationMethod is PasswordTransformationMethod)
        // The first tap removes the transformation so the password shows; a second tap restores
        // it.
        login.hide_show.performClick()
        assertNull(login.pass.transformationMethod)
        login.hide_show.performClick()
        assertTrue(login.pass.transformationMethod is PasswordTransformationMethod)

        val code = login.captchaImage.getCaptchaCode()
        // Codes are four capital letters or digits, and refresh draws a new one.
        assertTrue(code.matches(Regex("[A-Z0-9]{4}")))
        login.findViewById<View>(R.id.refresh).performClick()
        assertTrue(code != login.captchaImage.getCaptchaCode())
    }

    @Test
    fun loginSavesCredentialsAndOpensTheLanguagePickerOrTheChat() {
        // Lowercase input still logs in, and with no saved language the next screen is the
        // language picker.
        assertEquals(SelectLanguage::class.java.name, logIn(startLogin(), "partner", "secret123")!!.component!!.className)
        assertFalse(isCommercial())
        val again = startLogin()
        // The credentials were saved at login, and the next start fills them back in, with the
        // username in uppercase.
        assertEquals("PARTNER", again.username.text.toString())
        assertEquals("secret123", again.pass.text.toString())

        PreferenceUtils(app).setPreference("language", "en")
        // With a language saved, the same login goes straight to the chat.
        assertEquals(MainActivity::class.java.name, logIn(again, "PARTNER", "secret123")!!.component!!.className)
    }

    @Test
    fun wrongCredentialsShowTheErrorAndClearTheCaptcha() {
        val login = startLogin()
        // logIn returns null because a failed login starts nothing.
        assertNull(logIn(login, "PARTNER", "nope"))
        val error = dialog() as AlertDialog
        assertEquals("Failed", error.findViewById<TextView>(android.R.id.message)!!.text.toString())
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Dismissing the error clears the captcha field, so a new code must be typed.
        assertEquals("", login.captchaCode.text.toString())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun pickingALanguageSavesAndAppliesIt() {
        val picker = Robolectric.buildActivity(SelectLanguage::class.java).setup().get()
        val next = picker.findViewById<View>(R.id.next)
        next.performClick()
        // Pressing next with no chip checked only shows a toast.
        assertEquals("Please choose any language.", ShadowToast.getTextOfLatestToast())

        val group = picker.findViewById<MyTagGroup>(R.id.tag_group)
        val hindi = (0 until group.childCount).map { group.getChildAt(it) as TextView }.first { it.text == "हिंदी" }
        hindi.performClick()
        next.performClick()
        assertEquals("hi", PreferenceUtils(app).getPreference("language", ""))
        // The chosen language is saved and applied to this activity's configuration before
        // MainActivity starts.
        assertEquals("hi", picker.resources.configuration.locales[0].language)
        assertEquals(MainActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
        assertTrue(picker.isFinishing)
    }
}
