/*
 * Paints a linear gradient over the whole view and can also composite it onto a decoded drawable
 * bitmap, so that only the image's opaque pixels get tinted. onMeasure rebuilds the gradient
 * shader when the size changes and creates an offscreen backing bitmap. onDraw clears that backing
 * bitmap, draws the image into it, paints the gradient over it with SRC_ATOP, and then copies the
 * result to the screen. setGradientVerticalOffset shifts the shader and raises its saturation, and
 * animateToOrigin animates that offset back to zero while it blocks other offset calls.
 */
package com.cyderel.spirefit.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint

import org.jetbrains.anko.dip

class GradientView(context: Context) : View(context) {
  var startColor = Core.theme.backgroundGradientStart
  var endColor = Core.theme.backgroundGradientEnd
  var gradientDirection: GradientDirection = GradientDirection.VERTICAL

  var bitmapResourceId: Int? = null
    set(value) {
      field = value
      bitmap = BitmapFactory.decodeResource(context.resources, value ?: -1)
      // SRC_ATOP makes the gradient draw only where the backing canvas already holds bitmap
      // pixels, and transparent areas stay clear.
      gradientPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
      gradientPaint.isFilterBitmap = true

      // The new bitmap may have a different size, so the fit matrix is computed again.
      configureScaleMatrix()
      if (backingBitmap == null && measuredWidth > 0 && measuredHeight > 0) {
        generateCanvasBitmap()
      }
    }

  private val bitmapPaint = paint { isFilterBitmap = true }
  private val gradientPaint = paint { style = Paint.Style.FILL }

  private var bitmap: Bitmap? = null
  private val scaleMatrix = Matrix()
  private val fromRect = RectF()
  private val toRect = RectF()

  fun getPresetBackingBitmap() = backingBitmap
  /**
   * Sets a flag that stops generateCanvasBitmap from replacing this bitmap, so the caller decides
   * its size.
   */
  fun setPresetBackingBitmap(bitmap: Bitmap?) {
    usingPresetBackingBitmap = true
    backingBitmap = bitmap
    backingCanvas = Canvas(backingBitmap)
  }

  var offset = 0f
    private set

  var isAnimating: Boolean = false
    private set

  /**
   * setShaderManually sets this, and from then on onMeasure never rebuilds the shader.
   */
  private var isPaintSetManually = false

  private val transMatrix = Matrix()
  private val colorMatrix = ColorMatrix()
  private var colorMatrixFilter = ColorMatrixColorFilter(colorMatrix)

  private var usingPresetBackingBitmap = false
  var backingBitmap: Bitmap? = null
  var backingCanvas: Canvas? = null

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val oldWidth = measuredWidth
    val oldHeight = measuredHeight
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    // The old size is read before super.onMeasure, so the shader is rebuilt only when the measured
    // size actually changes.
    if (!isPaintSetManually && (oldWidth != measuredWidth || oldHeight != measuredHeight)) {
      if (gradientDirection == GradientDirection.VERTICAL) {
        gradientPaint.shader = LinearGradient(
            0f, 0f,
            0f, measuredHeight.toFloat(),
            startColor, endColor,
            Shader.TileMode.CLAMP)
      } else if (gradientDirection == GradientDirection.DIAGONAL) {
        // DIAGONAL runs from the top-right corner to the bottom-left corner.
        gradientPaint.shader = LinearGradient(
            measuredWidth.toFloat(), 0f,
            0f, measuredHeight.toFloat(),
            startColor, endColor,
            Shader.TileMode.CLAMP)
      } else {
        // HORIZONTAL runs from the right edge, which gets startColor, to the left edge.
        gradientPaint.shader = LinearGradient(
            measuredWidth.toFloat(), 0f,
            0f, 0f,
            startColor, endColor,
            Shader.TileMode.CLAMP)
      }
      if (bitmapResourceId != null) {
        generateCanvasBitmap()
      }
    }
    bitmap?.let {
      configureScaleMatrix()
    }
  }

  override fun onDraw(canvas: Canvas?) {
    if (bitmapResourceId != null && bitmap != null && (bitmap?.width ?: 0) > 0) {
      backingBitmap?.eraseColor(Color.TRANSPARENT)
      // An image larger than the view in either dimension is fitted through scaleMatrix. A smaller
      // one is centred at natural size: a 100x80 image in a 300x200 view is drawn at (100, 60).
      if ((bitmap?.width ?: 0) > measuredWidth || (bitmap?.height ?: 0) > measuredHeight) {
        backingCanvas?.drawBitmap(bitmap, scaleMatrix, bitmapPaint)
      } else {
        backingCanvas?.run {
          drawBitmap(bitmap,
                     ((measuredWidth - (bitmap?.width ?: 0)) / 2f),
                     ((measuredHeight - (bitmap?.height ?: 0)) / 2f),
                     null);
        }
      }
      // The gradient lands only on the image pixels drawn just above.
      backingCanvas?.drawPaint(gradientPaint)
      canvas?.drawBitmap(backingBitmap, 0f, 0f, null)
    } else {
      canvas?.drawPaint(gradientPaint)
    }
  }

  fun setGradientVerticalOffset(offset: Float, isAnimator: Boolean = false) {
    // Calls from outside are ignored while the animation runs, and the animator passes isAnimator
    // = true to get through.
    if (isAnimator || !isAnimating) {
      this.offset = offset
      transMatrix.reset()
      transMatrix.setTranslate(0f, offset)

      // Saturation grows linearly with distance: an offset of 0 gives 1.0, and an offset of 100dp,
      // up or down, gives 1.2.
      var saturation = 1f + 0.2f * Math.abs(offset)/context.dip(100).toFloat()
      colorMatrix.setSaturation(saturation)
      colorMatrixFilter = ColorMatrixColorFilter(colorMatrix)

      // Moving the shader's local matrix shifts the gradient by offset pixels without building a
      // new shader.
      gradientPaint.shader?.let { gradientPaint.shader.setLocalMatrix(transMatrix) }
      gradientPaint.colorFilter = colorMatrixFilter

      invalidate()
    }
  }

  fun animateToOrigin() {
    if (!isAnimating) {
      isAnimating = true
      // Runs from the current offset to 0 over 1000 ms and applies each frame's value through
      // setGradientVerticalOffset.
      val animator = ValueAnimator.ofFloat(offset, 0f)
      animator.duration = 1000
      animator.addUpdateListener {
        setGradientVerticalOffset(animator.animatedValue as Float, isAnimator = true)
        if (animator.animatedValue == 0f) isAnimating = false
      }
      animator.start()
    }
  }

  fun setShaderManually(gradientHeight: Float) {
    isPaintSetManually = true
    // The gradient runs vertically over 0..gradientHeight whatever gradientDirection is, and CLAMP
    // holds endColor beyond that height.
    gradientPaint.shader = LinearGradient(
        0f, 0f,
        0f, gradientHeight,
        startColor, endColor,
        Shader.TileMode.CLAMP)
  }

  private fun configureScaleMatrix() {
    // CENTER keeps the aspect ratio: a 600x400 image in a 300x300 view scales by 0.5 to 300x200
    // and is moved down 50px.
    if ((bitmap?.width ?: 0) > measuredWidth || (bitmap?.height ?: 0) > measuredHeight) {
      fromRect.set(0f, 0f, (bitmap?.width ?: 0).toFloat(), (bitmap?.height ?: 0).toFloat())
      toRect.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
      scaleMatrix.setRectToRect(fromRect, toRect, Matrix.ScaleToFit.CENTER)
    }
  }

  private fun generateCanvasBitmap() {
    if (!usingPresetBackingBitmap) {
      // ARGB_8888 keeps an alpha channel, which the SRC_ATOP compositing needs.
      backingBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
      backingCanvas = Canvas(backingBitmap)
    }
  }

  enum class GradientDirection {
    VERTICAL, HORIZONTAL, DIAGONAL
  }
}
