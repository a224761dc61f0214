/*
 * A transparent overlay that shows a value tooltip beside a bar of a bar chart when the user taps
 * or drags across it. The chart first calls setTouchParameters to build one touch rectangle per
 * bar, then setValue to give each bar a value and a label height. Touches pass through a
 * GestureDetector to detectTouch, which finds the bar under the finger, stores the label text,
 * position and side, and redraws. onDraw then paints a rounded box, an arrow and the text, and a
 * delayed runnable fades the view out again.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View

import com.cyderel.spirefit.activities.SpireFitActivity
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import com.cyderel.spirefit.components.tracking.EventType

import kotlin.math.min

import org.jetbrains.anko.dip

class StatsBarChartTapView : View {

    /**
     * Each touch rectangle extends this far below the bar's base, and the same amount is
     * subtracted again when the label height is clamped.
     */
    private val bottomSpace = dip(35)

    private val labelBoxWidth = dip(60)
    private val labelBoxHeight = dip(28)
    private val labelBoxCornerRadius = dip(2).toFloat()

    private val labelTextSize = dip(13).toFloat()

    private val arrowWidth = dip(5)
    private val arrowHeight = dip(8)

    private val arrowPath = Path()

    /**
     * These three lists share one index per bar and are rebuilt by setTouchParameters. A value of
     * -1 marks a bar with no value, and detectTouch ignores such bars.
     */
    private val touchPointValues = mutableListOf<Int>()
    private val touchPointYValues = mutableListOf<Float>()
    private val touchRects = mutableListOf<RectF>()

    /**
     * Holds the bar width from the last setTouchParameters call, used when clamping the label
     * height.
     */
    private var currentPointWidth: Float = 0f

    /**
     * Label state written by detectTouch and read by onDraw; the -1 defaults mean no bar has been
     * hit yet.
     */
    private var currentLabelX = -1f
    private var currentLabelY = -1f
    private var currentLabelText = ""
    private var currentLabelGravity = Gravity.RIGHT
    private var currentLabelIndex = -1

    private val fillPaint = paint {
        style = Paint.Style.FILL
        color = Core.theme.barChartToolTip
    }

    private val arrowPaint = paint {
        style = Paint.Style.FILL_AND_STROKE
        color = fillPaint.color
        strokeJoin = Paint.Join.ROUND
        strokeWidth = dip(2).toFloat()
    }

    private val textPaint = paint {
        textSize = labelTextSize
        typeface = Typeface.DEFAULT_BOLD
        color = Core.theme.barChartToolTipText
        textAlign = Paint.Align.CENTER
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The view starts invisible and only becomes visible when a touch hits a bar that has a
        // value.
        alpha = 0f

        // Returns true only when the event lies inside a bar rectangle whose value is
        // non-negative. A null event is tested as the point (-1, -1).
        fun detectTouch(ev: MotionEvent?, isTap: Boolean): Boolean {
            val activity = context as? SpireFitActivity

            for (i in touchRects.indices) {
                val touchRect = touchRects[i]
                if (touchRect.contains(ev?.x ?: -1f, ev?.y ?: -1f)) {
                    // Only the first rectangle that contains the point is used; if its bar has no
                    // value, the loop breaks and the method returns false.
                    if (touchPointValues[i] >= 0) {
                        currentLabelIndex = i
                        // Formats the value with grouping separators for the default locale, e.g.
                        // 12345 becomes "12,345" in English locales.
                        currentLabelText = String.format("%,d", touchPointValues[i])
                        // The rectangle's bottom is bottomSpace + startY + pointWidth / 2 +
                        // paddingTop, so this expression reduces to startY. The label therefore
                        // never sits below the chart baseline.
                        currentLabelY = min(
                            touchPointYValues[i],
                            touchRect.bottom - bottomSpace - currentPointWidth / 2 - getTopOffset()
                        )

                        // Bars in the left half get their label on the right, the others on the left
                        if (i < touchRects.size / 2) {
                            // With 7 bars, 7 / 2 = 3, so bars 0 to 2 show the label on their right
                            // and bars 3 to 6 on their left, each 2.5 dp from the bar edge.
                            currentLabelGravity = Gravity.RIGHT
                            currentLabelX = touchRect.right + dip(2.5f)
                        } else {
                            currentLabelGravity = Gravity.LEFT
                            currentLabelX = touchRect.left - dip(2.5f)
                        }

                        invalidate()

                        // Cancels a running fade so it does not hide the label that was just set.
                        clearAnimation()
                        animate().cancel()

                        // A tap fades the label in over 150 ms and logs the tap. A scroll sets
                        // alpha at once, so the label keeps up while the finger moves across bars.
                        if (isTap) {
                            animate().alpha(1f).setDuration(150).start()

                            if (activity != null) {
                                activity.trackEvent(EventType.EVENT_TAP_USER_STATS_BAR_CHART)
                            }
                        } else {
                            alpha = 1f
                        }

                        // Hide the label again after a short delay
                        removeCallbacks(fadeRunnable)
                        // Because the earlier post was just removed, each new hit restarts the
                        // full 2000 ms countdown.
                        postDelayed(fadeRunnable, 2000)
                        return true
                    }
                    break
                }
            }

            return false
        }

        // Taps and scrolls are the only gestures that can show a label; all the other callbacks do
        // nothing or return false.
        val gestureDetector = GestureDetector(
            context,
            object : GestureDetector.OnGestureListener {
                override fun onShowPress(ev: MotionEvent?) {}

                override fun onSingleTapUp(ev: MotionEvent?): Boolean {
                    return detectTouch(ev, true)
                }

                override fun onDown(ev: MotionEvent?): Boolean = false

                override fun onFling(
                    ev1: MotionEvent?,
                    ev2: MotionEvent?,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    return false
                }

                override fun onScroll(
                    ev1: MotionEvent?,
                    ev2: MotionEvent?,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    // Uses the current move event, so the label follows the finger from bar to
                    // bar.
                    return detectTouch(ev2, false)
                }

                override fun onLongPress(ev: MotionEvent?) {}
            }
        )

        val tapTouchListener = object : OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // When no bar with a value is hit, the event falls back to View's own touch
                // handling.
                return gestureDetector.onTouchEvent(event) || super@StatsBarChartTapView.onTouchEvent(
                    event
                )
            }
        }

        setOnTouchListener(tapTouchListener)
    }

    /**
     * Every y coordinate in this view is shifted down by the top padding.
     */
    private fun getTopOffset() = paddingTop

    /**
     * Property initializers run before the secondary constructor's body, so this runnable exists
     * before detectTouch can post it. It fades the view out over 300 ms.
     */
    private val fadeRunnable = object : Runnable {
        override fun run() {
            animate().alpha(0f).setDuration(300).start()
        }
    }

    /**
     * The label is drawn even before any hit; alpha 0 keeps it hidden until then.
     */
    override fun onDraw(canvas: Canvas) {
        // LEFT puts the box to the left of currentLabelX, with the arrow pointing right toward the
        // bar. The other branch mirrors this.
        if (currentLabelGravity == Gravity.LEFT) {
            canvas.drawRoundRect(
                currentLabelX - labelBoxWidth,
                currentLabelY - labelBoxHeight / 2 + getTopOffset(),
                currentLabelX,
                currentLabelY + labelBoxHeight / 2 + getTopOffset(),
                labelBoxCornerRadius,
                labelBoxCornerRadius,
                fillPaint
            )

            arrowPath.reset()
            // The triangle's base lies on the box edge at currentLabelX, arrowHeight tall, and its
            // tip is arrowWidth toward the bar, at the label's y.
            arrowPath.moveTo(currentLabelX, currentLabelY + arrowHeight / 2 + getTopOffset())
            arrowPath.lineTo(
                currentLabelX + arrowWidth,
                currentLabelY + getTopOffset()
            )
            arrowPath.lineTo(currentLabelX, currentLabelY - arrowHeight / 2 + getTopOffset())
            arrowPath.close()

            canvas.drawPath(arrowPath, arrowPaint)

            // With centered text alignment, x is the box's middle. Lowering the baseline by a
            // third of the text size places the glyphs near the box's vertical center.
            canvas.drawText(
                currentLabelText,
                currentLabelX - labelBoxWidth / 2,
                currentLabelY + labelTextSize / 3 + getTopOffset(),
                textPaint
            )
        } else {
            canvas.drawRoundRect(
                currentLabelX,
                currentLabelY - labelBoxHeight / 2 + getTopOffset(),
                currentLabelX + labelBoxWidth,
                currentLabelY + labelBoxHeight / 2 + getTopOffset(),
                labelBoxCornerRadius,
                labelBoxCornerRadius,
                fillPaint
            )

            arrowPath.reset()
            arrowPath.moveTo(currentLabelX, currentLabelY + arrowHeight / 2 + getTopOffset())
            arrowPath.lineTo(
                currentLabelX - arrowWidth,
                currentLabelY + getTopOffset()
            )
            arrowPath.lineTo(currentLabelX, currentLabelY - arrowHeight / 2 + getTopOffset())
            arrowPath.close()

            canvas.drawPath(arrowPath, arrowPaint)

            canvas.drawText(
                currentLabelText,
                currentLabelX + labelBoxWidth / 2,
                currentLabelY + labelTextSize / 3 + getTopOffset(),
                textPaint
            )
        }
    }

    /**
     * Bar i spans from startX + i * (pointWidth + spacing), e.g. startX 10, width 20 and spacing 5
     * give bar 2 from 60 to 80. The rectangle runs from endY down past the baseline startY. All
     * values reset to -1, so this must run before setValue.
     */
    fun setTouchParameters(
        startX: Float,
        startY: Float,
        endY: Float,
        pointCount: Int,
        pointWidth: Float,
        spacing: Float
    ) {
        currentPointWidth = pointWidth

        touchPointValues.clear()
        touchPointYValues.clear()
        touchRects.clear()

        // When pointCount is 0, the range is empty and no bars are tappable.
        for (i in 0..pointCount - 1) {
            touchPointValues.add(-1)
            touchPointYValues.add(0f)

            val touchRect = RectF()
            touchRect.left = i * pointWidth + startX + i * spacing
            touchRect.right = touchRect.left + pointWidth
            touchRect.bottom = bottomSpace + startY + pointWidth / 2 + getTopOffset()
            touchRect.top = getTopOffset() + endY
            touchRects.add(touchRect)
        }
    }

    /**
     * Keeps the rectangles and y values, but makes every bar untappable until setValue is called
     * again.
     */
    fun clearValues() {
        for (i in 0..touchPointValues.size - 1) {
            touchPointValues[i] = -1
        }
    }

    /**
     * The index must be below the pointCount of the last setTouchParameters call. A negative value
     * leaves the bar without a label.
     */
    fun setValue(index: Int, value: Int, yValue: Float) {
        touchPointValues[index] = value
        touchPointYValues[index] = yValue
    }
}
