/*
 * Builds the competition screen's views in code with Anko and keeps references to the views other
 * code needs in lateinit fields. createView makes the outer frame: a coordinator layout with a
 * gradient background, a swipe-refresh wrapper, and a relative layout that stacks a scroll view, a
 * header background bar, the header labels and a toolbar. createContentView separately builds the
 * scrolling body: a competition summary and two team leaderboards. Each field is assigned only
 * while its method runs, so reading a field before its method has been called throws
 * UninitializedPropertyAccessException.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toolbar

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.customView
import com.cyderel.spirefit.components.getStatusBarHeight
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.FullCompetitionSummaryView
import com.cyderel.spirefit.views.LeaderboardRecycleView
import com.cyderel.spirefit.views.OpenScrollView
import com.cyderel.spirefit.views.TargetedSwipeRefreshLayout

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class CompetitionActivityUi : AnkoComponent<Context> {
    override fun createView(ui: AnkoContext<Context>): View = with(ui) {
        coordinatorLayout {
            coordinatorLayout = this
            // The gradient sits behind everything, and the header bar above it starts fully
            // transparent, so at first only the gradient shows at the top.
            backgroundDrawable = SpireGradientDrawable(ui.ctx)

            swipeRefreshLayout = customView<TargetedSwipeRefreshLayout> {

                // The refresh indicator's resting offset is the status bar height plus 82dp, the
                // same height given to headerBackgroundView. With a 24dp status bar both come to
                // 106dp.
                setProgressViewEndTarget(true, getStatusBarHeight() + dip(82))

                // No positioning rules are set, so all four children sit at the top-left and draw
                // in the order added. The scroll view is drawn first and the toolbar last, on top.
                relativeLayout {
                    mainScrollView = ankoView({ OpenScrollView(it) }, theme = -1) {
                        isVerticalScrollBarEnabled = false
                        // Turning off clipping lets the content draw outside the scroll view's
                        // bounds and padding, not just inside them.
                        clipChildren = false
                        clipToPadding = false

                        // The refresh gesture is driven by the scroll view's position
                        targetChild = this
                        // A scroll view holds one direct child. This frame has wrapContent height
                        // so it can grow taller than the screen and be scrolled.
                        frameLayout {
                            contentLayout = this
                            clipChildren = false
                            clipToPadding = false
                        }.lparams(width = matchParent, height = wrapContent)
                    }.lparams(width = matchParent, height = matchParent)

                    // The bar spans the status bar plus 82dp and is filled with the action bar
                    // colour.
                    headerBackgroundView = linearLayout {
                        orientation = LinearLayout.VERTICAL
                        // Bottom gravity pushes the 1.5dp divider line to the bar's lower edge.
                        gravity = Gravity.BOTTOM

                        backgroundColor = Core.theme.actionBarBackground
                        // The bar is invisible until something raises its alpha.
                        alpha = 0f

                        view {
                            backgroundColor = Core.theme.actionBarBackgroundLine
                        }.lparams(width = matchParent, height = dip(1.5f))
                    }.lparams(width = matchParent, height = getStatusBarHeight() + dip(82))

                    linearLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        // The padding starts the labels 20dp below the status bar rather than
                        // under it.
                        topPadding = getStatusBarHeight() + dip(20)
                        orientation = LinearLayout.VERTICAL

                        headerPrimaryLabel = textView {
                            textColor = Core.theme.infoScreenHeaderPrimaryLabel
                            textSize = 24f
                            includeFontPadding = false
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            text = "Step Competition"
                        }.lparams(width = wrapContent, height = wrapContent)

                        headerSecondaryLabel = textView {
                            textColor = Core.theme.infoScreenHeaderSecondaryLabel
                            textSize = 14f
                            includeFontPadding = false
                            text = ""
                        }.lparams {
                            height = wrapContent
                            width = wrapContent
                            topMargin = dip(2)
                        }

                    }.lparams(width = matchParent, height = wrapContent)

                    // The toolbar is 55dp tall and starts 15dp below the status bar, so it
                    // overlaps the label area. It is added last, so it draws above the labels.
                    toolbar = toolbar {
                    }.lparams(width = matchParent, height = dip(55)) {
                        topMargin = getStatusBarHeight() + dip(15)
                    }
                }.lparams(width = matchParent, height = matchParent)
            }.lparams(width = matchParent, height = matchParent)
        }
    }

    /**
     * Despite its name, ui is a plain Context. The layout is built through Anko's Context
     * extension and returned without being attached to contentLayout or any other parent.
     */
    fun createContentView(ui: Context): View {
        return ui.linearLayout {
            orientation = LinearLayout.VERTICAL
            bottomPadding = dip(20)
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false
            clipToPadding = false

            compSummaryView = customView<FullCompetitionSummaryView> {
                // The summary is given this linear layout, its own container, as parentView.
                parentView = this@linearLayout
                showHeader = false
                // Already on the competition screen, so opening it does nothing
                openCompetitionClickListener = (View.OnClickListener {
                })
            }.lparams {
                height = wrapContent
                width = matchParent
                // A 94dp top margin puts the summary 12dp below the 82dp header region (94 − 82 =
                // 12).
                topMargin = getStatusBarHeight() + dip(94)
            }

            // Team 1's name and score use the competition card's left-hand colour, and team 2
            // below uses the right-hand colour. Tabs and arrows are hidden for both.
            team1LeaderboardView = customView<LeaderboardRecycleView> {
                clipToPadding = false
                leaderboardAdapter.setShowTabs(false)
                enableContentWrapping()
                leaderboardAdapter.setPrimaryTextColor(Core.theme.compCardLeftValueLabel)
                leaderboardAdapter.setSecondaryTextColor(Core.theme.cardSecondaryLabel)
                leaderboardAdapter.setScoreTextColor(Core.theme.compCardLeftValueLabel)
                leaderboardAdapter.setShowArrows(false)

                // GONE means the leaderboard takes no space until its visibility is changed.
                visibility = View.GONE
            }.lparams {
                height = wrapContent
                width = matchParent
                topMargin = dip(13)
            }

            team2LeaderboardView = customView<LeaderboardRecycleView> {
                clipToPadding = false
                leaderboardAdapter.setShowTabs(false)
                enableContentWrapping()
                leaderboardAdapter.setPrimaryTextColor(Core.theme.compCardRightValueLabel)
                leaderboardAdapter.setSecondaryTextColor(Core.theme.cardSecondaryLabel)
                leaderboardAdapter.setScoreTextColor(Core.theme.compCardRightValueLabel)
                leaderboardAdapter.setShowArrows(false)

                visibility = View.GONE
            }.lparams {
                height = wrapContent
                width = matchParent
                topMargin = dip(14)
            }
        }
    }

    /**
     * These two are assigned only by createContentView, so they stay uninitialized if only
     * createView has run.
     */
    lateinit var team1LeaderboardView: LeaderboardRecycleView
    lateinit var team2LeaderboardView: LeaderboardRecycleView

    /**
     * Assigned during createView.
     */
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var headerPrimaryLabel: TextView
    lateinit var headerSecondaryLabel: TextView
    lateinit var compSummaryView: FullCompetitionSummaryView
    lateinit var headerBackgroundView: View
    lateinit var toolbar: Toolbar

    /**
     * This is the scroll view's single child frame, the place within the scrolling area where
     * content can go.
     */
    lateinit var contentLayout: FrameLayout

    lateinit var mainScrollView: OpenScrollView
    lateinit var swipeRefreshLayout: TargetedSwipeRefreshLayout
}
