/*
 * Calls operations of a SOAP web service and turns each reply into callbacks for the app's
 * screens. The two load methods send a request object as a .NET-style SOAP 1.1 envelope and return
 * either a structured reply or a single primitive as text. Each inner task builds one request in
 * doInBackground, calls one of those methods, and reads the reply in onPostExecute before invoking
 * the callback it was built with. All tasks share the outer context and Token, and several also
 * send the user name and password from the global getters. Structured replies are read as a table:
 * property 1 of the reply, whose first child holds one SoapObject per row.
 */
package com.garrinor.chatbot.services

import android.app.Activity
import android.content.Context
import com.garrinor.chatbot.MainActivity
import com.garrinor.chatbot.R
import com.garrinor.chatbot.models.BaseModel
import com.garrinor.chatbot.models.PkgModel
import com.garrinor.chatbot.utils.getSoapProperty
import com.garrinor.chatbot.utils.getGlobalPassword
import com.garrinor.chatbot.utils.getGlobalUser
import com.garrinor.chatbot.utils.isOnline
import com.garrinor.chatbot.utils.lowerCased
import com.garrinor.chatbot.utils.noInternetDialog
import com.garrinor.chatbot.utils.setCommercial
import com.garrinor.chatbot.utils.showError
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Holds the context that every inner task uses for strings, dialogs and the connection check. The
 * tasks are inner classes, so they reach this context and Token through the instance that created
 * them.
 */
class APIManager constructor(private val context: Context) {
    private var NAMESPACE = "http://tempuri.org/"
    /**
     * The endpoint can be replaced through the chatbot.api_url system property. When that property
     * is not set, the built-in default is used.
     */
    private val API_URL = System.getProperty("chatbot.api_url") ?: "https://soap-host.example/mqservice.asmx"

    /**
     * Every request adds Token except the one AuthenticateUser sends. It is public and mutable,
     * and it is read when each task builds its request, so a value set before a task runs is the
     * one that task sends.
     */
    @Suppress("PropertyName")
    var Token = "YOUR_API_TOKEN"

    /**
     * Sends doc as a SOAP 1.1 request with dotNet serialization, using the namespace followed by
     * the method name as the action, and returns the reply as a SoapObject. If the reply is a
     * primitive, the cast throws ClassCastException. Transport and XML parse errors propagate to
     * the caller.
     */
    fun loadServiceObject(doc: SoapObject, method: String): SoapObject {
        val sEnv = SoapSerializationEnvelope(SoapEnvelope.VER11)
        sEnv.setOutputSoapObject(doc)
        sEnv.dotNet = true
        // The timeout is in milliseconds, so 300000 allows five minutes per call.
        val ht = HttpTransportSE(API_URL, 300000)
        ht.call(NAMESPACE + method, sEnv)
        return sEnv.response as SoapObject
    }

    /**
     * Takes the same request path as loadServiceObject, but for operations that return one
     * primitive value, which it turns into text. If the reply is structured, the cast fails.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun loadServiceString(doc: SoapObject, method: String): String {
        val sEnv = SoapSerializationEnvelope(SoapEnvelope.VER11)
        sEnv.setOutputSoapObject(doc)
        sEnv.dotNet = true
        val ht = HttpTransportSE(API_URL, 300000)
        ht.call(NAMESPACE + method, sEnv)
        return (sEnv.response as SoapPrimitive).toString()
    }

    /**
     * Asks the service for the current app version and reports through callBack whether this build
     * differs from it.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class CheckForUpdate(private val callBack: (Boolean) -> Unit)
        : CustomTaskString(context, true) {
        override fun doInBackground(vararg params: String?): String {
            val method = "Chatbot_AppVersion"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("Token", Token)
            return loadServiceString(doc, method)
        }

        /**
         * The connection check runs only after the call has finished. For a non-empty reply, only
         * the exact text "1.2" gives false; any other text, such as "1.3", gives true. An empty
         * reply or no connection shows a dialog whose action finishes every activity in the task,
         * and callBack is not called. This path needs the context to be an Activity for the cast
         * to succeed.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (context.isOnline())
                if (result!!.isNotEmpty())
                    if (result == "1.2")
                        callBack(false)
                    else
                        callBack(true)
                else
                    context.showError { (context as Activity).finishAffinity() }
            else
                context.noInternetDialog { (context as Activity).finishAffinity() }
        }
    }

    /**
     * Checks a user name and password against the service. This is the only request that carries
     * no Token.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class AuthenticateUser(
            private val username: String,
            private val password: String,
            val callBack: (Boolean) -> Unit) : CustomTaskString(context, true) {
        override fun doInBackground(vararg params: String?): String {
            val method = "AuthenticateUser"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("USERNAME", username)
            doc.addProperty("PASSWORD", password)
            return loadServiceString(doc, method)
        }

        /**
         * "Success" gives true. "Failed" shows that text and then reports false, and any other
         * non-empty reply shows a generic error before reporting false. An empty reply or no
         * connection only shows a dialog and never calls callBack, so callers must not wait on it
         * in those cases.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (context.isOnline()) {
                when {
                    result!!.isNotEmpty() -> when (result) {
                        "Failed" -> context.showError(result) { callBack(false) }
                        "Success" -> callBack(true)
                        else -> context.showError { callBack(false) }
                    }
                    else -> context.showError { }
                }
            } else {
                context.noInternetDialog { }
            }
        }
    }

    /**
     * Looks up the user's default entity, asks whether that entity is commercial, and stores the
     * answer through setCommercial before calling back.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class CheckForCommercial(
            private val username: String,
            private val callBack: () -> Unit) : CustomTaskString(context, true) {
        /**
         * The two calls must run in this order, because the entity code that DefaultEntity returns
         * is the input to Is_commercialentity. If the first call throws, the second is never made.
         */
        override fun doInBackground(vararg params: String?): String {
            var method = "DefaultEntity"
            var doc = SoapObject(NAMESPACE, method)
            doc.addProperty("USERNAME", username)
            doc.addProperty("Token", Token)
            val entity = loadServiceString(doc, method)
            method = "Is_commercialentity"
            doc = SoapObject(NAMESPACE, method)
            doc.addProperty("entitycode", entity)
            doc.addProperty("Token", Token)
            return loadServiceString(doc, method)
        }

        /**
         * An empty reply or a lost connection shows a dialog and leaves both the stored flag and
         * callBack untouched.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (context.isOnline()) {
                when {
                    result!!.isNotEmpty() -> {
                        // Only the exact reply "Y" marks the user as commercial. Any other
                        // non-empty reply, such as "N", stores false.
                        setCommercial(result == "Y")
                        callBack()
                    }
                    else -> context.showError { }
                }
            } else {
                context.noInternetDialog { }
            }
        }
    }

    /**
     * Searches customers by type and value on behalf of the signed-in user and reports each
     * matching row.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class SearchCustomer(
            private val type: String,
            private val value: String,
            private val callBack: (Boolean, SoapObject?, String) -> Unit) : CustomTaskObject(context) {
        override fun doInBackground(vararg params: String?): SoapObject {
            val method = "Search"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("Type", type)
            doc.addProperty("USERNAME", getGlobalUser())
            doc.addProperty("Number", value)
            doc.addProperty("Token", Token)
            return loadServiceObject(doc, method)
        }

        override fun onPostExecute(result: SoapObject?) {
            super.onPostExecute(result)
            try {
                // A null result makes this cast of null to a non-null type throw. That failure,
                // like a missing property or a wrong type further down, ends in the catch and
                // reports common_error.
                val mainResult = result?.getProperty(1) as SoapObject
                if (mainResult.propertyCount > 0) {
                    val list = mainResult.getProperty(0) as SoapObject
                    // callBack runs once per row, so a search that matches three rows calls it
                    // three times. Callers must be ready for repeated calls.
                    for (i in 0 until list.propertyCount) {
                        val so = list.getProperty(i) as SoapObject
                        val account = so.getSoapProperty("ACC_NO")
                        // An ACC_NO of "0" is reported as false with an HTML summary built from
                        // ENTITY_STOCK that shows no account. Any other row is reported as true
                        // with an empty message, and the caller reads the details from so.
                        if (account == "0")
                            callBack(false, so,
                                    "<h3><u>STB Detail</u></h3>" +
                                            "<b>ENTITY : </b>${so.getProperty("ENTITY_STOCK").toString()}" +
                                            "<br /><b>STATUS : </b>NOT ACTIVE" +
                                            "<br /><b>ACCOUNT : </b>NO ACCOUNT ")
                        else
                            callBack(true, so, "")
                    }
                } else
                    callBack(false, null, context.getString(R.string.no_cust))
            } catch (e: Exception) {
                e.printStackTrace()
                callBack(false, null, context.getString(R.string.common_error))
            }
        }
    }

    /**
     * Fetches the packages of an account and wraps each row in a PkgModel.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class GetPackageDtl(
            private val account: String,
            private val callBack: (Boolean, ArrayList<PkgModel>, String) -> Unit) : CustomTaskObject(context) {
        override fun doInBackground(vararg params: String?): SoapObject {
            val method = "GetPackageDtl"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("AccountNo", account)
            doc.addProperty("Token", Token)
            return loadServiceObject(doc, method)
        }

        override fun onPostExecute(result: SoapObject?) {
            super.onPostExecute(result)
            val pkgs = ArrayList<PkgModel>()
            try {
                val mainResult = result?.getProperty(1) as SoapObject
                // A table with no rows still reaches callBack with true and an empty list.
                if (mainResult.propertyCount > 0) {
                    val list = mainResult.getProperty(0) as SoapObject
                    for (i in 0 until list.propertyCount) {
                        val so = list.getProperty(i) as SoapObject
                        pkgs.add(PkgModel(so))
                    }
                }
                callBack(true, pkgs, "")
            } catch (e: Exception) {
                e.printStackTrace()
                // pkgs may already hold the rows parsed before the failure, so the caller can get
                // a partial list together with false.
                callBack(false, pkgs, context.getString(R.string.common_error))
            }
        }
    }

    /**
     * Reads the signed-in user's wallet credit limit and reports it as an HTML message.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class GetWallet(private val callBack: (Boolean, String) -> Unit) : CustomTaskObject(context) {
        override fun doInBackground(vararg params: String?): SoapObject {
            val method = "WalletBalance"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("USERNAME", getGlobalUser())
            doc.addProperty("Token", Token)
            return loadServiceObject(doc, method)
        }

        override fun onPostExecute(result: SoapObject?) {
            super.onPostExecute(result)
            try {
                val mainResult = result?.getProperty(1) as SoapObject
                // When there are no rows, the task reports false with wallet_error rather than
                // common_error.
                if (mainResult.propertyCount > 0) {
                    var msg = ""
                    val list = mainResult.getProperty(0) as SoapObject
                    for (i in 0 until list.propertyCount) {
                        val so = list.getProperty(i) as SoapObject
                        // The message is the wallet_success text followed by a line break and, in
                        // bold, the escaped character and the CR_LIMIT value.
                        msg = context.getString(R.string.wallet_success) +
                                "<br /><b>" + "\u20B9" + " ${so.getProperty("CR_LIMIT").toString()}</b>"
                    }
                    callBack(true, msg)
                } else
                    callBack(false, context.getString(R.string.wallet_error))
            } catch (e: Exception) {
                e.printStackTrace()
                callBack(false, context.getString(R.string.common_error))
            }
        }
    }

    /**
     * Lists the channel names of a contract within a category as one HTML message under a
     * channel_list heading.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class GetPackageService(
            private val contract: String,
            private val category: String,
            private val callBack: (Boolean, String) -> Unit) : CustomTaskObject(context) {
        override fun doInBackground(vararg params: String?): SoapObject {
            val method = "BindContractServiceNTO"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("contract", contract)
            doc.addProperty("category", category)
            doc.addProperty("Token", Token)
            return loadServiceObject(doc, method)
        }

        override fun onPostExecute(result: SoapObject?) {
            super.onPostExecute(result)
            try {
                val mainResult = result?.getProperty(1) as SoapObject
                if (mainResult.propertyCount > 0) {
                    var msg = "<h3>" + context.getString(R.string.channel_list) + "</h3>"
                    val list = mainResult.getProperty(0) as SoapObject
                    for (i in 0 until list.propertyCount) {
                        val so = list.getProperty(i) as SoapObject
                        // Each service adds a dash, its SERVICE_NAME and a line break.
                        msg += "- ${so.getProperty("SERVICE_NAME").toString()}<br />"
                    }
                    // Drops the last 6 characters, which are exactly the final "<br />". For
                    // services A and B the text then ends "- A<br />- B".
                    msg = msg.substring(0, msg.length - 6)
                    callBack(true, msg)
                } else
                    callBack(false, context.getString(R.string.no_chn))
            } catch (e: Exception) {
                e.printStackTrace()
                callBack(false, context.getString(R.string.common_error))
            }
        }
    }

    /**
     * Asks the service to retrack the stb of custVars for its account, using the stored user name
     * and password.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class ReTrack(
            private val custVars: MainActivity.CustomerVars,
            private val callBack: (Boolean, String) -> Unit) : CustomTaskString(context) {
        override fun doInBackground(vararg params: String?): String {
            val method = "RetrackSTB"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("stb", custVars.stb)
            doc.addProperty("AccountNo", custVars.account)
            doc.addProperty("USERNAME", getGlobalUser())
            doc.addProperty("PASSWORD", getGlobalPassword())
            doc.addProperty("Token", Token)
            return loadServiceString(doc, method)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                // Success means the lowerCased reply contains "successfully". The reply text is
                // passed back in either case so the caller can show it. A null reply throws at !!
                // and is reported as common_error.
                callBack(result!!.lowerCased().contains("successfully"), result)
            } catch (e: Exception) {
                callBack(false, context.getString(R.string.common_error))
            }
        }
    }

    /**
     * Parses the table the same way as GetPackageDtl, but for the packages offered when renewing
     * an account. An empty table again counts as success.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class GetRenewPackageDtl(
            private val account: String,
            private val callBack: (Boolean, ArrayList<PkgModel>, String) -> Unit) : CustomTaskObject(context) {
        override fun doInBackground(vararg params: String?): SoapObject {
            val method = "RenewPkgDtl"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("AccountNo", account)
            doc.addProperty("Token", Token)
            return loadServiceObject(doc, method)
        }

        override fun onPostExecute(result: SoapObject?) {
            super.onPostExecute(result)
            val pkgs = ArrayList<PkgModel>()
            try {
                val mainResult = result?.getProperty(1) as SoapObject
                if (mainResult.propertyCount > 0) {
                    val list = mainResult.getProperty(0) as SoapObject
                    for (i in 0 until list.propertyCount) {
                        val so = list.getProperty(i) as SoapObject
                        pkgs.add(PkgModel(so))
                    }
                }
                callBack(true, pkgs, "")
            } catch (e: Exception) {
                e.printStackTrace()
                callBack(false, pkgs, context.getString(R.string.common_error))
            }
        }
    }

    /**
     * Renews the contract of pm for its validity, using the stored user name and password.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class RenewPKG(
            private val pm: PkgModel,
            private val callBack: (Boolean, String) -> Unit) : CustomTaskString(context) {
        override fun doInBackground(vararg params: String?): String {
            val method = "Renew"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("ContractNo", pm.contract)
            doc.addProperty("Validity", pm.validity)
            doc.addProperty("USERNAME", getGlobalUser())
            doc.addProperty("PASSWORD", getGlobalPassword())
            doc.addProperty("Token", Token)
            return loadServiceString(doc, method)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                // Uses the same success test as ReTrack, so the service's reply wording decides
                // the flag.
                callBack(result!!.lowerCased().contains("successfully"), result)
            } catch (e: Exception) {
                callBack(false, context.getString(R.string.common_error))
            }
        }
    }

    /**
     * Loads two option lists for the customer popups: mark stages as STAGE_CODE and STAGE_DESCR
     * pairs, and suspension reasons as REASONID and REASONDESCR pairs.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class GetReasonPopups(
            private val callBack: (Boolean, ArrayList<BaseModel>, ArrayList<BaseModel>, String) -> Unit) : CustomTaskString(context) {
        /**
         * markAs, reasons and error are filled in doInBackground and read in onPostExecute. They
         * carry the outcome between the two steps, because the returned string is always empty.
         */
        private val markAs = ArrayList<BaseModel>()
        private val reasons = ArrayList<BaseModel>()
        private var error = false
        override fun doInBackground(vararg params: String?): String {
            try {
                //Bind Mark Listbox
                var method = "MarkcustAs"
                var doc = SoapObject(NAMESPACE, method)
                doc.addProperty("Token", Token)
                // Both lists take their rows from property 1 of the reply and pair a code with its
                // description in a BaseModel.
                var mainResult = loadServiceObject(doc, method)
                var so = mainResult.getProperty(1) as SoapObject
                if (so.propertyCount > 0) {
                    val saModel = so.getProperty(0) as SoapObject
                    for (i in 0 until saModel.propertyCount) {
                        val row = saModel.getProperty(i) as SoapObject
                        markAs.add(BaseModel(row.getSoapProperty("STAGE_CODE"),
                                row.getSoapProperty("STAGE_DESCR")))
                    }
                }

                //Bind Reason Listbox
                method = "suspendreason"
                doc = SoapObject(NAMESPACE, method)
                doc.addProperty("Token", Token)
                // If this second call fails, markAs keeps every row from the first call, reasons
                // stays empty or partial, and error is set.
                mainResult = loadServiceObject(doc, method)
                so = mainResult.getProperty(1) as SoapObject
                if (so.propertyCount > 0) {
                    val saModel = so.getProperty(0) as SoapObject
                    for (i in 0 until saModel.propertyCount) {
                        val row = saModel.getProperty(i) as SoapObject
                        reasons.add(BaseModel(row.getSoapProperty("REASONID"),
                                row.getSoapProperty("REASONDESCR")))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                error = true
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // callBack always receives both lists, even on failure, so a caller that ignores the
            // flag may show partial options.
            if (!error)
                callBack(true, markAs, reasons, "")
            else
                callBack(false, markAs, reasons, context.getString(R.string.common_error))
        }
    }

    /**
     * Sends a SuspendCusomer request for custVars.account with the chosen mark and reason codes
     * and the stored credentials.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class SuspendOrActiveCustomer(
            private val custVars: MainActivity.CustomerVars,
            private val callBack: (Boolean, String) -> Unit) : CustomTaskString(context) {
        override fun doInBackground(vararg params: String?): String {
            val method = "SuspendCusomer"
            val doc = SoapObject(NAMESPACE, method)
            doc.addProperty("Customer", custVars.account)
            // markCode selects the action and reasonCode the reason; both are expected to hold
            // codes from the lists GetReasonPopups loads.
            doc.addProperty("action", custVars.markCode)
            doc.addProperty("reason", custVars.reasonCode)
            // The notes field always carries this fixed text, whatever the action.
            doc.addProperty("notes", "from Partner App Lite")
            doc.addProperty("USERNAME", getGlobalUser())
            doc.addProperty("PASSWORD", getGlobalPassword())
            doc.addProperty("Token", Token)
            return loadServiceString(doc, method)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                // Uses the same success test as ReTrack. The raw reply is still passed back when
                // the flag is false.
                callBack(result!!.lowerCased().contains("successfully"), result)
            } catch (e: Exception) {
                callBack(false, context.getString(R.string.common_error))
            }
        }
    }
}
