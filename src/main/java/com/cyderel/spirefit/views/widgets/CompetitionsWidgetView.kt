/*
 * Shows a card listing the user's current competitions, one tappable row per competition with
 * dividers between rows. The constructor builds the card and its header label, which must stay at
 * child index 0. initialize subscribes to the trigger stream, and each trigger fetches
 * competitions on the io scheduler and delivers them on the main thread. Each delivery clears the
 * old rows and then rebuilds them. Tapping a row reads the Competition stored in its tag,
 * serializes it to JSON and opens CompetitionActivity with it.
 */
package com.cyderel.spirefit.views.widgets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.cyderel.spirefit.R
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.activities.CompetitionActivity
import com.cyderel.spirefit.components.Competition
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.Widget
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.withUriIncludes
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.views.VersusImageView
import com.squareup.moshi.Moshi
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Rows are rebuilt from scratch on every trigger, so the view keeps no competition list of its
 * own; each row's Competition lives only in that row's tag.
 */
class CompetitionsWidgetView(context: Context) : WidgetViewFactory.WidgetView(context) {

    /**
     * The card container. Child 0 is the header and every later child is a competition row or a
     * divider, which is the layout clearAll depends on.
     */
    private lateinit var competitionsLayout: ViewGroup

    init {
        // LinearLayout params, so these margins take effect only when the widget is placed inside
        // a LinearLayout.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dip(9)
            bottomMargin = dip(6)
            leftMargin = dip(16)
            rightMargin = dip(16)
        }

        competitionsLayout = linearLayout {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            minimumHeight = dip(140)
            topPadding = dip(15)
            bottomPadding = dip(2)
            // Corner radius 3 with the theme's card background; rows drawn on top use a
            // transparent base so this color shows through.
            background = DrawableGenerator.getRoundedRect(context, 3f, Core.theme.cardBackground)
            elevation = 5f
            orientation = LinearLayout.VERTICAL

            textView {
                textSize = 12f
                textColor = Core.theme.cardPrimaryLabel
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                leftPadding = dip(15)
                text = "CURRENT COMPETITIONS"
            }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                bottomMargin = dip(4)
            }
        }
    }

    override val widgetType: String get() {
        return "competitions"
    }

    /**
     * The trigger value itself is ignored; every emission just starts a fresh load.
     */
    override fun initialize(widget: Widget, sharedState: WidgetViewFactory.SharedState, triggerObservable: Observable<WidgetViewFactory.TriggerType>) {
        // bindToLifecycle ties the subscription to this view's lifecycle, so responses stop
        // arriving once that lifecycle ends.
        triggerObservable
                .bindToLifecycle(this)
                .flatMap {
                    // A null api_uri is passed through as null rather than being transformed by
                    // withUriIncludes.
                    Core.api.service
                            .loadCompetitions(if (widget.api_uri != null) widget.api_uri!!.withUriIncludes() else null)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError { showRoveMessage("Unable to load competition data!", true) }
                            .onErrorResumeNext(Observable.empty())
                }
                .subscribe(
                        { resp ->
                            clearAll()

                            // A null response leaves only the header, because clearAll has already
                            // run.
                            resp?.apply {
                                competitions?.forEachIndexed { index, comp ->
                                    createCompView(comp)

                                    // Adds a divider only between rows. For 3 competitions,
                                    // dividers follow indexes 0 and 1 but not 2, giving 5 children
                                    // after the header.
                                    if (index < (resp.competitions?.size ?: 0) - 1) {
                                        createDivider()
                                    }
                                }
                            }
                        },
                        { err ->
                            showRoveMessage("Unable to load competition data!", true)
                        }
                )
    }

    /**
     * Each divider is a 1dp full-width view appended to the end of the card, so it must be created
     * right after the row it follows.
     */
    private fun createDivider() {
        competitionsLayout.view {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dip(1))
            backgroundColor = Core.theme.cardDivider
        }
    }

    /**
     * A single listener is shared by every row and finds its competition through the clicked
     * view's tag. It is initialized after the init block, which is safe because rows are only
     * created later from the subscription.
     */
    private val compClickListener = View.OnClickListener { view ->
        var competition: Competition? = null
        // A missing or non-Competition tag leaves competition null, and the click does nothing.
        if (view.tag is Competition) {
            competition = view.tag as Competition
        }

        competition?.apply {
            // A new Moshi instance and adapter are built on every click.
            val moshi = Moshi.Builder().build()
            val moshiAdapter = moshi.adapter<Competition>(Competition::class.java)
            var compJson: String? = null
            try {
                // If serialization throws, the warning is logged and compJson stays null, but the
                // intent is still built and started with a null extra.
                compJson = moshiAdapter.toJson(competition)
            } catch (e: Exception) {
                Timber.w(e, "Error converting competition object to JSON")
            }

            val compIntent = Intent(context, CompetitionActivity::class.java)
            compIntent.putExtra(CompetitionActivity.EXTRA_COMP_JSON, compJson)

            (context as? Activity)?.let {
                it.startActivity(compIntent)
                it.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
            }
        }
    }

    private fun startCompetitionActivity(competition: Competition?) {
        competition?.apply {
            val moshi = Moshi.Builder().build()
            val moshiAdapter = moshi.adapter<Competition>(Competition::class.java)
            var compJson: String? = null
            try {
                compJson = moshiAdapter.toJson(competition)
            } catch (e: Exception) {
                Timber.w(e, "Error converting competition object to JSON")
            }

            val compIntent = Intent(context, CompetitionActivity::class.java)
            compIntent.putExtra(CompetitionActivity.EXTRA_COMP_JSON, compJson)

            (context as? Activity)?.let {
                it.startActivity(compIntent)
                it.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
            }
        }
    }

    /**
     * A null competition still produces a row. Its league falls back to "Your League" and its
     * arrow uses a default CompState.
     */
    private fun createCompView(competition: Competition?) {
        competitionsLayout.relativeLayout {
            // Fixed 97dp row height; the top 16dp padding plus the stacked labels and the 56dp
            // versus circle must fit inside it.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(97))
            leftPadding = context.dip(15)
            rightPadding = context.dip(15)
            topPadding = context.dip(16)
            // Only the last color passed, cardBackgroundHighlight, is not transparent.
            background = OpaqueButtonDrawable.generateStatefulDrawable(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Core.theme.cardBackgroundHighlight)

            // The tag is what compClickListener reads back on a tap.
            tag = competition
            setOnClickListener(compClickListener)

            val myTeamStatusLabel = textView {
                // Generated ids are needed because the RelativeLayout rules below reference these
                // labels by id.
                id = genId()

                textColor = Core.theme.cardHighlightLabel
                textSize = 12f
                includeFontPadding = false
                text = "${competition?.league_name ?: "Your League"} (${competition?.getCompetitionStatus()})"
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT)

            val myTeamNameLabel = textView {
                id = genId()

                textColor = Core.theme.cardPrimaryLabel
                textSize = 12f
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                text = competition?.getMyTeam()?.name
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(9)
                below(myTeamStatusLabel)
            }

            textView {
                textColor = Core.theme.cardPrimaryLabel
                textSize = 18f
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                // %,d groups thousands, so 12345 steps shows as 12,345.
                text = String.format("%,d", competition?.getMyTeam()?.steps)
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(5)
                below(myTeamNameLabel)
            }

            textView {
                id = genId()

                textColor = Core.theme.cardSecondaryLabel
                textSize = 12f
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                text = competition?.getOpposingTeam()?.name
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(9)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                below(myTeamStatusLabel)
            }

            textView {
                textColor = Core.theme.cardSecondaryLabel
                textSize = 18f
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                text = String.format("%,d", competition?.getOpposingTeam()?.steps)
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(5)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                below(myTeamNameLabel)
            }

            val versus = VersusImageView(context).also { addView(it) }
            versus.apply {
                centerCircleColor = Core.theme.cardBackground
                // Only WINNING_LEFT gives the ring the primary label color; every other winner
                // value, including null, uses the secondary color.
                when (competition?.getCompState()?.winner) {
                    Competition.LifeStage.WINNING_LEFT -> outerCircleColor = Core.theme.cardPrimaryLabel
                    else -> outerCircleColor = Core.theme.cardSecondaryLabel
                }

                // A 56dp circle centered horizontally, 1dp below the status label, between the two
                // team columns.
                layoutParams = RelativeLayout.LayoutParams(dip(56), dip(56)).apply {
                    topMargin = dip(1)
                    below(myTeamStatusLabel)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
                renderArrowRotation(competition?.getCompState() ?: Competition.CompState(), false)
            }

            textView {
                textSize = 10f
                textColor = Core.theme.cardSecondaryLabel
                includeFontPadding = false
                text = "VS"
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                // 23dp against the circle's 1dp places the VS text inside the circle, and because
                // it is added after the circle it is drawn on top of it.
                topMargin = dip(23)
                below(myTeamStatusLabel)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
        }
    }

    /**
     * Removes children from the last index down to 1 so that earlier indexes stay valid during
     * removal. With 6 children, it removes indexes 5 to 1 and keeps the header.
     */
    private fun clearAll() {
        // Child 0 is the header label; remove everything after it
        if (competitionsLayout.childCount > 1) {
            for (i in (competitionsLayout.childCount - 1).downTo(1)) {
                competitionsLayout.removeViewAt(i)
            }
        }
    }
}
