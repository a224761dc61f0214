package com.cyderel.spirefit.components.views

import android.content.Context
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet

import com.rengwuxian.materialedittext.MaterialEditText

/**
 * A MaterialEditText that keeps content highlight settings and reports selection changes to a listener
 **/

class SpireMaterialEditText(context: Context, attrs: AttributeSet?) : MaterialEditText(context, attrs) {

    var selectionChangedListener: OnSelectionChangedListener? = null
    var highlightDistFromEnd: Int = 0
    var highlightColorSpan: ForegroundColorSpan? = null
    /**
     * Stays -1 until setContentHighlight is called; nothing in this class reads these fields, so
     * callers apply the span themselves.
     */
    var contentHighlightColor: Int = -1

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)

        // Runs after the superclass has updated its selection state, so the listener sees the
        // final values.
        selectionChangedListener?.onSelectionChanged(selStart, selEnd)
    }

    /**
     * Stores the highlight distance and color, and creates the matching color span
     *
     * @param distanceFromEnd how recent to highlight, starting from the end of the EditText
     */
    fun setContentHighlight(distanceFromEnd: Int, color: Int) {
        highlightDistFromEnd = distanceFromEnd
        contentHighlightColor = color
        // A new span object is created on each call, replacing the one held before.
        highlightColorSpan = ForegroundColorSpan(color)
    }

    interface OnSelectionChangedListener {
        fun onSelectionChanged(selStart: Int, selEnd: Int)
    }
}
