package com.cyderel.spirefit.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

/**
 * An image view that constrains its layout to width, so the height matches the width
 *
 * @param context Context
 * @param attrs AttributeSet?
 */
class SquareImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = View.MeasureSpec.getSize(widthMeasureSpec)

        // Both specs use the width's size with EXACTLY, forcing a square regardless of the
        // parent's height constraint.
        val wrapMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        val screenMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

        // Layout params are also overwritten so later layout passes see the square size; this
        // assumes layoutParams is already set when measuring.
        layoutParams.height = size
        layoutParams.width = size

        super.onMeasure(wrapMeasureSpec, screenMeasureSpec)
    }
}
