// Stand-in for ksoap2's HttpTransportSE: posts the envelope's request as a SOAP 1.1 message over
// HTTP and parses the reply's result element into the envelope's response.
package org.ksoap2.transport

import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HttpTransportSE(private val url: String, private val timeout: Int) {

    @Throws(IOException::class, XmlPullParserException::class)
    fun call(soapAction: String, envelope: SoapSerializationEnvelope) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("SOAPAction", "\"$soapAction\"")
            connection.outputStream.use { it.write(request(envelope).toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}: ${connection.errorStream?.reader()?.readText()}")
            }
            val parser = XmlPullParserFactory.newInstance().also { it.isNamespaceAware = true }.newPullParser()
            connection.inputStream.use { input ->
                parser.setInput(input, "UTF-8")
                envelope.response = result(parser)
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun request(envelope: SoapSerializationEnvelope): String {
        val doc = envelope.bodyOut!!
        val childNs = if (envelope.dotNet) " xmlns=\"${escape(doc.namespace ?: "")}\"" else ""
        val body = StringBuilder("<n0:${doc.name} xmlns:n0=\"${escape(doc.namespace ?: "")}\">")
        // Each parameter is written as plain text with no xsi:type attribute. ksoap2 adds such a
        // type to every parameter unless the envelope's implicitTypes is set.
        doc.names().forEachIndexed { i, name ->
            body.append("<$name$childNs>").append(escape(doc.getProperty(i)?.toString() ?: "")).append("</$name>")
        }
        body.append("</n0:${doc.name}>")
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>$body</v:Body></v:Envelope>"
    }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Body, then the method's response element, then its first child: the result. */
    private fun result(parser: XmlPullParser): Any? {
        var depth = 0
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                // Only the response element's first child becomes the result. In ksoap2,
                // getResponse returns a Vector of all the children when there are several.
                XmlPullParser.START_TAG -> if (++depth == 4) return element(parser)
                XmlPullParser.END_TAG -> depth--
            }
        }
        return null
    }

    /** Text becomes a SoapPrimitive; an element with child elements, or an empty one, a SoapObject. */
    private fun element(parser: XmlPullParser): Any {
        // Attributes are never read, so they are lost. ksoap2 keeps an element's attributes on the
        // SoapObject or SoapPrimitive it builds.
        val namespace = parser.namespace
        val name = parser.name
        val text = StringBuilder()
        var children: SoapObject? = null
        while (parser.next() != XmlPullParser.END_TAG) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    val child = parser.name
                    children = (children ?: SoapObject(namespace, name)).addProperty(child, element(parser))
                }
                XmlPullParser.TEXT -> text.append(parser.text)
            }
        }
        return children ?: if (text.isEmpty()) SoapObject(namespace, name) else SoapPrimitive(namespace, name, text.toString())
    }
}
