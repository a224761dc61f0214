/*
 * Lays out a relative layout as a square. Its side is the width the parent offers, capped by an
 * optional maximum that is read once from XML attributes during construction. The height the
 * parent offers is ignored.
 */
package com.cyderel.spirefit.components.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.cyderel.spirefit.components.R

import org.jetbrains.anko._RelativeLayout

/**
 * A RelativeLayout that renders as a square, and honours the [R.styleable.SquareRelativeLayout_maximumWidth]
 * attribute to restrict the largest size to which it will grow.
 **/
class SquareRelativeLayout(context: Context, attrs: AttributeSet?) : _RelativeLayout(context) {
    private var maximumWidth = -1

    init {
        val attrArray = context.theme.obtainStyledAttributes(attrs, R.styleable.SquareRelativeLayout, 0, 0)
        try {
            // If the attribute is missing, the value is -1, and onMeasure treats that as no cap.
            maximumWidth = attrArray.getDimensionPixelSize(R.styleable.SquareRelativeLayout_maximumWidth, -1)
        }
        finally {
            attrArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)

        // The side is the offered width when there is no cap or when the width does not exceed the
        // cap. For example, width 500 with cap 300 gives 300, and width 200 gives 200.
        val maxPossibleSize =
                if (maximumWidth < 0 || measuredWidth - 1 < maximumWidth)
                    measuredWidth
                else
                    maximumWidth

        val newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxPossibleSize, View.MeasureSpec.EXACTLY)
        val newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxPossibleSize, View.MeasureSpec.EXACTLY)

        // The layout params are set to the same side, so the size is fixed on the params as well
        // as in this measure pass.
        this.layoutParams.height = maxPossibleSize
        this.layoutParams.width = maxPossibleSize

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }
}
