/*
 * A custom Android view that draws a day's hourly step counts as 24 vertical round-capped lines,
 * with extra decorative bars on each side to fill the width. onMeasure works out the layout: bar
 * count, spacing, baseline and gradient. loadHours supplies records and a vertical scale, then
 * showHourData raises dataLoadProgress to grow the bars. showBars and hideBars drive
 * expansionProgress, which fans the bars out from an origin point or pulls them back in. Each
 * animation ticks every 20 ms on the main thread and calls invalidate, so onDraw reads these
 * shared progress fields on every tick. showBars must run before showHourData's ticks can take
 * effect, because those ticks only update while isVisible is true.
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
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Aggregate
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.dip

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class HourBarChart(context: Context) : View(context) {

    /**
     * Durations are in milliseconds. Each animation ticks every 20 ms, so these give 16, 10 and 20
     * frames.
     */
    private val DOT_LOAD_DURATION = 320
    private val DOT_HIDE_DURATION = 200
    private val DATA_LOAD_DURATION = 400


    /**
     * Horizontal inset on each side. It is read only in onMeasure, so set it before the view is
     * measured.
     */
    var sidePadding: Float = 0f

    private val barWidth: Float
    private var endY: Float = 0.toFloat()

    private val gradMatrix = Matrix()

    private var minBarSpacing: Float = 0.toFloat()

    // # of bars to draw on the left and the right of 24
    private var marginBarCount: Int = 0
    /**
     * The left side gets the larger half: 11 margin bars split 6 left and 5 right.
     */
    private var leftMarginBarCount: Int = 0
    private var rightMarginBarCount: Int = 0

    private var progressBarPaint: Paint
    private var labelPaint: Paint
    private var bitmapPaint: Paint
    /**
     * Eased 0..1 factor that scales bar heights and sets label and icon alpha.
     * dataLoadLinearProgress holds the same value before easing.
     */
    private var dataLoadProgress: Float = 0.toFloat()
    private var dataLoadLinearProgress: Float = 0.toFloat()
    private var regionHeight: Float = 0.toFloat()
    /**
     * Smallest step count that fills regionHeight. It starts at 208, and loadHours replaces it
     * with stepGoal/24 or the largest record, whichever is bigger.
     */
    private var hourlyStepMinCeiling: Int = Math.round(208.33333f)

    private var startY: Float = 0.toFloat()
    /**
     * Pixels per 20 ms frame. Over DOT_LOAD_DURATION/20 frames this adds up to the distance from
     * the first bar to the view's centre.
     */
    private var distancePerFrame: Float = 0f
    /**
     * One pixel above the baseline, so a bar with no data still draws as a round dot.
     */
    private var hourEndY: Float = 0.toFloat()
    private var nonHourEndY: Float = 0.toFloat()

    private var gradScaleFactor: Float = 1f
    private var isExpanding = true

    private var expansionProgress: Float = 0.toFloat()

    private var barOffsetXStart: Float = 0.toFloat()
    private var barOffsetXEnd: Float = 0.toFloat()
    private var barOffsetYStart: Float = 0.toFloat()
    private var barOffsetYEnd: Float = 0.toFloat()

    private var barAlpha = 1f
    private var originX: Float = 0.toFloat()
    private var originY: Float = 0.toFloat()
    private var sunBitmap: Bitmap? = null
    private var moonBitmap: Bitmap? = null
    private var startX: Float = 0.toFloat()


    private var maxStepRecord: Int = 0
    private var hourRecords: MutableList<Aggregate>? = null
    private var offsetIndex: Int = 0
    private var middleBarIndex: Int = 0
    private var isVisible: Boolean = false
    /**
     * Pixels per step, used to turn each record into a bar height.
     */
    private var heightToStepRatio: Float = 0.toFloat()
    private var actualBarSpacing: Float = 0.toFloat()
    private val decelerateInterpolator: DecelerateInterpolator = DecelerateInterpolator()
    private val accelerateInterpolator: AccelerateInterpolator = AccelerateInterpolator()

    var bottomSpacing = context.dip(90)
    var topSpacing = context.dip(40)
    var labelOffset = context.dip(25)
    var bitmapOffset = context.dip(26)
    /**
     * When false, onMeasure recomputes the layout on every pass, and showHourData jumps straight
     * to the fully drawn state.
     */
    var animateBars = true

    init {
        barWidth = context.dip(4).toFloat()
        // Minimum gap is 1.667% of the screen width, capped at 8dp.
        minBarSpacing = Math.min(App.current.resources.displayMetrics.widthPixels * 0.01667f, context.dip(8).toFloat())
        progressBarPaint = paint {
            style = Paint.Style.STROKE
            strokeWidth = barWidth
            strokeCap = Paint.Cap.ROUND
            // SRC_ATOP with the gradient shader colours each bar along its own length.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        }

        labelPaint = paint {
            style = Paint.Style.FILL
            color = Core.theme.barChartGradientStart
            textSize = context.dip(10).toFloat()
            textAlign = Paint.Align.CENTER
        }

        bitmapPaint = paint {
            alpha = 255
            // SRC_IN tints the sun and moon bitmaps with the theme colour while keeping their
            // alpha shape.
            colorFilter = PorterDuffColorFilter(Core.theme.barChartGradientStart, PorterDuff.Mode.SRC_IN)
        }

        startX = barWidth / 2
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Read the old size before super.onMeasure overwrites it, so a size change can be
        // detected.
        val prevHeight = measuredHeight
        val prevWidth = measuredWidth
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (measuredHeight != prevHeight || !animateBars) {
            regionHeight = measuredHeight - topSpacing.toFloat() - bottomSpacing.toFloat()
            progressBarPaint.shader = buildGradient()
        }

        if (prevWidth != measuredWidth || measuredHeight != prevHeight || !animateBars) {
            // Example: width 1080, sidePadding 0, barWidth 12, minBarSpacing 18. The 24 hour bars
            // need 702, leaving 378 spare, and 378/30 floors to 12.
            val barExtraSpace = measuredWidth - sidePadding * 2 - (24 * barWidth + (24 - 1) * minBarSpacing)
            marginBarCount = Math.floor(barExtraSpace.toDouble() / (barWidth + minBarSpacing)).toInt()

            // keep marginBarCount odd so the total bar count is odd
            if (marginBarCount % 2 == 0) {
                marginBarCount -= 1
            }

            leftMarginBarCount = Math.ceil((marginBarCount / 2.0).toDouble()).toInt()
            rightMarginBarCount = marginBarCount - leftMarginBarCount

            // The spacing is recomputed so all bars exactly span the padded width. In the example:
            // (1080 - 35*12)/34 ≈ 19.4.
            actualBarSpacing = (measuredWidth - sidePadding * 2 - (marginBarCount + 24) * barWidth) / (marginBarCount + 24 - 1)

            startY = (measuredHeight - bottomSpacing).toFloat()

            startX = sidePadding + barWidth / 2

            hourEndY = startY - 1
            nonHourEndY = startY - 1

            // Example: width 1080, startX 6 gives (540-6)/320*20 ≈ 33.4 px per frame.
            distancePerFrame = ((measuredWidth / 2f - startX) / DOT_LOAD_DURATION * 20)
        }
    }

    override fun onDraw(canvas: Canvas) {

        // Bitmaps are decoded lazily on the first draw and then reused.
        if (sunBitmap == null) {
            sunBitmap = BitmapFactory.decodeResource(resources, R.drawable.hour_chart_sun)
            moonBitmap = BitmapFactory.decodeResource(resources, R.drawable.hour_chart_moon)
        }

        // Nothing is drawn until showBars or a non-animated load sets expansionProgress.
        if (expansionProgress == 0f)
            return

        (0..marginBarCount + 24 - 1).forEach {
            if (it < 0) return@forEach
            endY = when {
                // Indices leftMarginBarCount..leftMarginBarCount+23 map to hours 0..23. Margin
                // bars stay at nonHourEndY.
                leftMarginBarCount <= it && it < leftMarginBarCount + 24 -> {
                    // draw hour bars
                    offsetIndex = it - leftMarginBarCount
                    if ((hourRecords?.size ?: 0) > offsetIndex) {
                        // Height is steps × dataLoadProgress × expansionProgress² ×
                        // heightToStepRatio, at least 1px. Example: 500 steps at ratio 0.5, fully
                        // loaded, ends 250px above startY.
                        startY - Math.max(1f,((hourRecords?.get(offsetIndex)?.value ?: 0) * dataLoadProgress * expansionProgress * expansionProgress) * heightToStepRatio.toFloat())
                    } else {
                        hourEndY
                    }
                }
                else -> nonHourEndY
            }

            barOffsetXStart = startX + it * (actualBarSpacing) + it * barWidth
            barOffsetYStart = startY
            barOffsetXEnd = startX + it * (actualBarSpacing) + it * barWidth
            barOffsetYEnd = endY

            // Bar length relative to the full region: a full-height bar gets about 1, a
            // half-height bar about 0.5.
            gradScaleFactor = (startY - endY + barWidth / 2)  / (regionHeight + barWidth / 2)

            gradMatrix.reset()
            // Scaling the gradient about a pivot near the bar's base squeezes the whole colour
            // range into each bar, whatever its height.
            gradMatrix.setScale(1f, gradScaleFactor, barOffsetXStart, barOffsetYStart + barWidth / 3)
            progressBarPaint.shader.setLocalMatrix(gradMatrix)

            // have bar expand from the origin point outwards
            if (expansionProgress < 1f) {
                // Expanding: each bar moves out from originX by a shared growing distance, clamped
                // to its own slot, so nearer bars settle first.
                val animateProgress = accelerateInterpolator.getInterpolation(expansionProgress)
                if (isExpanding) {
                    val animatedDiff = distancePerFrame * (DOT_LOAD_DURATION / 20) * animateProgress
                    val dir = if (originX - barOffsetXStart > 0) -1 else 1
                    val finalDiff = Math.abs(originX - barOffsetXStart)

                    barOffsetXStart = originX + dir * Math.min(animatedDiff, finalDiff)
                    barOffsetXEnd = barOffsetXStart
                } else {
                    // Collapsing: hideBars takes expansionProgress from near 1 down to 0, so each
                    // bar slides from its slot into originX.
                    barOffsetXStart = originX - (originX - barOffsetXStart) * animateProgress
                    barOffsetXEnd = barOffsetXStart
                }
            }

            // draw icons and text on final frame.
            if (dataLoadProgress > 0 && expansionProgress == 1f) {
                labelPaint.alpha = Math.round(dataLoadProgress * 255)
                bitmapPaint.alpha = labelPaint.alpha
                when (it) {
                // draw image instead
                    leftMarginBarCount - 1 -> {
                        // The bitmap is centred on the bar, with its bottom edge bitmapOffset
                        // below the baseline.
                        canvas.drawBitmap(sunBitmap, barOffsetXStart - (sunBitmap?.width ?: 0) / 2, barOffsetYStart + bitmapOffset - (sunBitmap?.height ?: 0), bitmapPaint)
                    }
                    leftMarginBarCount + 5 -> {
                        canvas.drawText("6AM", barOffsetXStart, barOffsetYStart + labelOffset, labelPaint)
                    }
                    leftMarginBarCount + 11 -> {
                        canvas.drawText("12PM", barOffsetXStart, barOffsetYStart + labelOffset, labelPaint)
                    }
                    leftMarginBarCount + 17 -> {
                        canvas.drawText("6PM", barOffsetXStart, barOffsetYStart + labelOffset, labelPaint)
                    }
                // draw image instead
                    leftMarginBarCount + 23 -> {
                        canvas.drawBitmap(moonBitmap, barOffsetXStart - (moonBitmap?.width ?: 0) / 2, barOffsetYStart + bitmapOffset - (moonBitmap?.height ?: 0), bitmapPaint)
                    }
                }
            }

            // barAlpha is below 1 only while hideBars runs.
            progressBarPaint.alpha = Math.round(barAlpha * 255)
            canvas.drawLine(barOffsetXStart, barOffsetYStart, barOffsetXEnd, barOffsetYEnd, progressBarPaint)
        }
        super.onDraw(canvas)
    }

    /**
     * Returns a cold Observable, so nothing animates until the caller subscribes. It emits 16
     * ticks, setting expansionProgress to decelerate((n+1)*20/320), and ends at exactly 1. Data
     * progress is reset so labels stay hidden until showHourData runs.
     */
    fun showBars(originX: Float, originY: Float): Observable<Unit> {
        isVisible = true
        isExpanding = true
        this.originX = originX
        this.originY = originY
        barAlpha = 1f
        dataLoadProgress = 0f
        dataLoadLinearProgress = 0f

        return Observable.interval(20, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .limit(DOT_LOAD_DURATION / 20)
            .map {
                if (isVisible) {
                    expansionProgress = decelerateInterpolator.getInterpolation(((it + 1) * 20f) / DOT_LOAD_DURATION)
                    invalidate()
                }
            }
    }

    /**
     * Emits 10 ticks that shrink expansionProgress and dataLoadProgress to 0. The 1.1 factor
     * clamps barAlpha to 0 once the eased value reaches about 0.91, slightly before the last tick.
     * isVisible is left unchanged.
     */
    fun hideBars(): Observable<Unit> {
        isExpanding = false
        return Observable.interval(20, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .limit(DOT_HIDE_DURATION / 20)
            .map {
                expansionProgress = 1f - decelerateInterpolator.getInterpolation(((it + 1) * 20f) / DOT_HIDE_DURATION)
                dataLoadProgress = expansionProgress
                dataLoadLinearProgress = ((it + 1) * 20f) / DOT_HIDE_DURATION
                barAlpha = 1f - Math.min(1f, decelerateInterpolator.getInterpolation(((it + 1) * 20f) / DOT_HIDE_DURATION) * 1.1f)
                invalidate()
            }
    }

    /**
     * Resets only the ceiling and the maximum. It stores no records and triggers no drawing.
     */
    fun loadHours(date: String?, stepGoal: Int) {
        if (date != null) {
            hourlyStepMinCeiling = Math.round(stepGoal.toFloat() / 24)
            maxStepRecord = 0
        }
    }

    /**
     * Example: stepGoal 10000 gives a ceiling of 417; if the largest hour has 600 steps, the
     * ceiling becomes 600, so that bar fills regionHeight. The caller's list itself is stored, so
     * reset() clearing it also empties the caller's list.
     */
    fun loadHours(records: MutableList<Aggregate>, stepGoal: Int) {
        hourlyStepMinCeiling = Math.round(stepGoal.toFloat() / 24)
        maxStepRecord = 0
        hourRecords = records
        // find the largest hourly step count
        hourRecords?.forEach {
            if ((it.value ?: 0) > maxStepRecord) {
                maxStepRecord = it.value ?: 0
            }
        }
        if (maxStepRecord > hourlyStepMinCeiling) {
            hourlyStepMinCeiling = maxStepRecord
        }

        // Uses the current measuredHeight, so the scale reflects the most recent measure pass.
        heightToStepRatio = (measuredHeight - bottomSpacing - topSpacing).toFloat() / hourlyStepMinCeiling.toFloat()
        dataLoadProgress = 0f
        dataLoadLinearProgress = 0f
        showHourData()
    }

    /**
     * With isVisible false, ticks from showBars and showHourData that are still running stop
     * updating progress.
     */
    fun reset() {
        isVisible = false
        hourRecords?.clear()
        invalidate()
    }

    /**
     * Subscribes on its own: 20 ticks ease dataLoadProgress to 1. Errors are only logged.
     */
    private fun showHourData() {
        if (animateBars) {
            Observable.interval(20, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .limit(DATA_LOAD_DURATION / 20)
                .subscribe({
                    if (isVisible) {
                        dataLoadLinearProgress = ((it + 1) * 20f) / DATA_LOAD_DURATION
                        dataLoadProgress = decelerateInterpolator.getInterpolation(dataLoadLinearProgress)
                        invalidate()
                    }
                }, {
                    Timber.w(it, "Error while animating in hour data")
                })
        } else {
            // Without animation, all progress is set to 1, so the bars appear even if showBars
            // never ran.
            dataLoadProgress = 1f
            dataLoadLinearProgress = 1f
            expansionProgress = 1f
            invalidate()
        }
    }

    /**
     * Vertical gradient from a third of the way down the region to just below the baseline. CLAMP
     * holds the end colours outside that span. It depends on regionHeight, which onMeasure sets
     * first.
     */
    private fun buildGradient(): LinearGradient =
        LinearGradient(0f, topSpacing + regionHeight / 3,
            0f, topSpacing + regionHeight + barWidth / 2,
            Core.theme.barChartLightGradientStart,
            Core.theme.barChartLightGradientEnd,
            Shader.TileMode.CLAMP)
}
