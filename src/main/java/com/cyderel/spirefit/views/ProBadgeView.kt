/*
 * Draws a badge that fills and then outlines a six-sided polygon centred in the view, then draws
 * the rocket bitmap over it, tinted with the theme's label color. The polygon comes from a HexView
 * helper, which is given this view's Path, the centre point, a size equal to the measured height
 * minus the stroke width, and a side count of 6.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import com.cyderel.spirefit.components.toPx
import com.cyderel.spirefit.components.views.HexView
import com.cyderel.spirefit.components.views.SharedObjectCache
import org.jetbrains.anko.dip

class ProBadgeView(context: Context): View(context) {
  /**
   * Used here only for its polygon path helper.
   */
  private val hexView = HexView(context, null, Core.theme, SharedObjectCache())
  private val path = Path()

  val strokePaint = paint {
    style = Paint.Style.STROKE
    color = Core.theme.cardBackground
    strokeWidth = context.dip(1.5f).toFloat()
  }

  val fillPaint = paint {
    style = Paint.Style.FILL
    color = Core.theme.proBadgeIcon
  }

  var bitmapPaint = paint {
    alpha = 255
    // SRC_IN keeps the bitmap's alpha but replaces its colors with the label color.
    colorFilter = PorterDuffColorFilter(Core.theme.proBadgeLabel, PorterDuff.Mode.SRC_IN)
  }

  var bitmap: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.pro_rocket)
  var bitmapVerticalOffset: Int = context.dip(1)

  override fun onDraw(canvas: Canvas?) {
    // The fill is drawn first so the stroke on the next line sits on top of it.
    canvas?.drawPath(hexView.getRegularPolygonPath(this.path, this.measuredWidth.toFloat() / 2f, this.measuredHeight.toFloat() / 2f, this.measuredHeight.toFloat() - this.strokePaint.strokeWidth, 6), fillPaint)
    canvas?.drawPath(hexView.getRegularPolygonPath(this.path, this.measuredWidth.toFloat() / 2f, this.measuredHeight.toFloat() / 2f, this.measuredHeight.toFloat() - this.strokePaint.strokeWidth, 6), strokePaint)

    if (this.bitmap != null && canvas != null) {
      // With a width and height of 40 and a 20px bitmap, x is 40/2 - 10 - toPx(1), and y is 10
      // plus bitmapVerticalOffset, which is 1dp lower.
      canvas.drawBitmap(
        this.bitmap,
        this.measuredWidth.toFloat() / 2f - this.bitmap!!.width.toFloat() / 2f - toPx(1),
        this.measuredHeight.toFloat() / 2f - this.bitmap!!.height.toFloat() / 2f + this.bitmapVerticalOffset,
        this.bitmapPaint
      )
    }
  }
}
