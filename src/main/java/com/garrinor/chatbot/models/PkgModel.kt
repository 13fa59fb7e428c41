/*
 * Fills package fields from named properties of a SOAP row through getSoapProperty. The
 * no-argument constructor leaves every field empty, and toString returns only the package name, so
 * list views display that name.
 */
package com.garrinor.chatbot.models

import com.garrinor.chatbot.utils.getSoapProperty

import org.ksoap2.serialization.SoapObject

class PkgModel {
    var pkgName = ""
    var category = ""
    var contract = ""
    var validity = ""
    var lookUp = ""

    constructor()

    constructor(td: SoapObject) : this() {
        pkgName = getSoapProperty(td,"PACKAGE_NAME")
        category = getSoapProperty(td,"CATEGORY")
        contract = getSoapProperty(td,"CONTRACT_NUMBER")
        validity = getSoapProperty(td,"LOOKUP_CODE")
        lookUp = getSoapProperty(td,"LOOKUP_VALUE")
    }

    override fun toString() = pkgName
}
