package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.widget.ImageView

import com.cyderel.spirefit.components.Core

import org.jetbrains.anko.dip

/**
 * An ImageView that draws shadedPaint over its picture (transparent unless a caller sets a colour)
 * and, when showShadedTop is set, a shaded band across the top of the card, behind the
 * "SELECTED" label.
 */
class CardImageView(context: Context) : ImageView(context) {

    val shadedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.TRANSPARENT }
    private val topPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Core.theme.goalCardTopShade }
    private var showShadedTop = false
    private val imageRect = RectF()

    fun setShowShadedTop(show: Boolean) {
        showShadedTop = show
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = drawable ?: return
        imageRect.set(d.bounds)
        imageMatrix.mapRect(imageRect)
        imageRect.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        imageRect.intersect(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRect(imageRect, shadedPaint)
        if (showShadedTop) {
            imageRect.bottom = Math.min(imageRect.bottom, imageRect.top + dip(26))
            canvas.drawRect(imageRect, topPaint)
        }
    }
}
