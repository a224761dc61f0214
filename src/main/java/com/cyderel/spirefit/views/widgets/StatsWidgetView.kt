/*
 * Shows the user's steps as a card: a four-tab selector, arrows around a date label, a 150 dp area
 * that stacks the bar chart, its checkmark and tap layers and a loading animation, and a row of
 * three title and value label pairs. The init block builds every view and assigns the lateinit
 * fields before initialize can use them. initialize merges outside triggers, arrow clicks and tab
 * selections into one stream, pairs each with the latest tab slug and runs it through
 * TabSelectionFlowHandler with a shared response holder. It then passes the last matching time
 * frame to TimeFrameDisplayAction.
 */
package com.cyderel.spirefit.views.widgets

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding.view.clicks
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.activities.SpireFitActivity
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.StatsResponse
import com.cyderel.spirefit.components.Widget
import com.cyderel.spirefit.components.dataRainView
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.views.DataRainView
import com.cyderel.spirefit.views.DayBarChartCheckmarkView
import com.cyderel.spirefit.views.SlidingTabLayout
import com.cyderel.spirefit.views.StatsBarChart
import com.cyderel.spirefit.views.StatsBarChartTapView
import com.trello.rxlifecycle.kotlin.bindToLifecycle
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import rx.Observable

/**
 * The user's steps per day, week, month or year as a bar chart with best, average and total, paging
 * to earlier and later periods with the arrows.
 */
class StatsWidgetView(context: Context) : WidgetViewFactory.WidgetView(context) {
    /**
     * A trigger paired with a tab slug, both nullable and mutable;
     * TabSelectionFlowContainerFactory is the combiner that joins each merged trigger with the
     * latest slug in initialize.
     */
    data class TabSelectionFlowContainer(var triggerType: WidgetViewFactory.TriggerType?, var slug: String?)
    /**
     * A trigger, a stats response and a URI, all nullable; initialize keeps one of these in
     * lastResponse.
     */
    data class TriggeredData(var triggerType: WidgetViewFactory.TriggerType?, var data: StatsResponse?, var apiUri: String?)

    /**
     * Stays empty until initialize copies the widget's api_uri into it, and a null api_uri also
     * leaves it empty.
     */
    var baseApiUri: String = ""

    /**
     * These and the label fields below are all assigned while the init block builds the layout, so
     * they are set once construction returns.
     */
    lateinit var tabLayout: SlidingTabLayout
    lateinit var dateLeftArrowImage: ImageView
    lateinit var dateRightArrowImage: ImageView
    lateinit var dateRangeLabel: TextView
    lateinit var statsChart: StatsBarChart
    /**
     * Started in initialize and stopped from outside only through stopLoading.
     */
    private lateinit var loadingView: DataRainView
    lateinit var leftHighlightTypeLabel: TextView
    lateinit var centerHighlightTypeLabel: TextView
    lateinit var rightHighlightTypeLabel: TextView
    lateinit var leftHighlightValueLabel: TextView
    lateinit var centerHighlightValueLabel: TextView
    lateinit var rightHighlightValueLabel: TextView

    init {
        // Margins for a LinearLayout parent; the card inside adds its own padding on top of these.
        layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
            topMargin = dip(5)
            bottomMargin = dip(6)
            leftMargin = dip(16)
            rightMargin = dip(16)
        }

        verticalLayout {
            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
            background = DrawableGenerator.getRoundedRect(context, 3f, Core.theme.cardBackground)
            elevation = 5f
            setPadding(dip(10), dip(10), dip(10), dip(15))

            // The second value of each tab is its slug: the tab stream in initialize yields it,
            // and getStepGoal and the time-frame lookup compare it with frame_type values such as
            // day and year.
            tabLayout = ankoView({ SlidingTabLayout(it) }, 0) {
                spaceEvenly = true
                buttonElevation = 0f
                buttonBackground = DrawableGenerator.getRoundedRect(context, 2f, Core.theme.cardTab)
                selectedTextColor = Core.theme.cardTabSelectedLabel
                unselectedTextColor = Core.theme.cardTabUnselectedLabel
                tabs = mutableListOf(SlidingTabLayout.Tab("DAY", "day"), SlidingTabLayout.Tab("WEEK", "week"),
                        SlidingTabLayout.Tab("MONTH", "month"), SlidingTabLayout.Tab("YEAR", "year"))
            }.lparams(matchParent, dip(38))

            linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                dateLeftArrowImage = imageView(R.drawable.date_arrow_left) {
                    setColorFilter(Core.theme.cardTimeArrowIcon)
                }.lparams(dip(40), dip(40))
                dateRangeLabel = textView {
                    textSize = 14f
                    textColor = Core.theme.cardPrimaryLabel
                    typeface = MEDIUM_TYPEFACE
                    gravity = Gravity.CENTER
                }.lparams(0, wrapContent) { weight = 1f }
                // The right arrow reuses the left arrow drawable, turned 180 degrees.
                dateRightArrowImage = imageView(R.drawable.date_arrow_left) {
                    rotation = 180f
                    setColorFilter(Core.theme.cardTimeArrowIcon)
                }.lparams(dip(40), dip(40))
            }.lparams(matchParent, wrapContent) { topMargin = dip(5) }

            // Children are drawn in order, so the loading view sits above the chart, the checkmark
            // layer and the tap layer, and the chart keeps references to the last two.
            frameLayout {
                statsChart = ankoView({ StatsBarChart(it) }, 0) {}.lparams(matchParent, matchParent)
                val checkmarks = ankoView({ DayBarChartCheckmarkView(it) }, 0) {}.lparams(matchParent, matchParent)
                val tapView = ankoView({ StatsBarChartTapView(it, null) }, 0) {}.lparams(matchParent, matchParent)
                statsChart.checkmarkView = checkmarks
                statsChart.mTapView = tapView
                loadingView = dataRainView {}.lparams(matchParent, matchParent)
            }.lparams(matchParent, dip(150)) { topMargin = dip(10) }

            linearLayout {
                // Builds three identical columns and returns each column's title and value labels
                // as a pair; indexes 0, 1 and 2 become the left, center and right fields.
                val labels = (0..2).map {
                    // lateinit locals let the nested builder lambdas assign the labels before the
                    // pair is formed.
                    lateinit var typeLabel: TextView
                    lateinit var valueLabel: TextView
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        typeLabel = textView {
                            textSize = 11f
                            textColor = Core.theme.cardStatTitleLabel
                            typeface = MEDIUM_TYPEFACE
                        }.lparams(wrapContent, wrapContent)
                        valueLabel = textView {
                            textSize = 18f
                            textColor = Core.theme.cardStatValueLabel
                            typeface = MEDIUM_TYPEFACE
                        }.lparams(wrapContent, wrapContent)
                    }.lparams(0, wrapContent) { weight = 1f }
                    typeLabel to valueLabel
                }
                leftHighlightTypeLabel = labels[0].first
                leftHighlightValueLabel = labels[0].second
                centerHighlightTypeLabel = labels[1].first
                centerHighlightValueLabel = labels[1].second
                rightHighlightTypeLabel = labels[2].first
                rightHighlightValueLabel = labels[2].second
            }.lparams(matchParent, wrapContent) { topMargin = dip(15) }
        }
    }

    override val widgetType: String
        get() = "stats"

    fun stopLoading() = loadingView.stopRaining()

    /**
     * The goal one bar of the given frame is measured against: an hour of a day, a day of a week or
     * month, a month of a year.
     */
    fun getStepGoal(frameType: String?): Int {
        // The elvis covers both a missing App.user and a null step_goal.
        val dailyGoal = App.user?.step_goal ?: App.DEFAULT_STEP_GOAL
        // With a goal of 10000: day gives 416 after integer division, year gives 300000, and week,
        // month or a null frame give 10000.
        return when (frameType) {
            "day" -> dailyGoal / 24
            "year" -> dailyGoal * 30
            else -> dailyGoal
        }
    }

    /**
     * After the merge, a second withLatestFrom picks the last time frame whose frame_type equals
     * the current slug, or null when the response or its frames are missing, and hands it to
     * TimeFrameDisplayAction. Errors go to StatsLoadErrorLogger. Both subscriptions are bound to
     * this view's lifecycle.
     */
    override fun initialize(widget: Widget, sharedState: WidgetViewFactory.SharedState, triggerObservable: Observable<WidgetViewFactory.TriggerType>) {
        baseApiUri = widget.api_uri ?: ""
        loadingView.startRaining()

        // A mutable box shared with TabSelectionFlowHandler, so a value can carry from one
        // emission to the next; it starts empty.
        val lastResponse = Ref.ObjectRef<TriggeredData?>()
        // withLatestFrom drops source items until this stream has emitted, so startWith lets
        // triggers that arrive before any tab tap pair with day, the first tab.
        val selectedSlugs = tabLayout.tabSelects().startWith("day")
        // No event is recorded when the context is not a SpireFitActivity.
        val trackEvent = { event: EventType -> (context as? SpireFitActivity)?.trackEvent(event) }

        // Records a timeframe change for every tab selection, apart from the chain that reloads or
        // redraws.
        tabLayout.tabSelects().bindToLifecycle(this).subscribe({ trackEvent(EventType.EVENT_CHANGE_USER_STATS_TIMEFRAME) }, NoOpThrowableAction)

        // A tab change redraws the kept response; the arrows page and the outside triggers reload.
        Observable.merge(triggerObservable,
                dateLeftArrowImage.clicks().map(RequestOlderTrigger).doOnNext { trackEvent(EventType.EVENT_CHANGE_USER_STATS_DATE_RANGE) },
                dateRightArrowImage.clicks().map(RequestNewerTrigger).doOnNext { trackEvent(EventType.EVENT_CHANGE_USER_STATS_DATE_RANGE) },
                tabLayout.tabSelects().map { WidgetViewFactory.TriggerType.DASH_SELECTION })
                .bindToLifecycle(this)
                .withLatestFrom(selectedSlugs, TabSelectionFlowContainerFactory)
                .flatMap(TabSelectionFlowHandler(this, lastResponse))
                .withLatestFrom(selectedSlugs) { data, slug -> data?.data?.stats?.time_frames?.lastOrNull { it.frame_type == slug } }
                .subscribe(TimeFrameDisplayAction(this), StatsLoadErrorLogger)
    }
}
