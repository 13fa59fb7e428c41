// Stand-in for the partner SOAP web service (ASMX style, namespace http://tempuri.org/), which
// can't be had here: an HTTP server on 127.0.0.1 that reads each request's operation and
// parameters, answers from a data file (stubs/server/data.txt unless another is given) and
// changes that data, in memory, where an operation does.
package soapstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Element
import java.io.File
import java.net.InetSocketAddress
import javax.xml.parsers.DocumentBuilderFactory

class SoapStub(dataFile: File = File("stubs/server/data.txt")) {
    private val tables = HashMap<String, MutableList<MutableMap<String, String>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}/mqservice.asmx"

    init {
        var rows = ArrayList<MutableMap<String, String>>()
        var columns: List<String>? = null
        for (line in dataFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }) {
            if (line.startsWith("[")) {
                rows = ArrayList()
                tables[line.trim('[', ']')] = rows
                columns = null
            } else if (columns == null) {
                columns = line.split("|")
            } else {
                rows.add(columns.zip(line.split("|")).toMap(HashMap()))
            }
        }
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val doc = DocumentBuilderFactory.newInstance().also { it.isNamespaceAware = true }
            .newDocumentBuilder().parse(exchange.requestBody)
        val body = doc.getElementsByTagNameNS(SOAP, "Body").item(0) as Element
        val request = children(body).first()
        val params = children(request).associate { it.localName to it.textContent }
        val op = request.localName
        val result = if (request.namespaceURI == NAMESPACE && exchange.requestHeaders.getFirst("SOAPAction") == "\"$NAMESPACE$op\"")
            synchronized(tables) { answer(op, params) } else null
        val xml = if (result == null) {
            "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown operation $op</faultstring></soap:Fault>"
        } else {
            "<${op}Response xmlns=\"$NAMESPACE\"><${op}Result>$result</${op}Result></${op}Response>"
        }
        val bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"$SOAP\">" +
            "<soap:Body>$xml</soap:Body></soap:Envelope>").toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
        exchange.sendResponseHeaders(if (result == null) 500 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The result element's content: escaped text, or a table; null for an unknown operation. */
    private fun answer(op: String, p: Map<String, String>): String? = when (op) {
        "Chatbot_AppVersion" -> text(rows("VERSION")[0]["VERSION"]!!)
        "AuthenticateUser" -> text(if (user(p) != null) "Success" else "Failed")
        "DefaultEntity" -> text(find("USERS", "USERNAME", p["USERNAME"])?.get("ENTITY") ?: "")
        "Is_commercialentity" -> text(find("ENTITIES", "ENTITY", p["entitycode"])?.get("COMMERCIAL") ?: "N")
        "Search" -> table(rows("CUSTOMERS").filter {
            it[if (p["Type"] == "ACCOUNT") "ACC_NO" else "STB_SERIAL_NO"] == p["Number"]
        }, "ACC_NO", "STB_SERIAL_NO", "STATUS", "NAME", "ENTITY_STOCK")
        "GetPackageDtl" -> packages(p["AccountNo"], "ACTIVE")
        "RenewPkgDtl" -> packages(p["AccountNo"], "EXPIRED")
        "Renew" -> text(renew(p))
        "RetrackSTB" -> text(retrack(p))
        "WalletBalance" -> table(rows("USERS").filter { it["USERNAME"] == p["USERNAME"] }, "CR_LIMIT")
        "BindContractServiceNTO" -> table(rows("SERVICES").filter { it["CONTRACT_NUMBER"] == p["contract"] }, "SERVICE_NAME")
        "MarkcustAs" -> table(rows("STAGES"), "STAGE_CODE", "STAGE_DESCR")
        "suspendreason" -> table(rows("REASONS"), "REASONID", "REASONDESCR")
        "SuspendCusomer" -> text(suspendOrActivate(p))
        else -> null
    }

    private fun renew(p: Map<String, String>): String {
        if (user(p) == null) return "Invalid username or password"
        val contract = find("CONTRACTS", "CONTRACT_NUMBER", p["ContractNo"]) ?: return "Contract not found"
        if (p["Validity"].isNullOrBlank()) return "Validity is required"
        contract["STATE"] = "ACTIVE"
        contract["LOOKUP_CODE"] = p["Validity"]!!
        return "Contract ${p["ContractNo"]} renewed successfully"
    }

    private fun retrack(p: Map<String, String>): String {
        if (user(p) == null) return "Invalid username or password"
        val customer = rows("CUSTOMERS").firstOrNull { it["ACC_NO"] == p["AccountNo"] && it["STB_SERIAL_NO"] == p["stb"] }
            ?: return "STB ${p["stb"]} does not belong to account ${p["AccountNo"]}"
        if (customer["STATUS"] != "ACTIVE") return "Account ${p["AccountNo"]} is not active"
        return "STB ${p["stb"]} retracked successfully"
    }

    private fun suspendOrActivate(p: Map<String, String>): String {
        if (user(p) == null) return "Invalid username or password"
        val customer = find("CUSTOMERS", "ACC_NO", p["Customer"])?.takeIf { p["Customer"] != "0" } ?: return "Customer not found"
        val stage = find("STAGES", "STAGE_CODE", p["action"]) ?: return "Unknown action ${p["action"]}"
        if (find("REASONS", "REASONID", p["reason"]) == null) return "Unknown reason ${p["reason"]}"
        customer["STATUS"] = stage["STATUS"]!!
        return "Customer ${p["Customer"]} marked ${stage["STATUS"]} successfully"
    }

    private fun packages(account: String?, state: String) =
        table(rows("CONTRACTS").filter { it["ACC_NO"] == account && it["STATE"] == state },
            "PACKAGE_NAME", "CATEGORY", "CONTRACT_NUMBER", "LOOKUP_CODE", "LOOKUP_VALUE")

    private fun user(p: Map<String, String>) =
        rows("USERS").firstOrNull { it["USERNAME"] == p["USERNAME"] && it["PASSWORD"] == p["PASSWORD"] }

    private fun rows(table: String) = tables[table] ?: error("no table $table in the data file")

    private fun find(table: String, column: String, value: String?) = rows(table).firstOrNull { it[column] == value }

    /** A DataSet reply: an empty schema, then a diffgram that holds the rows (or nothing). */
    private fun table(rows: List<Map<String, String>>, vararg columns: String): String {
        // Rows carry no diffgr:id or msdata:rowOrder attributes. A .NET DataSet reply puts those
        // attributes on every row element.
        val data = rows.joinToString("") { row -> "<Table>" + columns.joinToString("") { "<$it>${text(row[it]!!)}</$it>" } + "</Table>" }
        val diffgram = if (rows.isEmpty()) "<diffgr:diffgram xmlns:diffgr=\"$DIFFGRAM\"/>"
        else "<diffgr:diffgram xmlns:diffgr=\"$DIFFGRAM\"><NewDataSet xmlns=\"\">$data</NewDataSet></diffgr:diffgram>"
        // The schema is empty. A .NET DataSet reply sends an inline schema that describes each
        // table and column.
        return "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" id=\"NewDataSet\"/>$diffgram"
    }

    private fun text(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun children(element: Element) =
        (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>()

    companion object {
        const val NAMESPACE = "http://tempuri.org/"
        const val SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
        const val DIFFGRAM = "urn:schemas-microsoft-com:xml-diffgram-v1"
    }
}
