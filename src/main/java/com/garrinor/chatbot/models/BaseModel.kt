/*
 * Holds an id and name pair whose string form is the name alone.
 */
package com.garrinor.chatbot.models

class BaseModel {
    var id = ""
    var name = ""

    constructor()

    constructor(id: String, name: String) : this() {
        this.id = id
        this.name = name
    }

    override fun toString() = name
}
