/*
 * Draws a placeholder card: a rounded border and, unless isMini is set, a shaded band along the
 * bottom edge. The full card also gets centred placeholder bars for a score and a label, plus a
 * shoe bitmap tinted with the border colour. All sizes are dp values converted once to pixels.
 * Placement depends only on the measured size at draw time.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.view.View
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import org.jetbrains.anko.dip

class EmptyCardView constructor(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var shoeBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.competition_large_shoe)
    /**
     * When true, only the rounded border is drawn.
     */
    var isMini: Boolean = false

    private val inset = context.dip(0.5f).toFloat()
    private val cornerRadius = context.dip(3f).toFloat()
    private val shadedHeight = context.dip(56).toFloat()
    private val shoeDistFromTop = context.dip(26).toFloat()
    private val scorePlaceholderHeight = context.dip(18).toFloat()
    private val scorePlaceholderWidth = context.dip(91).toFloat()
    private val labelPlaceholderHeight = context.dip(8).toFloat()
    private val labelPlaceholderWidth = context.dip(61).toFloat()
    private val scoreTop = context.dip(142).toFloat()
    private val labelTop = context.dip(125).toFloat()

    private val borderPaint = paint {
        style = Paint.Style.STROKE
        strokeWidth = context.dip(0.9f).toFloat()
        color = Core.theme.compCardEmptyCardBorder
    }

    private val shadedAreaPaint = paint {
        style = Paint.Style.FILL
        color = Core.theme.compCardEmptyCardShade
    }

    private val iconPaint = paint {
        // SRC_IN keeps the bitmap's alpha but replaces its colours with the border colour.
        colorFilter = PorterDuffColorFilter(Core.theme.compCardEmptyCardBorder, PorterDuff.Mode.SRC_IN)
    }

    private val placeholderPaint = paint {
        style = Paint.Style.FILL
        // A colour 20% of the way from the gradient start to the gradient end.
        color = ColorUtils.blendARGB(Core.theme.backgroundGradientStart, Core.theme.backgroundGradientEnd, 0.2f)
    }

    override fun onDraw(canvas: Canvas) {

        if (!isMini) {
            // The band's top sits shadedHeight above the bottom edge, shifted down by the inset.
            canvas.drawRoundRect(inset, measuredHeight + inset - shadedHeight, measuredWidth - inset, measuredHeight - inset, cornerRadius, cornerRadius, shadedAreaPaint)
            // Covers the band's top rounded corners with a plain strip cornerRadius tall, so only
            // the bottom corners look rounded and match the border.
            canvas.drawRect(inset, measuredHeight + inset - shadedHeight, measuredWidth - inset, measuredHeight + inset - shadedHeight + cornerRadius, shadedAreaPaint)
        }

        canvas.drawRoundRect(inset, inset, measuredWidth - inset, measuredHeight - inset, cornerRadius, cornerRadius, borderPaint)

        if (!isMini) {
            // Centres the bar horizontally, for example a 400 px view with a 182 px bar starts it
            // at 109 px.
            val scoreStart = (measuredWidth - scorePlaceholderWidth) / 2
            canvas.drawRect(scoreStart, scoreTop, scoreStart + scorePlaceholderWidth, scoreTop + scorePlaceholderHeight, placeholderPaint)

            val labelStart = (measuredWidth - labelPlaceholderWidth) / 2
            canvas.drawRect(labelStart, labelTop, labelStart + labelPlaceholderWidth, labelTop + labelPlaceholderHeight, placeholderPaint)

            // Centres the bitmap horizontally, while its top stays fixed at shoeDistFromTop.
            val shoeStart = measuredWidth.toFloat() / 2 - shoeBitmap.width / 2
            canvas.drawBitmap(shoeBitmap, shoeStart, shoeDistFromTop, iconPaint)
        }
    }
}
