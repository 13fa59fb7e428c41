package com.garrinor.chatbot.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garrinor.chatbot.R
import com.garrinor.chatbot.utils.dpToPx

/**
 * Shows one tappable tag per string, laid out in rows that wrap. In style model 2 one tag at a
 * time is checked; in model 0 tags are only tapped.
 */
class MyTagGroup(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    enum class TagGravity { LEFT, MIDDLE }

    interface OnTagClickListener {
        fun onTagClick(tag: String, index: Int)
    }

    interface OnTagChangeListener {
        fun onAppend(group: MyTagGroup, tag: String?)
        fun onDelete(group: MyTagGroup, tag: String?)
        fun onCheckedChanged(group: MyTagGroup, tag: String, isChecked: Boolean)
    }

    var gravity = TagGravity.LEFT
        set(value) {
            field = value
            requestLayout()
        }
    private var styleModel = 0
    private var checkedIndex = -1
    private var clickListener: OnTagClickListener? = null
    private var changeListener: OnTagChangeListener? = null
    private val spacing = dpToPx(6)

    fun setTags(tags: List<String>?) {
        removeAllViews()
        checkedIndex = -1
        tags?.forEachIndexed { index, tag ->
            val view = TextView(context)
            view.text = tag
            view.setPadding(spacing * 2, spacing, spacing * 2, spacing)
            view.setOnClickListener { onTap(index) }
            addView(view)
            paint(index)
        }
    }

    fun switchStyleModel(model: Int) {
        styleModel = model
    }

    fun setCheckedTags(index: Int) {
        val old = checkedIndex
        checkedIndex = index
        paint(old)
        paint(index)
    }

    fun getCheckedTagIndex() = checkedIndex

    fun setOnTagClickListener(listener: OnTagClickListener) {
        clickListener = listener
    }

    fun setOnTagChangeListener(listener: OnTagChangeListener) {
        changeListener = listener
    }

    private fun onTap(index: Int) {
        val tag = (getChildAt(index) as TextView).text.toString()
        clickListener?.onTagClick(tag, index)
        if (styleModel == 2) {
            setCheckedTags(index)
            changeListener?.onCheckedChanged(this, tag, true)
        }
    }

    private fun paint(index: Int) {
        val view = getChildAt(index) as? TextView ?: return
        val checked = index == checkedIndex
        val background = GradientDrawable()
        background.cornerRadius = spacing * 2f
        background.setColor(ContextCompat.getColor(context, if (checked) R.color.tag_checked else R.color.tag))
        view.background = background
        view.setTextColor(ContextCompat.getColor(context, if (checked) R.color.tag_checked_text else R.color.tag_text))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        var x = 0
        var y = 0
        var rowHeight = 0
        var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            if (bounded && x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            x += child.measuredWidth + spacing
            width = maxOf(width, x - spacing)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var start = 0
        var y = paddingTop
        while (start < childCount) {
            // gather one row, then place it
            var end = start
            var rowWidth = 0
            var rowHeight = 0
            while (end < childCount) {
                val w = getChildAt(end).measuredWidth
                if (end > start && rowWidth + spacing + w > maxWidth) break
                rowWidth += (if (end > start) spacing else 0) + w
                rowHeight = maxOf(rowHeight, getChildAt(end).measuredHeight)
                end++
            }
            var x = paddingLeft + if (gravity == TagGravity.MIDDLE) (maxWidth - rowWidth) / 2 else 0
            for (i in start until end) {
                val child = getChildAt(i)
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
                x += child.measuredWidth + spacing
            }
            y += rowHeight + spacing
            start = end
        }
    }
}
