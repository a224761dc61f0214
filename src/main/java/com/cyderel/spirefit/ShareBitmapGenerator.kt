/*
 * Renders share images off screen into fixed-size bitmaps. Each public method starts with
 * newCanvas, which allocates the square bitmap, paints the gradient and draws the title. It then
 * places its centre piece, either a measured HexView or a chart drawn through drawChart, and ends
 * with a row of drawStat label and value pairs. Every position and text size is a fraction of
 * size, so the three images share one layout: title near the top, content in the middle band,
 * stats along the bottom.
 */
package com.cyderel.spirefit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

import com.cyderel.spirefit.components.Aggregate
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Highlights
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.paint
import com.cyderel.spirefit.components.pluralize
import com.cyderel.spirefit.components.utilities.CheckmarkRenderer
import com.cyderel.spirefit.components.views.HexView
import com.cyderel.spirefit.components.views.SharedObjectCache
import com.cyderel.spirefit.views.DayBarChartCheckmarkView
import com.cyderel.spirefit.views.HourBarChart
import com.cyderel.spirefit.views.StatsBarChart

import org.joda.time.DateTime

/**
 * Draws the three square share images: the day's hex score, the week's daily bars and the day's
 * hourly bars, each on the theme's background gradient.
 */
class ShareBitmapGenerator(val context: Context) {
    /**
     * Edge length in pixels of every image; for example the title baseline at 0.1 of it falls at
     * 108 px.
     */
    private val size = 1080
    /**
     * Read once when the generator is built, so this instance keeps drawing with that theme.
     */
    private val theme = Core.theme

    /**
     * Centred paints, so each drawText x is the middle of the text; sizePct scales with the image,
     * so 0.04 gives 43.2 px.
     */
    private fun textPaint(color: Int, sizePct: Float) = paint {
        this.color = color
        textAlign = Paint.Align.CENTER
        textSize = size * sizePct
        typeface = MEDIUM_TYPEFACE
    }

    private val titlePaint = textPaint(theme.sharePrimaryLabel, 0.04f)
    private val labelPaint = textPaint(theme.shareSecondaryLabel, 0.028f)
    private val valuePaint = textPaint(theme.sharePrimaryLabel, 0.05f)

    fun getHexScoreBitmap(dateTime: DateTime, streak: Int, total: Int, goal: Int): Bitmap {
        val (bitmap, canvas) = newCanvas(dateTime.toString("EEEE, MMMM d").uppercase())
        val hex = HexView(context, null, theme, SharedObjectCache().apply { checkmarkRenderer = CheckmarkRenderer(context, theme) })
        // Fill fraction of the hex: 7,500 of 10,000 gives 0.75; a goal of zero gives 0 instead of
        // dividing by zero, and totals over the goal are passed on above 1.
        hex.percentage = if (goal > 0) total.toFloat() / goal else 0f
        hex.primaryText = String.format("%,d", total)
        hex.secondaryText = "STEPS"
        // The hex is measured exactly to 670 px (0.62 × 1080 rounded) before drawHex, which
        // centres it at 540, 496.8.
        val hexBox = Math.round(size * 0.62f)
        hex.measure(View.MeasureSpec.makeMeasureSpec(hexBox, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(hexBox, View.MeasureSpec.EXACTLY))
        hex.drawHex(canvas, size / 2f, size * 0.46f)
        drawStat(canvas, size * 0.25f, "GOAL", String.format("%,d", goal))
        drawStat(canvas, size * 0.75f, "STREAK", "Day".pluralize(streak))
        return bitmap
    }

    fun getWeeklyView(aggregates: List<Aggregate>, highlights: Highlights?): Bitmap {
        // The earliest start time names the week; an empty list gives the plain THIS WEEK title.
        val first = aggregates.minByOrNull { it.getStartTime().millis }
        val (bitmap, canvas) = newCanvas(if (first == null) "THIS WEEK" else "WEEK OF " + first.getStartTime().toString("MMMM d").uppercase())
        val chart = StatsBarChart(context)
        val checkmarks = DayBarChartCheckmarkView(context).apply { animateCheckmarks = false }
        chart.showGoalBars = true
        chart.showCheckmarks = true
        chart.checkmarkView = checkmarks
        chart.goalBarPaint.color = theme.barChartShareGoalBar
        chart.labelPaint.color = theme.shareSecondaryLabel
        // drawChart calls this block twice; each call hands the chart freshly copied aggregates
        // and the user's step goal, or the default when no user is cached.
        drawChart(canvas, chart, checkmarks) { chart.setAggregates(aggregates.map { it.copy() }.toMutableList(), App.user?.step_goal ?: App.DEFAULT_STEP_GOAL, true) }
        // Best, average and total sit at x = 270, 540 and 810; a missing highlight draws an empty
        // label over 0.
        listOf(highlights?.best, highlights?.average, highlights?.total).forEachIndexed { index, highlight ->
            drawStat(canvas, size * (index + 1) / 4f, highlight?.label ?: "", String.format("%,d", highlight?.value ?: 0))
        }
        return bitmap
    }

    fun getHourlyView(aggregates: List<Aggregate>, goal: Int, total: Int): Bitmap {
        val (bitmap, canvas) = newCanvas("HOUR BY HOUR")
        val chart = HourBarChart(context)
        // Off because the chart is drawn only once, into the bitmap.
        chart.animateBars = false
        drawChart(canvas, chart, null) { chart.loadHours(aggregates.toMutableList(), goal) }
        drawStat(canvas, size * 0.25f, "TOTAL", String.format("%,d", total))
        drawStat(canvas, size * 0.75f, "GOAL", String.format("%,d", goal))
        return bitmap
    }

    private fun newCanvas(title: String): Pair<Bitmap, Canvas> {
        // ARGB_8888 at 1080 × 1080 takes about 4.7 MB per image.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The gradient runs diagonally from the top-left to the bottom-right corner, clamped at
        // the ends.
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), Paint().apply {
            shader = LinearGradient(0f, 0f, size.toFloat(), size.toFloat(), theme.backgroundGradientStart, theme.backgroundGradientEnd, Shader.TileMode.CLAMP)
        })
        canvas.drawText(title, size / 2f, size * 0.1f, titlePaint)
        return Pair(bitmap, canvas)
    }

    /**
     * Lays the chart out in the middle band of the image and draws it without animation; it is
     * filled before and after measuring, since one chart kind scales by its data on measure and
     * the other by its measured height on fill.
     */
    private fun drawChart(canvas: Canvas, chart: View, overlay: View?, fill: () -> Unit) {
        val width = Math.round(size * 0.84f)
        // The chart band is 907 × 648 px.
        val height = Math.round(size * 0.6f)
        fill()
        listOfNotNull(chart, overlay).forEach {
            it.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, width, height)
        }
        fill()
        canvas.save()
        // Offsets of 86.4 and 172.8 px centre the 907 px band across the width and start it below
        // the title; it ends at 820.8 px, above the stat labels at 918 px.
        canvas.translate(size * 0.08f, size * 0.16f)
        chart.draw(canvas)
        overlay?.draw(canvas)
        // Restoring undoes the translation so later drawStat calls use image coordinates.
        canvas.restore()
    }

    /**
     * Labels are uppercased, with baselines at 918 px and values below them at 993.6 px.
     */
    private fun drawStat(canvas: Canvas, x: Float, label: String, value: String) {
        canvas.drawText(label.uppercase(), x, size * 0.85f, labelPaint)
        canvas.drawText(value, x, size * 0.92f, valuePaint)
    }
}
