/*
 * Draws a row of circles, one per palette color, each filled and then outlined. By default it
 * shows the current theme palette; setPalette swaps in another palette and redraws. onMeasure
 * derives the spacing between circles from the measured width.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.paint

import kotlin.math.floor

import org.jetbrains.anko.dip

class ThemeColorView : View {

    /**
     * These colors are read once at construction, so later theme changes appear only through
     * setPalette.
     */
    private var displayColors = arrayOf(
        Core.theme.currentPalette.backgroundColorValue,
        Core.theme.currentPalette.widgetBackgroundColorValue,
        Core.theme.currentPalette.primaryColorValue,
        Core.theme.currentPalette.secondaryColorValue,
        Core.theme.currentPalette.proColorValue
    )

    var colorCircleRadius: Float = dip(9).toFloat()
    var strokeWidth: Float
        get() = strokePaint.strokeWidth
        set(value) { strokePaint.strokeWidth = value }
    var spacing = colorCircleRadius

    private val strokePaint = paint {
        style = Paint.Style.STROKE
        strokeWidth = dip(1).toFloat()
        color = Core.theme.infoScreenBodyText
    }

    private val fillPaint = paint {
        style = Paint.Style.FILL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Shows the given palette instead of the current one.
     */
    fun setPalette(palette: Theme.Palette) {
        displayColors = arrayOf(palette.backgroundColorValue, palette.widgetBackgroundColorValue,
            palette.primaryColorValue, palette.secondaryColorValue, palette.proColorValue)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Divides the width left after one circle and its stroke by the color count, rounded down.
        // For example, a width of 200 px, radius 27 and stroke 3 give (200 - 54 - 6) / 5 = 28.
        spacing = floor((measuredWidth - colorCircleRadius * 2 - strokeWidth * 2 - paddingLeft - paddingRight).toDouble() / displayColors.size).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        for (i in displayColors.indices) {
            val color = displayColors[i]
            fillPaint.color = color
            drawCircle(canvas, i, fillPaint)
            // The stroke is drawn after the fill, so the outline stays on top of the color.
            drawCircle(canvas, i, strokePaint)
        }
    }

    private fun drawCircle(canvas: Canvas?, index: Int, paint: Paint) {
        // The first center is inset by radius, stroke and padding so its outline fits, and each
        // circle is vertically centered.
        canvas?.drawCircle(
            colorCircleRadius + strokeWidth + paddingLeft + index * spacing,
            measuredHeight / 2f,
            colorCircleRadius,
            paint
        )
    }
}
