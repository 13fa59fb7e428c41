// Stand-in for ksoap2's SoapSerializationEnvelope: the request to send and, after the call, the reply.
package org.ksoap2.serialization

import org.ksoap2.SoapEnvelope

class SoapSerializationEnvelope(version: Int) : SoapEnvelope(version) {
    /** .NET style: the request's parameters are written in the request's namespace. */
    var dotNet = false
    var response: Any? = null
    internal var bodyOut: SoapObject? = null

    fun setOutputSoapObject(doc: SoapObject) {
        bodyOut = doc
    }
}
