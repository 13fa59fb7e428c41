/*
 * Describes one chat bubble for the adapter: who sent it, its styled text, optional tag choices,
 * an optional spinner adapter and a loading flag. String constructors pass the text through
 * applyHTML before wrapping it, while SpannableStringBuilder constructors keep the given builder
 * as is.
 */
package com.garrinor.chatbot.models

import android.text.SpannableStringBuilder
import android.widget.ArrayAdapter

import com.garrinor.chatbot.utils.applyHTML

class ChatModel {

    var txt: SpannableStringBuilder?=null
    var isSend = false
    var tags:Array<String>?=null
    var spinnerAdapter: ArrayAdapter<*>?=null
    var loading = false

    constructor(txt: String, isSend: Boolean,tags: Array<String>?) {
        this.txt = SpannableStringBuilder(txt.applyHTML())
        this.isSend = isSend
        this.tags=tags
        this.loading = false
    }

    constructor(txt: SpannableStringBuilder, isSend: Boolean,tags: Array<String>?) {
        this.txt = txt
        this.isSend = isSend
        this.tags=tags
        this.loading = false
    }

    constructor(txt: String, isSend: Boolean,spinnerAdapter: ArrayAdapter<*>,tags: Array<String>?) {
        this.txt = SpannableStringBuilder(txt.applyHTML())
        this.isSend = isSend
        this.tags=tags
        this.spinnerAdapter=spinnerAdapter
        this.loading = false
    }

    constructor(txt: SpannableStringBuilder, isSend: Boolean,spinnerAdapter: ArrayAdapter<*>, tags: Array<String>?) {
        this.txt = txt
        this.isSend = isSend
        this.tags=tags
        this.spinnerAdapter=spinnerAdapter
        this.loading = false
    }

    /**
     * Leaves tags and spinnerAdapter null, so the adapter hides both the tag group and the spinner
     * for this message.
     */
    constructor(txt: String, isSend: Boolean) {
        this.txt = SpannableStringBuilder(txt.applyHTML())
        this.isSend = isSend
    }

    /**
     * Leaves txt null and isSend false, so the adapter shows this placeholder as a received bubble
     * with only its loading indicator as content.
     */
    constructor(isLoading: Boolean) {
        this.loading = isLoading
    }
}
