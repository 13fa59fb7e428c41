/*
 * Runs a button-driven chat screen for looking up a customer by account number or set-top box
 * serial, then renewing a package, retracking the box, showing status or balance, or suspending
 * and reactivating the account. Taps on bubble buttons arrive in the ChatAdapter callback, which
 * records the tapped label in Actions and dispatches by comparing it with string resources. The
 * typed number goes through sendMsg, which searches for the customer and then branches on
 * actions.sub, the operation picked earlier. Each network step adds a loading bubble with addItem,
 * and its AsyncTask callback later posts the result with updateItem. Actions and CustomerVars hold
 * the state these steps share.
 */
package com.garrinor.chatbot

import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garrinor.chatbot.adapter.ChatAdapter
import com.garrinor.chatbot.models.BaseModel
import com.garrinor.chatbot.models.ChatModel
import com.garrinor.chatbot.models.PkgModel
import com.garrinor.chatbot.services.APIManager
import com.garrinor.chatbot.ui.GridSpacingItemDecoration
import com.garrinor.chatbot.utils.applyHTML
import com.garrinor.chatbot.utils.closeKeyboard
import com.garrinor.chatbot.utils.dpToPx
import com.garrinor.chatbot.utils.getSoapProperty
import com.garrinor.chatbot.utils.globalUser
import com.garrinor.chatbot.utils.isCommercial
import com.garrinor.chatbot.utils.lowerCased
import com.garrinor.chatbot.utils.showWarning

class MainActivity : AppCompatActivity() {

    /**
     * Alias for the activity, used where an explicit Context is needed, including inside the
     * object expressions and click spans below where plain this would mean the anonymous object.
     */
    private val context = this@MainActivity

    /**
     * Backing list handed to ChatAdapter; bubbles are added through the adapter rather than by
     * editing this list here.
     */
    private val chatList = arrayListOf<ChatModel>()
    /**
     * Main menu bubble, built once in onCreate; addMenu re-adds this same instance each time the
     * menu is shown.
     */
    private lateinit var menu: ChatModel
    /**
     * Holds the flow position: current is the last tapped label, previous the last input mode
     * (customer number or STB) used by retry, and sub the operation that the next search result or
     * Yes applies to.
     */
    private val actions = Actions()
    val custVars = CustomerVars()
    private lateinit var apiManager: APIManager
    private lateinit var chatAdapter: ChatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        apiManager = APIManager(this)

        setSupportActionBar(findViewById(R.id.toolbar))

        // Commercial builds offer only retrack and status, others also renew, balance and
        // suspend/activate; these labels also act as dispatch keys, since unmatched taps in the
        // adapter callback become actions.sub.
        if (isCommercial()) {
            menu = ChatModel(getString(R.string.select_option), false, arrayOf(getString(R.string.retrack), getString(R.string.cust_status)))
        } else {
            menu = ChatModel(getString(R.string.select_option), false, arrayOf(getString(R.string.renew), getString(R.string.retrack), getString(R.string.cust_status), getString(R.string.balance), getString(R.string.suspend_active)))
        }

        //Upper Case Filter
        findViewById<AppCompatEditText>(R.id.send_msg).filters += InputFilter.AllCaps()

        //Recycler View
        findViewById<RecyclerView>(R.id.RVchatList).layoutManager = GridLayoutManager(this, 1)
        findViewById<RecyclerView>(R.id.RVchatList).addItemDecoration(GridSpacingItemDecoration(1, dpToPx(8), true))
        // Routing depends on the localized text of the tapped label, so renaming a string resource
        // changes which branch runs. Menu entries not matched below, such as renew, retrack,
        // cust_status and suspend_active, fall to addInputOption. Balance is matched directly, so
        // it skips the account prompt.
        chatAdapter = ChatAdapter(context, chatList) { name, position ->
            if (actions.current == getString(R.string.cust_num) || actions.current == getString(R.string.stb)) {
                actions.previous = actions.current
            }
            actions.current = name
            when (name) {

                getString(R.string.cust_num) -> addInput(getString(R.string.ent_cust_num))
                getString(R.string.stb) -> addInput(getString(R.string.ent_stb))
                getString(R.string.retry) -> continueRetry()
                getString(R.string.continu) -> continueRetry()
                getString(R.string.menu) -> addMenu()
                getString(R.string.renew_now) -> renewNow()
                getString(R.string.balance) -> getBalance()
                getString(R.string.suspend_now) -> suspendOrActiveNow()
                getString(R.string.active_now) -> suspendOrActiveNow()
                getString(R.string.yes) -> performYes()
                getString(R.string.no) -> addMenu()
                else -> addInputOption(name)

            }
        }

        // The listener writes the spinner choice into custVars according to actions.sub, which
        // setupRenew and getReasonPopups set before showing a spinner. A failed cast is caught and
        // ignored, leaving the earlier value in place.
        chatAdapter.onSpinnerItemListener = object : ChatAdapter.OnSpinnerItemListener {
            override fun onSpinnerItemSelected(item: Any?) {
                try {
                    when (actions.sub) {
                        getString(R.string.renew) -> {
                            custVars.pm = item as PkgModel
                        }
                        getString(R.string.suspend_active) -> {
                            custVars.reasonCode = (item as BaseModel).id
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        // The adapter is attached before initChat so that its delayed greeting bubbles have a view
        // to appear in.
        findViewById<RecyclerView>(R.id.RVchatList).adapter = chatAdapter
        initChat()
    }

    /**
     * An empty or whitespace-only entry re-enables input and shows a toast. Otherwise input is
     * locked, the text is echoed as a user bubble, a loading bubble is added, and the customer
     * search starts.
     */
    fun sendMsg(view: View) {
        closeKeyboard(view, context)
        val msg = findViewById<AppCompatEditText>(R.id.send_msg).text.toString().trim()
        if (msg.isEmpty()) {
            enableSend(true)
            Toast.makeText(context, getString(R.string.error_input), Toast.LENGTH_SHORT).show()
        } else {
            enableSend(false)
            chatAdapter.addItem(ChatModel(msg, true))
            findViewById<AppCompatEditText>(R.id.send_msg).setText("")
            chatAdapter.addItem(ChatModel(isLoading = true))
            // The search type follows actions.current: customer number sends "ACCOUNT", and
            // anything else, including an STB prompt, sends "STBSERIAL".
            apiManager.SearchCustomer(if (actions.current == getString(R.string.cust_num)) "ACCOUNT" else "STBSERIAL", msg) { state, response, error ->
                if (state) {
                    // On success the response is assumed non-null, and these four fields overwrite
                    // whatever an earlier lookup stored.
                    custVars.account = response!!.getSoapProperty("ACC_NO")
                    custVars.stb = response.getSoapProperty("STB_SERIAL_NO")
                    custVars.status = response.getSoapProperty("STATUS")
                    custVars.name = response.getSoapProperty("NAME")
                    // renew_now, active_now and suspend_now show up here when the user retries
                    // after a confirmation, so they rebuild the same choice screens as renew and
                    // suspend_active.
                    when (actions.sub) {
                        getString(R.string.renew) -> {
                            setupRenew()
                        }
                        getString(R.string.renew_now) -> {
                            setupRenew()
                        }
                        getString(R.string.retrack) -> {
                            retrackSTB()
                        }
                        getString(R.string.cust_status) -> {
                            getStatusData()
                        }
                        getString(R.string.suspend_active) -> {
                            getReasonPopups()
                        }
                        getString(R.string.active_now) -> {
                            getReasonPopups()
                        }
                        getString(R.string.suspend_now) -> {
                            getReasonPopups()
                        }
                    }
                } else {
                    // A failed search replaces the loading bubble with the error, plus Retry (back
                    // to the last prompt) and Menu.
                    chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.retry), getString(R.string.menu))))
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Runs the operation that actions.sub names: retrack is set by addInputOption, renew_now by
     * renewNow, and suspend_now or active_now by suspendOrActiveNow. A loading bubble is added
     * first for the callback to update.
     */
    private fun performYes() {
        chatAdapter.addItem(ChatModel(isLoading = true))
        when (actions.sub) {
            getString(R.string.retrack) -> {
                // Retrack uses the whole custVars, so it acts on the customer found by the latest
                // search.
                apiManager.ReTrack(custVars) { state, error ->
                    if (state) {
                        chatAdapter.updateItem(ChatModel(getString(R.string.cust_num) + " <b>" + custVars.account + "</b> " + getString(R.string.retrack_success), false, arrayOf(getString(R.string.continu), getString(R.string.menu))))
                    } else {
                        chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.continu), getString(R.string.menu))))
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            getString(R.string.renew_now) -> {
                // Renews whichever PkgModel the spinner last stored in custVars.pm.
                apiManager.RenewPKG(custVars.pm) { state, error ->
                    if (state) {
                        chatAdapter.updateItem(ChatModel(getString(R.string.packag) + " <b>" + custVars.pm.pkgName + "</b> " + getString(R.string.renew_success), false, arrayOf(getString(R.string.continu), getString(R.string.menu))))
                    } else {
                        chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.retry), getString(R.string.menu))))
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            getString(R.string.suspend_now) -> {
                // Suspend and activate both make this same call; only the success text differs.
                apiManager.SuspendOrActiveCustomer(custVars) { state, error ->
                    if (state) {
                        chatAdapter.updateItem(ChatModel(getString(R.string.cust_num) + " : " + custVars.account + "</b> " + getString(R.string.suspend_success), false, arrayOf(getString(R.string.continu), getString(R.string.menu))))
                    } else {
                        chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.retry), getString(R.string.menu))))
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            getString(R.string.active_now) -> {
                apiManager.SuspendOrActiveCustomer(custVars) { state, error ->
                    if (state) {
                        chatAdapter.updateItem(ChatModel(getString(R.string.cust_num) + " : " + custVars.account + "</b> " + getString(R.string.active_success), false, arrayOf(getString(R.string.continu), getString(R.string.menu))))
                    } else {
                        chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.retry), getString(R.string.menu))))
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Stores the chosen menu operation and asks whether the customer will be found by number or by
     * STB.
     */
    private fun addInputOption(tag: String) {
        actions.sub = tag
        chatAdapter.addItem(ChatModel(getString(R.string.acc_stb), false, arrayOf(getString(R.string.cust_num), getString(R.string.stb), getString(R.string.menu))))
    }

    /**
     * Opens the text field for typing and focuses it, showing the prompt with only a Menu escape.
     */
    private fun addInput(input: String) {
        enableSend(true)
        chatAdapter.addItem(ChatModel(input, false, arrayOf(getString(R.string.menu))))
        findViewById<AppCompatEditText>(R.id.send_msg).requestFocus()
    }

    /**
     * Locks typing while the menu is shown, since menu choices are made with buttons.
     */
    private fun addMenu() {
        enableSend(false)
        chatAdapter.addItem(menu)
    }

    /**
     * Restores current to the last input mode so that sendMsg picks the matching search type. If
     * previous is neither mode, for example before any input, nothing is shown.
     */
    private fun continueRetry() {
        actions.current = actions.previous
        when (actions.previous) {
            getString(R.string.cust_num) -> addInput(getString(R.string.ent_cust_num))
            getString(R.string.stb) -> addInput(getString(R.string.ent_stb))
        }
    }

    /**
     * Button and text field are always toggled together.
     */
    private fun enableSend(en: Boolean) {
        findViewById<FloatingActionButton>(R.id.send).isEnabled = en
        findViewById<AppCompatEditText>(R.id.send_msg).isEnabled = en
    }

    /**
     * Shows the greeting, welcome text and menu at 1, 2.5 and 4 seconds. actions.current is set at
     * once, before any bubble appears.
     */
    private fun initChat() {
        enableSend(false)
        Handler().postDelayed({
            chatAdapter.addItem(ChatModel(getString(R.string.hello) + " " + globalUser, false))
        }, 1000)
        Handler().postDelayed({
            chatAdapter.addItem(ChatModel(getString(R.string.welcome), false))
        }, 2500)
        Handler().postDelayed({
            addMenu()
        }, 4000)
        actions.current = getString(R.string.menu)
    }

    /**
     * Loads renewable packages for the found account, then replaces the loading bubble with a
     * package spinner or a message.
     */
    private fun setupRenew() {
        apiManager.GetRenewPackageDtl(custVars.account) { state, list, error ->
            if (state) {
                // An empty package list is shown as the inactive-STB message instead of an empty
                // spinner.
                if (list.size > 0) {
                    // A retry after renew_now lets the spinner set the package again.
                    actions.sub = getString(R.string.renew)
                    val msg = custVars.name + "<br /><b>" + getString(R.string.renew_pkg) + "</b>"
                    // Each PkgModel is shown through its toString in the R.id.txt view of the
                    // spinner row.
                    val adapter = ArrayAdapter<PkgModel>(context, R.layout.spinner_item, R.id.txt, list)
                    adapter.setDropDownViewResource(R.layout.spinner_item_drop)
                    chatAdapter.updateItem(ChatModel(msg, false, adapter, arrayOf(getString(R.string.renew_now), getString(R.string.menu))))
                } else {
                    chatAdapter.updateItem(ChatModel(getString(R.string.inactive_stb), false, arrayOf(getString(R.string.retry), getString(R.string.menu))))
                }
            } else {
                chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.retry), getString(R.string.menu))))
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Asks to confirm renewing custVars.pm, which holds the last spinner choice, or the default
     * PkgModel() if the listener never stored one.
     */
    private fun renewNow() {
        actions.sub = getString(R.string.renew_now)
        chatAdapter.addItem(ChatModel(getString(R.string.renew_wrng) + " " + custVars.pm.pkgName, false, arrayOf(getString(R.string.yes), getString(R.string.no), getString(R.string.menu))))
    }

    /**
     * The direction follows an exact match on "SUSPENDED": suspended customers are offered
     * activation, all others suspension, and actions.sub records which one so that performYes
     * picks the matching message.
     */
    private fun suspendOrActiveNow() {
        Log.e("reasonCode", custVars.reasonCode)
        actions.sub = if (custVars.status == "SUSPENDED") {
            chatAdapter.addItem(ChatModel(getString(R.string.active_wrng) + custVars.account, false, arrayOf(getString(R.string.yes), getString(R.string.no), getString(R.string.menu))))
            getString(R.string.active_now)
        } else {
            chatAdapter.addItem(ChatModel(getString(R.string.suspend_wrng) + custVars.account, false, arrayOf(getString(R.string.yes), getString(R.string.no), getString(R.string.menu))))
            getString(R.string.suspend_now)
        }
    }

    /**
     * No network call is made here. An account whose status matches "active" in any case gets the
     * Yes/No retrack prompt, and any other status gets the inactive message.
     */
    private fun retrackSTB() {
        if (lowerCased(custVars.status) == "active") {
            chatAdapter.updateItem(ChatModel(custVars.name + "<br /><b>" + getString(R.string.retrack_stb) + "</b>", false, arrayOf(getString(R.string.yes), getString(R.string.no), getString(R.string.menu))))
        } else {
            chatAdapter.updateItem(ChatModel(getString(R.string.inactive_stb), false, arrayOf(getString(R.string.retry), getString(R.string.menu))))
        }
    }

    /**
     * Builds a status summary in three passes over the list, grouping packages by category M, O
     * and A. Each heading is added once, when the builder does not yet contain its text. Numbers
     * come from each package's place in the whole list, so for categories [M, O, M] the base
     * section shows 1 and 3 and the add-on section shows 2.
     */
    private fun getStatusData() {
        apiManager.GetPackageDtl(custVars.account) { state, list, error ->
            if (state) {
                val ssb = SpannableStringBuilder()
                val child = custVars.name + "<br /><br />" + getString(R.string.stb) + " : " + custVars.stb + "<br /><br />"
                ssb.append(SpannableString(applyHTML(child)))

                for (i in list.indices) { //Base Package
                    if (list[i].category == "M") {
                        if (!ssb.contains(getString(R.string.base_pack))) {
                            ssb.append(SpannableString(applyHTML("<h3>" + getString(R.string.base_pack) + "</h3>")))
                        }
                        ssb.append(SpannableString(applyHTML((i + 1).toString() + ". " + list[i].pkgName + "<br />")))
                    }
                }

                for (i in list.indices) { //Add On
                    if (list[i].category == "O") {
                        if (!ssb.contains(getString(R.string.add_on))) {
                            ssb.append(SpannableString(applyHTML("<br /><h3>" + getString(R.string.add_on) + "</h3>")))
                        }
                        ssb.append(SpannableString(applyHTML((i + 1).toString() + ". " + list[i].pkgName + "<br />")))
                    }
                }

                for (i in list.indices) { //A la carte
                    if (list[i].category == "A") {
                        if (!ssb.contains(getString(R.string.alacarte))) {
                            ssb.append(SpannableString(applyHTML("<br /><h3>" + getString(R.string.alacarte) + "</h3>")))
                        }
                        val s = SpannableString(applyHTML((i + 1).toString() + ". " + list[i].pkgName + "<br />"))
                        // A la carte lines are clickable, and the click recovers the package from
                        // the number at the start of the line, so that number must keep matching
                        // the list index. Example: "3. X" gives index 2.
                        s.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                val textView: TextView = widget as TextView
                                val s: Spanned = textView.text as Spanned
                                val start = s.getSpanStart(this)
                                // The clicked line starts with its 1-based list number followed by '.'
                                val index = s.subSequence(start, s.indexOf('.', start)).toString().toInt() - 1
                                val category = list[index].category
                                val contract = list[index].contract
                                getPackageService(contract, category)
                            }
                        }, 0, s.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                        // White text on a la carte lines sets the clickable entries apart.
                        s.setSpan(ForegroundColorSpan(Color.WHITE), 0, s.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                        ssb.append(s)
                    }
                }

                // A case-insensitive "active" picks the localized active label and green; anything
                // else is shown as inactive in red.
                val st: String = if (lowerCased(custVars.status) == "active") {
                    getString(R.string.active)
                } else {
                    getString(R.string.inactive)
                }
                val cl: String = if (lowerCased(custVars.status) == "active") {
                    "#27C24C"
                } else {
                    "#F05050"
                }
                ssb.append(applyHTML("<br /><br />" + getString(R.string.status) + " : " + "<font color='$cl'><b>$st</b></font>"))

                // The spanned builder itself becomes the bubble text, which keeps the click and
                // color spans.
                chatAdapter.updateItem(ChatModel(ssb, false, arrayOf(getString(R.string.continu), getString(R.string.menu))))
            } else {
                chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.retry), getString(R.string.menu))))
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Called from the a la carte click spans. The callback shows its error argument for either
     * outcome, with only a Menu button.
     */
    fun getPackageService(contract: String, category: String) {
        chatAdapter.addItem(ChatModel(isLoading = true))
        apiManager.GetPackageService(contract, category) { state, error ->
            chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.menu))))
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Balance needs no customer lookup; like getPackageService, it shows the callback's error
     * argument whatever the state is.
     */
    private fun getBalance() {
        actions.sub = getString(R.string.balance)
        chatAdapter.addItem(ChatModel(isLoading = true))
        apiManager.GetWallet { state, error ->
            chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.menu))))
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Fetches mark codes and reasons, then shows the customer's raw status, a reason spinner, and
     * one button, Activate or Suspend, chosen by status.
     */
    private fun getReasonPopups() {
        apiManager.GetReasonPopups { state, markAs, reasons, error ->
            if (state) {
                val ssb = SpannableStringBuilder()

                val child = custVars.name + "<b>"
                ssb.append(applyHTML(child))

                val cl: String = if (lowerCased(custVars.status) == "active") {
                    "#27C24C"
                } else {
                    "#F05050"
                }
                ssb.append(applyHTML("<br /><br />" + getString(R.string.status) + " : " + "<font color='$cl'><b>" + custVars.status + "</b></font>"))
                // A retry after suspend_now or active_now lets the spinner set the reason again.
                actions.sub = getString(R.string.suspend_active)
                // markAs must hold at least two entries. Entry 0 is used when the customer is
                // suspended and entry 1 otherwise. SuspendOrActiveCustomer reads this code to
                // decide the direction, so both the suspend and active branches below can make the
                // same call.
                custVars.markCode = if (custVars.status == "SUSPENDED") markAs[0].id else markAs[1].id
                // Reasons are listed through BaseModel.toString; the listener stores the chosen
                // item's id as reasonCode.
                val adapter = ArrayAdapter<BaseModel>(context, R.layout.spinner_item, R.id.txt, reasons)
                adapter.setDropDownViewResource(R.layout.spinner_item_drop)

                if (custVars.status == "SUSPENDED") {
                    chatAdapter.updateItem(ChatModel(ssb, false, adapter, arrayOf(getString(R.string.active_now), getString(R.string.menu))))
                } else {
                    chatAdapter.updateItem(ChatModel(ssb, false, adapter, arrayOf(getString(R.string.suspend_now), getString(R.string.menu))))
                }

            } else {
                chatAdapter.updateItem(ChatModel(error, false, arrayOf(getString(R.string.retry), getString(R.string.menu))))
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Plain mutable labels compared against string resources, all empty until the first tap or
     * initChat.
     */
    inner class Actions {
        var sub: String = ""
        var current: String = ""
        var previous: String = ""
    }

    /**
     * Search results fill this, spinner selections fill pm and reasonCode, and getReasonPopups
     * fills markCode. Values carry over between flows until they are overwritten.
     */
    inner class CustomerVars {
        var account: String = ""
        var stb: String = ""
        var status: String = ""
        var name: String = ""
        var pm: PkgModel = PkgModel()
        var markCode: String = ""
        var reasonCode: String = ""
    }

    /**
     * Adds the language, about and logout items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each item id is checked separately, and the base class is always consulted afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_language) {
            val intent = Intent(this, SelectLanguage::class.java)
            intent.putExtra("changeLanguage", true)
            startActivity(intent)
        }
        if (item.itemId == R.id.action_about) {
            val intent = Intent(this, AboutUs::class.java)
            startActivity(intent)
        }
        if (item.itemId == R.id.action_logout) {
            // Only after confirmation: the flags start Login in a new task with any copy above it
            // cleared, and finishAffinity closes this task's activities.
            showWarning(this, "Do you want to logout?") {
                val intent = Intent(context, Login::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                context.finishAffinity()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back never calls super, so it never simply leaves this screen; it only closes the task after
     * the user confirms.
     */
    override fun onBackPressed() {
        showWarning(this, "Do you want to exit application?") {
            finishAffinity()
        }
    }
}
