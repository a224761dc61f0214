/*
 * Draws one vertical bar per Aggregate, sized against the step goal and the largest value, with
 * optional goal bars, labels, sun/moon icons and checkmark positions that are handed to a
 * companion view. setAggregates sorts and stores the data, then calculateDrawRatios works out the
 * pixels-per-step ratio and the tap-view targets; onMeasure redoes the size-dependent values
 * whenever the size changes. showData steps renderPercentage toward 1 on the main thread. Each
 * onDraw moves every bar from its last stored height toward its target and stores the final
 * heights once the animation nearly ends, so the next data set animates from there. All geometry
 * getters read measuredWidth/measuredHeight, so their results are only meaningful after measuring.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Aggregate
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import org.jetbrains.anko.dip
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class StatsBarChart(context: Context) : View(context) {
    private var aggregates: MutableList<Aggregate> = mutableListOf()
    /**
     * Pixel heights each bar reached at the end of the last completed animation, indexed like
     * aggregates; an empty list makes every bar grow from zero.
     */
    private var aggregateHeights: MutableList<Float> = mutableListOf()
    private var goalBarHeights: MutableList<Float> = mutableListOf()
    private var xPos: Float = 0f

    private val CHART_ANIMATION_DURATION = 450
    private var endY: Float = 0f
    private var startY: Float = 0f
    /**
     * Animation progress, normally 0 to 1; at 1 the bars are drawn at their full target height.
     */
    private var renderPercentage = 1f

    private var availableWidth = 0f
    private var availableHeight = 0f
    private var bottomSpace = context.dip(26).toFloat()
    var maxChartWidth = 0f
    var barMinHorizontalInset = 0f
    var fixedBarWidth = 0f

    /**
     * One [x, y] pair per aggregate, where (-1, -1) means no checkmark; calculateDrawRatios sizes
     * it to match aggregates, which onDraw relies on when it writes by index.
     */
    private var checkmarkCoords: MutableList<MutableList<Float>> = mutableListOf()

    private var barScaleFactor = 1f
    private var barWidthPct = 0f
    private var barSpacingWidthPct = 0f
    private val circleWidthPctOfBar = .78f
    /**
     * Pixels per step, set by calculateDrawRatios and shared by bar and goal-bar heights.
     */
    private var heightToStepsRatio = 0f
    private var barHorizontalInset = 0f
    private var stepsRendered = 0
    private var barStepGoal = 0
    private var barHeight = 0f
    private var aggregateCurrentHeight = 0f
    private var currentGoalHeight = 0f
    private var goalBarEndY = 0f
    private var goalBarHeight = 0f
    private var goalBarCurrentHeight = 0f
    private var stepGoal = 0
    private var goalHeight = 0f
    private var barWidth = 0f
    private var barStrokeRadius = 0f
    private var circleRadius = 0f
    private var currentType: String? = null

    /**
     * Example: measured width 400, inset 20 and maxChartWidth 300 give min(300, 360) = 300.
     */
    private fun getAvailableWidth() = when {
        maxChartWidth > 0 -> min(maxChartWidth, measuredWidth - barMinHorizontalInset * 2)
        else -> measuredWidth - barMinHorizontalInset * 2
    }

    private fun getAvailableHeight() = measuredHeight - bottomSpace
    private fun getCircleRadius() = getAvailableWidth() * getBarWidthPct() * circleWidthPctOfBar / 2
    /**
     * Centers the chart area horizontally; with width 400 and available 300 the left inset is 50.
     */
    private fun getBarHorizontalInset() = (measuredWidth - getAvailableWidth()) / 2
    private fun getBarStrokeRadius() = getAvailableWidth() * getBarWidthPct() / 2
    /**
     * Without a fixed width, each bar takes 1/(1.8·count) of the chart. For example, 10 bars each
     * get 1/18, which leaves 8/18 for 9 gaps, a spacing of 4/81 (about 0.049).
     */
    private fun getBarWidthPct() = if (fixedBarWidth > 0) fixedBarWidth / getAvailableWidth() else (1f / (aggregates.size * 1.8f)) * barScaleFactor
    /**
     * Spacing spreads the width left after the bars over the gaps between them; with one aggregate
     * there are no gaps and the spacing is 0.
     */
    private fun getBarSpacingWidthPct() = if (aggregates.size > 1) ((1f - (getBarWidthPct() * aggregates.size)) / (aggregates.size - 1)) else 0f

    /**
     * INTERVAL labels every labelInterval-th bar starting at labelIntervalOffset; INDICES labels
     * only the bars listed in labelIndices.
     */
    enum class LabelStyle {
        INTERVAL, INDICES
    }

    var useDayNightIcons = false
    private var sunBitmap: Bitmap? = null
    private var moonBitmap: Bitmap? = null

    var labelStyle: LabelStyle = LabelStyle.INTERVAL
    var labelInterval: Int = 1
    var labelIntervalOffset = 0
    var alwaysDrawFirstLabel = false
    var labelIndices: MutableList<Int> = mutableListOf()

    var useLightGradient = false

    var showCheckmarks = false
    var showGoalBars = false
    var showNub = false
    var showFuture = false
    var mTapView: StatsBarChartTapView? = null
    var checkmarkView: DayBarChartCheckmarkView? = null

    private var labelHeight = context.dip(10)

    private val bitmapOffset = context.dip(5)

    /**
     * The multiply filter tints the sun and moon icons with the theme label color.
     */
    private val bitmapPaint = paint {
        alpha = 255
        colorFilter = PorterDuffColorFilter(Core.theme.barChartLabel, PorterDuff.Mode.MULTIPLY)
    }

    /**
     * Stroke width 0 is replaced by the bar width in onMeasure and onDraw. The round cap gives
     * each bar rounded ends that reach half a bar width past its endpoints.
     */
    var progressBarPaint: Paint = paint {
        style = Paint.Style.STROKE
        strokeWidth = 0f
        strokeCap = Paint.Cap.ROUND
    }

    var labelPaint = paint {
        style = Paint.Style.FILL
        color = Core.theme.barChartLabel
        textSize = labelHeight.toFloat()
        textAlign = Paint.Align.CENTER
    }

    var goalBarPaint = paint {
        style = Paint.Style.STROKE
        strokeWidth = 0f
        color = Core.theme.barChartGoalBar
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Restores the label and display flags and the fixed bar width; the data, gradient choice and
     * chart width limits are left as they are.
     */
    fun resetDrawOptions() {
        labelStyle = LabelStyle.INTERVAL
        labelIntervalOffset = 0
        labelInterval = 1
        useDayNightIcons = false
        alwaysDrawFirstLabel = false
        labelIndices.clear()
        showGoalBars = false
        showCheckmarks = false
        showNub = false
        showFuture = false
        fixedBarWidth = 0f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val oldWidth = measuredWidth
        val oldHeight = measuredHeight
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // This should prevent the graphing views from rendering everything again on each onDraw() call
        if (oldHeight != measuredHeight || oldWidth != measuredWidth) {
            // Clearing the stored heights makes the bars animate again from zero after a resize.
            aggregateHeights.clear()
            goalBarHeights.clear()
            goalBarPaint.strokeWidth = (getAvailableWidth() * getBarWidthPct())
            progressBarPaint.strokeWidth = (getAvailableWidth() * getBarWidthPct())
            // The gradient is rebuilt here because its endpoints depend on measuredHeight.
            progressBarPaint.shader = buildGradient()

            // The tap view receives the left inset, a y one bar width above the chart bottom, the
            // bar count, and the bar and gap widths in pixels.
            mTapView?.setTouchParameters(
                    getBarHorizontalInset(),
                    measuredHeight - bottomSpace - (getBarWidthPct() * getAvailableWidth()),
                    0f,
                    aggregates.size,
                    getBarWidthPct() * getAvailableWidth(),
                    getBarSpacingWidthPct() * getAvailableWidth()
            )

            calculateDrawRatios()
        }
    }

    private var gradScaleFactor = 1f
    private val gradMatrix = Matrix()

    override fun onDraw(canvas: Canvas) {
        // Recomputed on every draw, since fixedBarWidth or the number of aggregates can change
        // without a new measure.
        barWidth = (getAvailableWidth() * getBarWidthPct())

        // Update the paints we're using
        goalBarPaint.strokeWidth = barWidth
        progressBarPaint.strokeWidth = barWidth

        // Both icons are decoded once, on the first draw that needs them.
        if (useDayNightIcons && sunBitmap == null) {
            sunBitmap = BitmapFactory.decodeResource(resources, R.drawable.stats_sun_icon)
            moonBitmap = BitmapFactory.decodeResource(resources, R.drawable.stats_moon_icon)
        }

        for (index in aggregates.indices) {
            stepsRendered = aggregates[index].value ?: 0
            barStepGoal = aggregates[index].step_goal ?: App.DEFAULT_STEP_GOAL
            // Example: inset 50, width 300 and 10 bars give a bar width of 16.67 and a gap of
            // 14.81, so index 2 is centered at 50 + 29.63 + 33.33 + 8.33 = 121.3.
            xPos = getBarHorizontalInset() + (index * getAvailableWidth() * getBarSpacingWidthPct()) + (index * barWidth) + (barWidth / 2f)
            // The baseline sits one bar width above the label area, leaving room for the round cap
            // below it.
            startY = getAvailableHeight() - (getBarStrokeRadius() * 2)

            goalBarCurrentHeight = if (index in 0..goalBarHeights.lastIndex) goalBarHeights[index] else 0f
            // Interpolates from the stored height toward the target: a stored 40px, a target of
            // 100px and renderPercentage 0.5 give 70px. max(1, …) keeps at least one step's
            // height.
            goalBarHeight = goalBarCurrentHeight + ((max(1, barStepGoal) * heightToStepsRatio) - goalBarCurrentHeight) * renderPercentage
            // Keeps the line at least 1px long so a nub is visible, and keeps the top at least
            // half a bar width from the view top so the cap isn't clipped.
            goalBarEndY = max(barWidth / 2f, min(startY - goalBarHeight, startY - 1))
            aggregateCurrentHeight = if (index in 0..aggregateHeights.lastIndex) aggregateHeights[index] else 0f
            barHeight = aggregateCurrentHeight + ((max(1, stepsRendered) * heightToStepsRatio) - aggregateCurrentHeight) * renderPercentage
            endY = max(barWidth / 2f, min(startY - barHeight, startY - 1))

            // Ratio of the bar's drawn span to the full span from the top to its base. For
            // example, startY 200, endY 100 and bar width 20 give 110/210 ≈ 0.52.
            gradScaleFactor = (startY - endY + barWidth / 2f) / (startY + barWidth / 2f)

            gradMatrix.reset()
            // Scales the shared gradient vertically around the middle of this bar, so each bar
            // gets its own gradient mapping.
            gradMatrix.setScale(1f, gradScaleFactor, 1f, startY - (barHeight / 2))
            progressBarPaint.shader.setLocalMatrix(gradMatrix)

            // Bars for future periods (value -1) are never drawn; a zero value is drawn only as a
            // nub when showNub is set.
            if (stepsRendered > 0 || (stepsRendered == 0 && showNub)) {
                if (showGoalBars) {
                    canvas.drawLine(xPos, startY, xPos, goalBarEndY, goalBarPaint)
                }

                canvas.drawLine(xPos, startY, xPos, endY, progressBarPaint)
            }

            if (useDayNightIcons) {
                if (index == 0) {
                    // The icon is centered on the bar, with its bottom bitmapOffset above the view
                    // bottom.
                    canvas.drawBitmap(sunBitmap, xPos - ((sunBitmap?.width ?: 0) / 2), ((measuredHeight - bitmapOffset) - (sunBitmap?.height ?: 0)).toFloat(), bitmapPaint)
                } else if (index == 23) {
                    canvas.drawBitmap(moonBitmap, xPos - ((moonBitmap?.width ?: 0) / 2), ((measuredHeight - bitmapOffset) - (moonBitmap?.height ?: 0)).toFloat(), bitmapPaint)
                }
            }

            if (showLabel(index)) {
                // The text baseline sits half a label height above the view bottom.
                canvas.drawText(aggregates[index].label, xPos, measuredHeight - labelHeight / 2f, labelPaint)
            }

            // The value must be strictly above the goal, so 10000 steps against a 10000 goal gets
            // no checkmark.
            if (stepsRendered > barStepGoal && showCheckmarks) {
                checkmarkCoords[index][0] = xPos
                checkmarkCoords[index][1] = startY
            } else {
                checkmarkCoords[index][0] = -1f
                checkmarkCoords[index][1] = -1f
            }

            // Heights are stored only when progress is within 0.005 of 1, so interrupted
            // animations don't overwrite the starting heights.
            if (1f - renderPercentage < 0.005f) {
                if (showGoalBars) {
                    currentGoalHeight = goalHeight
                }
                if (aggregateHeights.size > index) {
                    aggregateHeights[index] = barHeight
                    if (showGoalBars) {
                        if (goalBarHeights.size > index) {
                            goalBarHeights[index] = goalBarHeight
                        } else {
                            goalBarHeights.add(goalBarHeight)
                        }
                    }
                } else {
                    // Indices are visited in order, so each append lands at the position matching
                    // its aggregate.
                    aggregateHeights.add(barHeight)
                    if (showGoalBars) {
                        goalBarHeights.add(goalBarHeight)
                    }
                }
            }
        }

        // The circle radius is 0.39 of the bar width (0.78 of the bar's half width).
        checkmarkView?.renderCheckmarks(checkmarkCoords, getCircleRadius())
        checkmarkView?.invalidate()
    }

    /**
     * Stored heights are reset only when dataType differs from the previous call, so refreshing
     * the same type animates from the current bars. A first call with a null type counts as the
     * same type.
     */
    fun setAggregates(records: MutableList<Aggregate>?, goal: Int, dataType: String?) {
        val isCurrentType = currentType == dataType
        currentType = dataType
        setAggregates(records, goal, !isCurrentType)
    }

    /**
     * The caller's list is sorted in place by start time before its items are copied in.
     */
    fun setAggregates(latestAggregates: MutableList<Aggregate>?, goal: Int, resetData: Boolean) {
        latestAggregates?.let {
            if (it.size > 1) {
                it.sortBy { it.getStartTime().millis }
            }
        }

        // Clear any existing data if we're rendering new data
        if (resetData) {
            aggregateHeights.clear()
            goalBarHeights.clear()
        }

        // Build and sort the list of aggregates to be rendered
        aggregates.clear()
        aggregates.addAll(latestAggregates ?: mutableListOf())
        stepGoal = goal
        if (aggregates.size > 1) {
            aggregates.sortBy { it.getStartTime().millis }
        }

        // Future aggregates are marked with -1 on the shared objects themselves; they are then
        // skipped in drawing, reported to the tap view as -1 and ignored when finding the maximum.
        if (!showFuture) {
            aggregates.forEach { aggregate ->
                if (aggregate.getStartTime().isAfterNow) {
                    aggregate.value = -1
                }
            }
        }

        // If this runs before layout, these values are based on a zero size; onMeasure sends them
        // again once the size changes.
        mTapView?.setTouchParameters(
                getBarHorizontalInset(),
                measuredHeight - bottomSpace - (getBarWidthPct() * getAvailableWidth()),
                0f,
                aggregates.size,
                getBarWidthPct() * getAvailableWidth(),
                getBarSpacingWidthPct() * getAvailableWidth()
        )

        calculateDrawRatios()
    }

    fun calculateDrawRatios() {
        // Largest value among the aggregates, used to scale the bars
        val maxValue = aggregates.maxByOrNull { it.value ?: 0 }?.value ?: 0

        // These are based on the available width of the view during layout as well as the max height and max value
        val preferredBarHeightToStepRatio = (getAvailableHeight() - (getBarStrokeRadius() * 2)) / (stepGoal * 2)
        // With a maximum of 25000, this ratio is 0.008, so the min picks it: the tallest bar fills
        // the area and the goal sits at 80px.
        val maxBarHeightToStepRatio = if (maxValue > 0) (getAvailableHeight() - (getBarStrokeRadius() * 2)) / maxValue else 100f

        // Use the lowest ratio so the tallest bar fits and the goal takes at most half the height
        heightToStepsRatio = min(maxBarHeightToStepRatio, preferredBarHeightToStepRatio)

        goalHeight = stepGoal * heightToStepsRatio

        // Calculate the y point among other things related to the tap view
        mTapView?.clearValues()
        checkmarkCoords.clear()

        for (index in aggregates.indices) {
            val barHeight = (aggregates[index].value ?: 0) * heightToStepsRatio
            // Tap target top for the bar, never closer than half a bar width to the view top.
            val topPos = max(getBarWidthPct() * getAvailableWidth() / 2f,
                    measuredHeight - bottomSpace - barHeight - (getBarWidthPct() * getAvailableWidth()))
            mTapView?.setValue(index, aggregates[index].value ?: -1, topPos)
            checkmarkCoords.add(mutableListOf(-1f, -1f))
        }
    }

    /**
     * Only stores the value; the caller must invalidate to redraw.
     */
    fun updateRenderPercentage(percentage: Float) {
        renderPercentage = percentage
    }

    @SuppressWarnings("unused")
    fun showData(cancellationObservable: Observable<out Any>? = null) {
        val interpolator = DecelerateInterpolator()

        var animationObservable = Observable.interval(20, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .limit(CHART_ANIMATION_DURATION / 20)

        cancellationObservable?.let {
            animationObservable = animationObservable.takeUntil(cancellationObservable)
        }

        animationObservable.subscribe(
                { t -> updateRenderPercentage(interpolator.getInterpolation((t * 20f) / CHART_ANIMATION_DURATION)); invalidate() },
                { _ -> }
        )
    }

    /**
     * Example: interval 3 with offset 1 labels indices 1, 4, 7 and so on; alwaysDrawFirstLabel
     * adds index 0 in either style.
     */
    private fun showLabel(index: Int): Boolean {
        return (labelStyle == LabelStyle.INTERVAL && index >= labelIntervalOffset && (index - labelIntervalOffset) % labelInterval == 0) ||
                (labelStyle == LabelStyle.INDICES && labelIndices.contains(index)) ||
                (index == 0 && alwaysDrawFirstLabel)
    }

    /**
     * The gradient runs from half the chart height down to the chart bottom, and CLAMP holds the
     * start color above that; onDraw then rescales it per bar.
     */
    private fun buildGradient(): LinearGradient {
        return if (useLightGradient) {
            LinearGradient(
                    0f, (measuredHeight - bottomSpace) / 2f,
                    0f, measuredHeight - bottomSpace,
                    Core.theme.barChartLightGradientStart,
                    Core.theme.barChartLightGradientEnd,
                    Shader.TileMode.CLAMP)
        } else {
            LinearGradient(
                    0f, (measuredHeight - bottomSpace) / 2f,
                    0f, measuredHeight - bottomSpace,
                    Core.theme.barChartGradientStart,
                    Core.theme.barChartGradientEnd,
                    Shader.TileMode.CLAMP)
        }
    }
}
