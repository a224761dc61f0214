/*
 * Draws a circle centred in the view, with radius set by the view's height: a theme-coloured fill
 * first and a border stroke over it. Both shapes use the same radius, which is reduced by a small
 * inset.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import org.jetbrains.anko.dip

class EmptyCardCircle constructor(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Half a dp keeps the 0.9 dp border stroke, which reaches about 0.45 dp outside the radius,
     * inside the view bounds.
     */
    private val inset = context.dip(0.5f).toFloat()
    private val borderPaint = paint {
        style = Paint.Style.STROKE
        strokeWidth = context.dip(0.9f).toFloat()
        color = Core.theme.compCardEmptyCardBorder
    }

    private val shadedAreaPaint = paint {
        style = Paint.Style.FILL
        color = Core.theme.backgroundGradientStart
    }

    override fun onDraw(canvas: Canvas) {
        // The fill is drawn before the border so the stroke stays visible on top, for example with
        // radius 20 minus the inset for a 40 px tall view.
        canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, measuredHeight / 2f - inset, shadedAreaPaint)
        canvas.drawCircle(measuredWidth / 2f, measuredHeight / 2f, measuredHeight / 2f - inset, borderPaint)
    }
}
