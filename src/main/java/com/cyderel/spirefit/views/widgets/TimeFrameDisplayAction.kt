/*
 * Renders one TimeFrame into the stats widget. Loading is stopped first, and the remaining work is
 * posted to run on the view's UI thread. There it shows the date arrows and label, styles the
 * chart by frame type and fills the three highlight labels. Finally it hands the aggregates and
 * step goal to the chart and calls showData. Styling follows resetDrawOptions, so options from a
 * frame type shown earlier do not carry over.
 */
package com.cyderel.spirefit.views.widgets

import android.view.View
import com.cyderel.spirefit.components.TimeFrame
import com.cyderel.spirefit.views.StatsBarChart
import rx.functions.Action1

internal class TimeFrameDisplayAction(private val statsWidget: StatsWidgetView) : Action1<TimeFrame?> {
    override fun call(it: TimeFrame?) {
        // A null frame leaves the widget untouched, including its loading state.
        if (it == null) return

        // stopLoading runs on the calling thread before the post; everything inside run happens
        // later, when the queued Runnable executes.
        statsWidget.stopLoading()

        statsWidget.post(object: Runnable {
            override fun run() {
                statsWidget.dateLeftArrowImage.visibility = View.VISIBLE
                statsWidget.dateRightArrowImage.visibility = View.VISIBLE

                statsWidget.dateRangeLabel.text = it.label.toString()

                // Dim and disable an arrow when there is no page in that direction
                statsWidget.dateLeftArrowImage.alpha = if (it.previous_uri.isNullOrEmpty()) 0.45f else 1.0f
                // Enabled follows the same test as the alpha: a null or empty previous_uri gives
                // false, so the arrow looks dimmed and cannot be pressed.
                statsWidget.dateLeftArrowImage.isEnabled = it.previous_uri != null && it.previous_uri?.isNotEmpty() ?: false

                statsWidget.dateRightArrowImage.alpha = if (it.next_uri.isNullOrEmpty()) 0.45f else 1.0f
                statsWidget.dateRightArrowImage.isEnabled =  it.next_uri != null && it.next_uri?.isNotEmpty() ?: false

                //clear prev selection styles
                statsWidget.statsChart.resetDrawOptions()
                //Style Chart
                when (it.frame_type) {
                    "day" -> {
                        // Day frames use the INDICES label style and append 6, 12 and 18 to
                        // labelIndices.
                        statsWidget.statsChart.labelStyle = StatsBarChart.LabelStyle.INDICES
                        statsWidget.statsChart.labelIndices.addAll(listOf(6, 12, 18))
                        statsWidget.statsChart.showNub = true
                        statsWidget.statsChart.useDayNightIcons = true
                    }
                    "week" -> {
                        statsWidget.statsChart.showCheckmarks = true
                        statsWidget.statsChart.showNub = false
                        statsWidget.statsChart.showGoalBars = true
                    }
                    "year" -> {
                        // Year only turns on the nub; a frame_type outside day, week, month and
                        // year keeps just the reset styling.
                        statsWidget.statsChart.showNub = true
                    }
                    "month" -> {
                        statsWidget.statsChart.labelIntervalOffset = 4
                        statsWidget.statsChart.labelInterval = 5
                        statsWidget.statsChart.alwaysDrawFirstLabel = true
                        statsWidget.statsChart.showNub = true
                        statsWidget.statsChart.showGoalBars = true
                        statsWidget.statsChart.showCheckmarks = true
                    }
                }

                //Update highlights
                statsWidget.leftHighlightTypeLabel.text = it.highlights?.best?.label?.uppercase() ?: "BEST DAY"
                statsWidget.centerHighlightTypeLabel.text = it.highlights?.average?.label?.uppercase() ?: "AVG. DAY"
                statsWidget.rightHighlightTypeLabel.text = it.highlights?.total?.label?.uppercase() ?: "TOTAL"

                // Missing highlights fall back to the default labels above and to 0. The %,d
                // format groups digits using the default locale, for example 12345 becomes 12,345
                // in a US locale.
                statsWidget.leftHighlightValueLabel.text = String.format("%,d", it.highlights?.best?.value ?: 0)
                statsWidget.centerHighlightValueLabel.text = String.format("%,d", it.highlights?.average?.value ?: 0)
                statsWidget.rightHighlightValueLabel.text = String.format("%,d", it.highlights?.total?.value ?: 0)

                // toMutableList gives the chart its own list, or null when aggregates are absent,
                // together with the step goal for this frame type.
                statsWidget.statsChart.setAggregates(it.aggregates?.toMutableList(), statsWidget.getStepGoal(it.frame_type), it.frame_type)
                // showData comes last, after every draw option and the data are set, and receives
                // the tab layout's tabSelects().
                statsWidget.statsChart.showData(statsWidget.tabLayout.tabSelects())
            }
        })
    }
}
