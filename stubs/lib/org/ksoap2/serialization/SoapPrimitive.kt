// Stand-in for ksoap2's SoapPrimitive: an element that holds text.
package org.ksoap2.serialization

/**
 * Holds the value only as text, with no getValue, unlike ksoap2's SoapPrimitive, which takes any
 * object as its value and returns it from getValue.
 */
class SoapPrimitive(val namespace: String?, val name: String, private val value: String) {
    override fun toString() = value
}
