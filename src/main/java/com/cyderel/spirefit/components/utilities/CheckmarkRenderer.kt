/*
 * Draws an animated goal marker. With enough radius it is a filled circle with a stroked checkmark
 * inside; otherwise it is a small plain circle. Callers set circleRadius and each Checkmark's
 * position and progress, then call draw every frame. The progress runs through an overshoot curve
 * that scales the circle, the checkmark and its stroke together. The path and the paint alphas are
 * reset on every call.
 */
package com.cyderel.spirefit.components.utilities

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.animation.OvershootInterpolator
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.paint
import org.jetbrains.anko.dip

class CheckmarkRenderer(val context: Context?, roveTheme: Theme, var circleRadius: Float = 0f) {
	companion object {
		val ANIM_DURATION = 700
	}

	class Checkmark(x: Float, y: Float) {
		var x = x
		var y = y
		var animationProgress = 0f
		var isAnimatedIn = false
		var isRendered = true
	}

	/**
	 * Vertices are fractions of a square box centred on the marker, with side 2 × circleRadius ×
	 * checkmarkScale. For example, radius 20 and scale 1 give a 40-pixel box and a first vertex at
	 * (x−8, y+3.2).
	 */
	private val checkmarkPoint1Pct = Pair(0.3f, 0.58f)
	private val checkmarkPoint2Pct = Pair(0.47f, 0.75f)
	private val checkmarkPoint3Pct = Pair(0.72f, 0.31f)
	private val checkmarkWidthPct = 0.1f
	private val checkmarkPath = Path()
	private val interpolator = OvershootInterpolator(1.1f)
	private var renderedProgress = 1f
	
	var minDetailRadius = context?.dip(5)
	var circleExpand = 1f
	var checkmarkScale = 1f

	var goalCheckmarkPaint = paint {
		style = Paint.Style.STROKE
		strokeWidth = 0f
		strokeCap = Paint.Cap.ROUND
		strokeJoin = Paint.Join.ROUND
		color = roveTheme.barChartCheckmarkCheck
	}

	var goalCirclePaint = paint {
		style = Paint.Style.FILL
		color = roveTheme.barChartCheckmarkCircle
	}

	var miniGoalCirclePaint = paint {
		style = Paint.Style.FILL
		color = roveTheme.barChartMiniGoalCircle
	}

	var defaultCheckmark = Checkmark(0f, 0f)

	fun draw(canvas: Canvas, alpha: Int, checkmark: Checkmark = defaultCheckmark) {
		// The overshoot curve goes slightly past 1 near the end, so the marker briefly grows past
		// full size before settling.
		renderedProgress = interpolator.getInterpolation(checkmark.animationProgress)

		goalCheckmarkPaint.alpha = alpha
		goalCirclePaint.alpha = alpha
		miniGoalCirclePaint.alpha = alpha

		// With a null context the threshold falls back to 0, so every non-negative radius takes
		// the detailed branch.
		if (circleRadius >= (minDetailRadius ?: 0)) {
			canvas.drawCircle(checkmark.x, checkmark.y, circleRadius * circleExpand * renderedProgress, goalCirclePaint)

			val checkmarkX = checkmark.x - (circleRadius * checkmarkScale * renderedProgress)
			val checkmarkY = checkmark.y - (circleRadius * checkmarkScale * renderedProgress)
			val checkmarkSize = checkmarkScale * circleRadius * renderedProgress * 2f

			checkmarkPath.reset()

			checkmarkPath.moveTo(checkmarkX + checkmarkPoint1Pct.first * checkmarkSize, checkmarkY + checkmarkPoint1Pct.second * checkmarkSize)
			checkmarkPath.lineTo(checkmarkX + checkmarkPoint2Pct.first * checkmarkSize, checkmarkY + checkmarkPoint2Pct.second * checkmarkSize)
			checkmarkPath.lineTo(checkmarkX + checkmarkPoint3Pct.first * checkmarkSize, checkmarkY + checkmarkPoint3Pct.second * checkmarkSize)

			// Stroke width is 10% of the box side, so radius 20 at full progress and scale 1 gives
			// 4 pixels.
			goalCheckmarkPaint.strokeWidth = circleRadius * renderedProgress * 2 * checkmarkWidthPct * checkmarkScale

			canvas.drawPath(checkmarkPath, goalCheckmarkPaint)
		} else {
			canvas.drawCircle(checkmark.x, checkmark.y, circleRadius * renderedProgress, miniGoalCirclePaint)
		}
	}
}
