// Stand-in for a device: starts the SOAP stand-in and the app's launcher activity, as the manifest
// names it, under Robolectric with API_URL pointed at the stand-in, and prints what the screen
// shows. Run it with: mvn -B test -Dtest=StartApp (-Dsoapstub.data=FILE for other data).
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import soapstub.SoapStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val stub = SoapStub(File(System.getProperty("soapstub.data", "stubs/server/data.txt")))
        stub.start()
        System.setProperty("chatbot.api_url", stub.url)
        try {
            val context = RuntimeEnvironment.getApplication()
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            val name = context.packageManager.queryIntentActivities(launcher, 0).first().activityInfo.name
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launcher).setup().get()
            // let the start-up call to the service finish
            repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            println("$name against ${stub.url} shows:")
            print(activity.window.decorView)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog:"); print(it.window!!.decorView) }
        } finally {
            stub.stop()
        }
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is EditText -> println("  [${view.text.ifEmpty { view.hint }}]")
            view is TextView && view.text.isNotEmpty() -> println("  ${view.text}")
            view.id != View.NO_ID && view !is ViewGroup -> println("  <${view.resources.getResourceEntryName(view.id)}>")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
