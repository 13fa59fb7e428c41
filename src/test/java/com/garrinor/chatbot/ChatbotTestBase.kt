/*
 * Shared Robolectric harness: each test gets a fresh local SOAP server built from a data file, and
 * the server's URL reaches the app through the chatbot.api_url system property. startChat chains
 * startLogin, logIn and a MainActivity built from the intent that Login started. tap, send and
 * lastRow always act on the newest chat row, and each one waits for its reply before returning.
 */
package com.garrinor.chatbot

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garrinor.chatbot.ui.MyTagGroup
import com.garrinor.chatbot.utils.PreferenceUtils
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import soapstub.SoapStub
import java.io.File
import java.time.Duration

/** Runs each test against a fresh SOAP stand-in that APIManager is pointed at. */
@RunWith(RobolectricTestRunner::class)
abstract class ChatbotTestBase {
    lateinit var stub: SoapStub

    @Before
    fun startStub() = startStub(File("stubs/server/data.txt"))

    fun startStub(data: File) {
        stub = SoapStub(data)
        stub.start()
        System.setProperty("chatbot.api_url", stub.url)
    }

    @After
    fun stopStub() = stub.stop()

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Moves the main looper's clock forward by the given seconds and runs every task due by then,
     * including delayed posts.
     */
    fun idle(seconds: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Service calls run on a real pool thread and post their results to the main looper. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails after 10 seconds of wall time rather than hanging on a reply that never comes.
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            // The short sleep gives the worker thread time to post its result.
            Thread.sleep(10)
        }
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed progress dialog reads as null.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun startLogin(): Login {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // Stops waiting once the newest showing dialog is anything other than a progress dialog,
        // or there is none.
        idleUntil { dialog() !is ProgressDialog }  // the update check's
        return login
    }

    /** Logs in through the login screen and returns the intent that it starts. */
    fun logIn(login: Login, user: String, password: String): Intent? {
        login.username.setText(user)
        login.pass.setText(password)
        // Copies the generated code into the field so that the captcha check passes.
        login.captchaCode.setText(login.captchaImage.getCaptchaCode())
        login.findViewById<View>(R.id.login).performClick()
        // A login either fails with an alert or starts the next screen; peek leaves the intent in
        // place for the return line to take.
        idleUntil { dialog() is AlertDialog || shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity
    }

    /** A partner with a saved language, logged in: the chat screen after its greeting and menu. */
    fun startChat(user: String = "PARTNER", password: String = "secret123"): MainActivity {
        PreferenceUtils(app).setPreference("language", "en")
        val intent = logIn(startLogin(), user, password)
        val chat = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Five seconds of looper time let the greeting and menu rows appear before the tests read
        // them.
        idle(5)
        return chat
    }

    fun lastRow(chat: MainActivity): View {
        idle(1)
        val list = chat.findViewById<RecyclerView>(R.id.RVchatList)
        // findViewByPosition gives null for a row that is not laid out, so the !! fails the test
        // if the newest row is not on screen.
        return list.layoutManager!!.findViewByPosition(list.adapter!!.itemCount - 1)!!
    }

    fun lastText(chat: MainActivity) = lastRow(chat).findViewById<TextView>(R.id.recieve_txt).text.toString()

    fun tags(chat: MainActivity): List<TextView> {
        val group = lastRow(chat).findViewById<MyTagGroup>(R.id.tag_group)
        return (0 until group.childCount).map { group.getChildAt(it) as TextView }
    }

    /** Taps the newest message's answer button and waits for any service call that it starts. */
    fun tap(chat: MainActivity, text: String) {
        tags(chat).first { it.text == text }.performClick()
        waitForReply(chat)
    }

    fun send(chat: MainActivity, text: String) {
        chat.findViewById<EditText>(R.id.send_msg).setText(text)
        chat.findViewById<View>(R.id.send).performClick()
        waitForReply(chat)
    }

    /**
     * Done once the newest row's loading view is GONE.
     */
    fun waitForReply(chat: MainActivity) = idleUntil { lastRow(chat).findViewById<View>(R.id.loading).visibility == View.GONE }
}
