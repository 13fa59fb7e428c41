// Stand-in for the ksoap2 library, which no registry reached here serves: only the members the app calls.
package org.ksoap2

/**
 * Unlike ksoap2's SoapEnvelope, it keeps only the version and has no body or header fields.
 */
open class SoapEnvelope(val version: Int) {
    companion object {
        const val VER11 = 110
    }
}
