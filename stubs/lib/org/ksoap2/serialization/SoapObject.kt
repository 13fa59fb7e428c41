// Stand-in for ksoap2's SoapObject: a named element whose properties are its children in order.
package org.ksoap2.serialization

/**
 * Properties here are bare name-value pairs, unlike ksoap2's typed PropertyInfo entries.
 */
class SoapObject(val namespace: String?, val name: String) {
    private val properties = ArrayList<Pair<String, Any?>>()

    val propertyCount get() = properties.size

    fun addProperty(name: String, value: Any?): SoapObject {
        properties.add(name to value)
        return this
    }

    fun getProperty(index: Int) = properties[index].second

    fun getProperty(name: String): Any? =
        (properties.firstOrNull { it.first == name } ?: throw RuntimeException("illegal property: $name")).second

    internal fun names() = properties.map { it.first }
}
