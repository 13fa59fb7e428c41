/*
 * Turns a list of strings into rounded TextView chips and flows them into wrapping rows. setTags
 * rebuilds all the children, and taps reach onTap, which tells the click listener and, in style
 * model 2 only, moves the check and tells the change listener. Chip colours come from
 * checkedIndex, so every change to it must repaint both the old chip and the new one. onMeasure
 * and onLayout share rows(), so layout uses the child widths measured just before it.
 */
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

    /**
     * requestLayout runs a new layout pass so each row moves to the new alignment.
     */
    var gravity = TagGravity.LEFT
        set(value) {
            field = value
            requestLayout()
        }
    /**
     * Only the value 2 changes what a tap does.
     */
    private var styleModel = 0
    /**
     * -1 means no chip is checked.
     */
    private var checkedIndex = -1
    private var clickListener: OnTagClickListener? = null
    private var changeListener: OnTagChangeListener? = null
    /**
     * 6dp in pixels, used for the gap between chips and between rows, for the vertical padding
     * (doubled at the sides) and as half the corner radius.
     */
    private val spacing = dpToPx(6)

    fun setTags(tags: List<String>?) {
        removeAllViews()
        // Cleared first so that paint draws every new chip as unchecked.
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
        // paint returns early for -1 or for an index with no child, because getChildAt gives null
        // there, so the first check needs no special case.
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
            // isChecked is always true: tapping the chip that is already checked keeps it checked
            // and reports the change again.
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

    /** Splits the tags into rows no wider than [maxWidth]. */
    private fun rows(maxWidth: Int): List<IntRange> {
        val rows = ArrayList<IntRange>()
        var start = 0
        var width = 0
        for (i in 0 until childCount) {
            val w = getChildAt(i).measuredWidth
            // A row closes only when it already holds a chip, so a chip wider than maxWidth gets a
            // row to itself. Example: widths 50, 40 and 30 with spacing 6 and maxWidth 100: 96
            // fits but 132 does not, giving rows 0..1 and 2..2.
            if (i > start && width + spacing + w > maxWidth) {
                rows.add(start until i)
                start = i
            }
            width = if (i == start) w else width + spacing + w
        }
        if (childCount > 0) rows.add(start until childCount)
        return rows
    }

    private fun rowWidth(row: IntRange) = row.sumOf { getChildAt(it).measuredWidth } + spacing * (row.count() - 1)

    /**
     * rows() never yields an empty range, which maxOf would reject.
     */
    private fun rowHeight(row: IntRange) = row.maxOf { getChildAt(it).measuredHeight }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // An UNSPECIFIED width means no wrapping, so all the chips sit in one row.
        val bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        val rows = rows(if (bounded) MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight else Int.MAX_VALUE)
        // Rows are separated by one spacing each, and no tags give a height of 0.
        val height = rows.sumOf { rowHeight(it) } + spacing * maxOf(rows.size - 1, 0)
        setMeasuredDimension(
            resolveSize((rows.maxOfOrNull { rowWidth(it) } ?: 0) + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var y = paddingTop
        for (row in rows(maxWidth)) {
            // Example: with maxWidth 200, a row 140 wide starts 30 px in under MIDDLE.
            var x = paddingLeft + if (gravity == TagGravity.MIDDLE) (maxWidth - rowWidth(row)) / 2 else 0
            for (i in row) {
                val child = getChildAt(i)
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
                x += child.measuredWidth + spacing
            }
            y += rowHeight(row) + spacing
        }
    }
}
