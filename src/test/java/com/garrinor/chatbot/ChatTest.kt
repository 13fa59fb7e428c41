/*
 * Robolectric tests that drive the chat screen from end to end against the local SOAP server's
 * data file: greeting and menu, renew, retrack, status, wallet, suspend and activate, search
 * errors, and the options menu and back button. Each test logs in through the base class, taps
 * chips on the newest message or sends text, and then checks the newest row, so the expected
 * strings follow the data file and the English resources.
 */
package com.garrinor.chatbot

import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import com.garrinor.chatbot.ui.MyTagGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ChatTest : ChatbotTestBase() {

    /**
     * The chip labels of the newest message, in order.
     */
    private fun texts(chat: MainActivity) = tags(chat).map { it.text.toString() }

    /** From the menu: the option, then how to find the customer, then the number. */
    private fun searchFor(chat: MainActivity, option: String, by: String, number: String) {
        tap(chat, option)
        tap(chat, by)
        send(chat, number)
    }

    private fun choose(chat: MainActivity, index: Int) {
        // Picks an entry from the spinner in the newest row; idle(1) lets the selection callback
        // run before the next lookup.
        lastRow(chat).findViewById<AppCompatSpinner>(R.id.commonSpinner).setSelection(index)
        idle(1)
    }

    @Test
    fun chatGreetsThePartnerThenShowsTheMenu() {
        val chat = startChat()
        val list = chat.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.RVchatList)
        // The first three rows are the greeting messages, and the menu chips are in the row after
        // them, which texts reads as the newest.
        val rows = (0 until 3).map { list.layoutManager!!.findViewByPosition(it)!!.findViewById<TextView>(R.id.recieve_txt).text.toString() }
        assertEquals(listOf("Hello PARTNER", "Welcome! How can I help you today?", "Please select an option."), rows)
        assertEquals(listOf("Renew", "Retrack", "Customer Status", "Wallet Balance", "Suspend / Activate"), texts(chat))

        // Another account gets a menu of only two entries, so the menu depends on which account
        // logs in.
        assertEquals(listOf("Retrack", "Customer Status"), texts(startChat("SHOPKEEPER", "shop123")))
    }

    @Test
    fun renewsTheChosenPackage() {
        val chat = startChat()
        tap(chat, "Renew")
        assertEquals(listOf("Customer Number", "STB Serial", "Menu"), texts(chat))
        tap(chat, "Customer Number")
        send(chat, "1001")
        assertEquals("Ravi Kumar\nChoose the package to renew:", lastText(chat))
        // Index 1 is the spinner's second package, which the confirmation names as News Channel.
        choose(chat, 1)
        tap(chat, "Renew Now")
        assertEquals("Do you want to renew News Channel", lastText(chat))
        tap(chat, "Yes")
        assertEquals("Package News Channel renewed successfully.", lastText(chat))

        // Continue asks again for the same kind of number; the renewed package has left the
        // spinner, and only Kids Pack remains.
        tap(chat, "Continue")
        send(chat, "1001")
        val spinner = lastRow(chat).findViewById<AppCompatSpinner>(R.id.commonSpinner)
        assertEquals(listOf("Kids Pack"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        tap(chat, "Renew Now")
        assertEquals("Do you want to renew Kids Pack", lastText(chat))
        tap(chat, "No")
        assertEquals("Please select an option.", lastText(chat))
    }

    @Test
    fun retracksAnActiveCustomersBoxOnly() {
        val chat = startChat()
        searchFor(chat, "Retrack", "STB Serial", "STB1001")
        assertEquals("Ravi Kumar\nDo you want to retrack this STB?", lastText(chat))
        tap(chat, "Yes")
        assertEquals("Customer Number 1001 retracked successfully.", lastText(chat))

        // Continue keeps the chosen search mode, so the next prompt asks for a serial again.
        tap(chat, "Continue")
        assertEquals("Please enter the STB serial number.", lastText(chat))
        send(chat, "STB1002")
        // STB1002 belongs to an inactive customer, so the flow offers Retry or Menu instead of a
        // confirmation.
        assertEquals("This customer is not active.", lastText(chat))
        assertEquals(listOf("Retry", "Menu"), texts(chat))
    }

    @Test
    fun statusGroupsPackagesAndListsAnALaCarteChannels() {
        val chat = startChat()
        searchFor(chat, "Customer Status", "Customer Number", "1001")
        val view = lastRow(chat).findViewById<TextView>(R.id.recieve_txt)
        val text = view.text as Spanned
        // Blank lines are dropped, and the numbering carries on across the package groups.
        assertEquals(listOf("Ravi Kumar", "STB Serial : STB1001", "Base Package", "1. Basic Pack", "Add On", "2. Sports Plus",
            "A La Carte", "3. Movie Channel", "Status : ACTIVE"), text.lines().filter { it.isNotBlank() })
        // The last colour span colours the status text.
        val status = text.getSpans(0, text.length, ForegroundColorSpan::class.java).last()
        assertEquals(Color.parseColor("#27C24C"), status.foregroundColor)

        // The single link in the status text fetches the channel list, so the test waits for its
        // reply just as it would after a tap.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(view)
        waitForReply(chat)
        assertEquals(listOf("Channel List", "- Movies One", "- Movies Two HD"), lastText(chat).lines().filter { it.isNotBlank() })
    }

    @Test
    fun showsTheWalletBalance() {
        val chat = startChat()
        tap(chat, "Wallet Balance")
        assertEquals("Your wallet balance is\n\u20B9 15250.50", lastText(chat))
    }

    @Test
    fun suspendsThenActivatesACustomer() {
        val chat = startChat()
        searchFor(chat, "Suspend / Activate", "Customer Number", "1001")
        assertEquals("Ravi Kumar\n\nStatus : ACTIVE", lastText(chat))
        choose(chat, 1)
        tap(chat, "Suspend Now")
        assertEquals("Do you want to suspend customer number 1001", lastText(chat))
        tap(chat, "Yes")
        assertEquals("Customer Number : 1001 suspended successfully.", lastText(chat))

        tap(chat, "Continue")
        send(chat, "1001")
        assertEquals("Ravi Kumar\n\nStatus : SUSPENDED", lastText(chat))
        // A suspended customer is offered Active Now without any spinner choice.
        tap(chat, "Active Now")
        assertEquals("Do you want to activate customer number 1001", lastText(chat))
        tap(chat, "Yes")
        assertEquals("Customer Number : 1001 activated successfully.", lastText(chat))
    }

    @Test
    fun searchReportsEmptyInputUnknownCustomersAndBoxesWithoutAccount() {
        val chat = startChat()
        tap(chat, "Customer Status")
        tap(chat, "Customer Number")
        // Empty input only shows a toast and adds no row, so the next send still answers the
        // number prompt.
        send(chat, "")
        assertEquals("Please type a number first.", ShadowToast.getTextOfLatestToast())
        send(chat, "4242")
        assertEquals("No customer found for this number.", lastText(chat))
        // Retry asks again for the same kind of number.
        tap(chat, "Retry")
        assertEquals("Please enter the customer number.", lastText(chat))

        // Menu goes back to the option chips, so searchFor can start a fresh search.
        tap(chat, "Menu")
        searchFor(chat, "Customer Status", "STB Serial", "STB9000")
        // trim drops the blank lines around the text; a box with no account gets a detail block
        // instead of a customer name.
        assertEquals("STB Detail\n\nENTITY : ENT01\nSTATUS : NOT ACTIVE\nACCOUNT : NO ACCOUNT", lastText(chat).trim())
    }

    @Test
    fun optionsMenuAndBack() {
        val chat = startChat()
        val menu = chat.findViewById<Toolbar>(R.id.toolbar).menu
        // Menu items are driven through onOptionsItemSelected directly, and the activities they
        // start are read from the shadow and built by hand.
        chat.onOptionsItemSelected(menu.findItem(R.id.action_language))
        val pickerIntent = shadowOf(chat).nextStartedActivity
        val picker = Robolectric.buildActivity(SelectLanguage::class.java, pickerIntent).setup().get()
        assertTrue(!picker.isFinishing)
        // The language that startChat saved comes back checked, at index 0.
        assertEquals(0, picker.findViewById<MyTagGroup>(R.id.tag_group).getCheckedTagIndex())

        chat.onOptionsItemSelected(menu.findItem(R.id.action_about))
        val about = Robolectric.buildActivity(AboutUs::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        assertEquals("Version 1.2", about.findViewById<TextView>(R.id.version).text.toString())

        chat.onOptionsItemSelected(menu.findItem(R.id.action_logout))
        confirm("Do you want to logout?")
        assertEquals(Login::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        assertTrue(chat.isFinishing)

        val other = startChat()
        // Back asks for confirmation and finishes the activity on Yes.
        other.onBackPressed()
        confirm("Do you want to exit application?")
        assertTrue(other.isFinishing)
    }

    /**
     * Checks the message of the newest showing dialog, presses its positive button and runs the
     * pending main-looper work.
     */
    private fun confirm(message: String) {
        val warning = dialog() as AlertDialog
        assertEquals(message, warning.findViewById<TextView>(android.R.id.message)!!.text.toString())
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}
