/*
 * Draws one checkmark inside a circle by handing the drawing to a renderer, centred and sized from
 * the view's measured width and height. show either animates the renderer's progress from 0 to 1
 * over 400 ms with one reused animator, or sets it straight to 1. hide cancels that animator and
 * resets progress to 0. Each progress change calls invalidate so onDraw repaints.
 */
package com.cyderel.spirefit.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.utilities.CheckmarkRenderer

class CheckmarkView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val renderer = CheckmarkRenderer(context, Core.theme, 0f)
    private val animator = ValueAnimator.ofFloat(0f, 1f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Read before super.onMeasure so a change in width can be detected afterwards.
        val oldWidth = measuredWidth

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // First layout or view size change
        if (oldWidth != measuredWidth || renderer.defaultCheckmark.x == 0f) {
            renderer.defaultCheckmark.x = measuredWidth / 2f
            renderer.defaultCheckmark.y = measuredHeight / 2f
            // Radius comes from width alone, so in a non-square view the circle follows the width.
            renderer.circleRadius = measuredWidth / 2f
        }
    }

    override fun onDraw(canvas: Canvas) {
        renderer.draw(canvas, 255, renderer.defaultCheckmark)
    }

    fun getCheckmarkScale(): Float = renderer.checkmarkScale

    /**
     * No invalidate here, so a new scale shows only on the next redraw.
     */
    fun setCheckmarkScale(scale: Float) {
        renderer.checkmarkScale = scale
    }

    fun setColors(circleColor: Int, checkmarkColor: Int) {
        renderer.goalCirclePaint.color = circleColor
        renderer.goalCheckmarkPaint.color = checkmarkColor
    }

    fun hide() {
        animator.cancel()
        renderer.defaultCheckmark.animationProgress = 0f
        invalidate()
    }

    fun show(animate: Boolean = true) {
        if (animate) {
            animator.cancel()
            animator.duration = 400L
            // Clearing old listeners keeps repeated show calls from stacking listeners on the
            // shared animator.
            animator.removeAllUpdateListeners()
            animator.addUpdateListener { animation ->
                renderer.defaultCheckmark.animationProgress = animation.animatedValue as Float
                invalidate()
            }
            animator.start()
        } else {
            renderer.defaultCheckmark.animationProgress = 1f
            invalidate()
        }
    }
}
