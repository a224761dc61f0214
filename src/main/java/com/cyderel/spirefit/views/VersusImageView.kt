/*
 * An ImageView that shows a tinted versus drawable, paints a filled circle over its center, and
 * turns toward the leading side of a competition. The color setters keep the paint and the
 * drawable tint in step with their fields. Rotation is either set at once or animated over 300 ms
 * with a shared decelerating interpolator.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Competition
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import com.cyderel.spirefit.components.utilities.DrawableGenerator

import org.jetbrains.anko.dip

class VersusImageView(context: Context) : ImageView(context) {

    private val interpolator = DecelerateInterpolator()

    private val centerCirclePaint = paint {
        style = Paint.Style.FILL
        color = Core.theme.compCardVsIconBackground
    }

    var centerCircleRadius = context.dip(16).toFloat()
    var centerCircleColor = Core.theme.compCardVsIconBackground
        set(value) {
            field = value
            centerCirclePaint.color = value
        }

    var outerCircleColor = Core.theme.compCardVsIconBorder
        set(value) {
            field = value
            // Changing the border color replaces the whole drawable with a freshly tinted copy
            // rather than retinting the current one.
            setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.competition_vs, value))
        }

    init {
        setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.competition_vs, Core.theme.compCardVsIconBorder))
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Drawn after super so the circle sits on top of the drawable, centered in the measured
        // bounds.
        canvas?.drawCircle(measuredWidth / 2f, measuredHeight / 2f, centerCircleRadius, centerCirclePaint)
    }

    // Points the arrow towards the current leader, or straight up on a tie
    fun renderArrowRotation(updatedState: Competition.CompState, animate: Boolean = false) {
        // Every stage other than WINNING_LEFT and WINNING_TIE falls to 90 degrees.
        val updatedAngle = when (updatedState.winner) {
            Competition.LifeStage.WINNING_LEFT -> -90f
            Competition.LifeStage.WINNING_TIE -> 0f
            else -> 90f
        }

        if (animate.not()) {
            rotation = updatedAngle
            invalidate()
        } else {
            animate().apply {
                duration = 300
                // Qualified so the animator gets this view's interpolator instead of reading its
                // own property.
                interpolator = this@VersusImageView.interpolator
                rotation(updatedAngle)
            }.start()
        }
    }
}
