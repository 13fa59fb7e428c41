/*
 * Lets the user choose the app language from a group of tags, or skips straight to MainActivity
 * when a language is already saved. The languages list and languageCode are parallel arrays: the
 * tag at index i stands for the code at the same index. lang holds the current choice. The
 * listeners update it, and the next button saves it, sets the locale from the checked tag and
 * opens MainActivity in a new task with earlier activities cleared.
 */
package com.garrinor.chatbot

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.garrinor.chatbot.ui.MyTagGroup
import com.garrinor.chatbot.utils.PreferenceUtils
import com.garrinor.chatbot.utils.setLocale
import kotlinx.android.synthetic.main.activity_language.*

class SelectLanguage : AppCompatActivity() {
    private val context = this@SelectLanguage
    private var lang = ""
    // Display names in order; each position matches languageCode, so "हिंदी" at index 2 goes with
    // "hi".
    private val languages =
        arrayListOf("English", "ગુજરાતી", "हिंदी", "मराठी", "বাংলা", "অসমীয়া", "తెలుగు", "தமிழ்")
    private val languageCode =
        arrayOf("en", "gu", "hi", "mr", "bn", "as", "te", "ta")
    private lateinit var utils: PreferenceUtils
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)

        utils = PreferenceUtils(context)
        // An empty string means no language has been saved yet.
        lang = utils.getPreference("language", "").toString()

        // A saved language skips the picker unless the "changeLanguage" extra asks for it
        if (lang.isNotEmpty() && !intent.hasExtra("changeLanguage")) {
            setLocale(context, lang)
            startActivity(Intent(context, MainActivity::class.java))
            finish()
        }

        tag_group.setTags(languages)
        tag_group.switchStyleModel(2)
        // Maps the saved code back to its tag index so the picker opens on it; "mr" checks tag 3
        // ("मराठी"). An unknown or empty code leaves no tag checked.
        if(lang == languageCode.get(0))  tag_group.setCheckedTags(0)
        else if(lang == languageCode.get(1))  tag_group.setCheckedTags(1)
        else if(lang == languageCode.get(2))  tag_group.setCheckedTags(2)
        else if(lang == languageCode.get(3))  tag_group.setCheckedTags(3)
        else if(lang == languageCode.get(4))  tag_group.setCheckedTags(4)
        else if(lang == languageCode.get(5))  tag_group.setCheckedTags(5)
        else if(lang == languageCode.get(6))  tag_group.setCheckedTags(6)
        else if(lang == languageCode.get(7))  tag_group.setCheckedTags(7)
        tag_group.gravity = MyTagGroup.TagGravity.MIDDLE
        tag_group.setOnTagClickListener(object : MyTagGroup.OnTagClickListener {
            override fun onTagClick(tag: String, index: Int) {
                lang = tag
            }
        })
        tag_group.setOnTagChangeListener(object : MyTagGroup.OnTagChangeListener {
            override fun onAppend(group: MyTagGroup, tag: String?) {}

            override fun onDelete(group: MyTagGroup, tag: String?) {}

            override fun onCheckedChanged(group: MyTagGroup, tag: String, isChecked: Boolean) {
                // The checked index is turned into its code, so index 6 sets lang to "te".
                lang = languageCode[tag_group.getCheckedTagIndex()]
            }
        })

        next.setOnClickListener {
            // With no saved language and no tag picked, lang is still empty and the user is asked
            // to choose one.
            if(lang.isEmpty()) {
                Toast.makeText(applicationContext, "Please choose any language.", Toast.LENGTH_SHORT).show()
            } else {
                utils.setPreference("language", lang)
                // The locale comes from the index of the checked tag, not from lang.
                setLocale(context, languageCode[tag_group.getCheckedTagIndex()])
                val mainIntent = Intent(context, MainActivity::class.java)
                // CLEAR_TOP together with NEW_TASK starts MainActivity with the activities above
                // it cleared.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(mainIntent)
                finish()
            }

        }
    }
}
