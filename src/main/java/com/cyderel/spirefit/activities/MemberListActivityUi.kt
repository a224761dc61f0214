/*
 * Builds a member list screen's views with Anko in two separate passes. createView makes the outer
 * shell: a gradient-backed coordinator layout holds a pull-to-refresh layout, whose frame stacks
 * an empty content frame under a toolbar. createContentView returns a new, unattached relative
 * layout with a hidden list, a transparent header band and two centered labels. Both builders
 * store their views in the lateinit fields, so reading a field before its builder has run throws.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toolbar

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.getStatusBarHeight
import com.cyderel.spirefit.components.wrapContextIfNeeded
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.LeaderboardRecycleView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class MemberListActivityUi : AnkoComponent<Any> {
    override fun createView(ui: AnkoContext<Any>) = with(ui) {
        coordinatorLayout {
            coordinatorLayout = this
            backgroundDrawable = SpireGradientDrawable(ui.ctx)
            swipeRefreshLayout = swipeRefreshLayout {
                // The spinner comes to rest at status bar height plus 82dp, the same height as the
                // header band and the list's top padding, so it shows just below the header.
                setProgressViewEndTarget(true, getStatusBarHeight() + dip(82))
                frameLayout {
                    layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
                    contentLayout = frameLayout {
                        // Children of the content frame may draw outside its bounds and padding.
                        clipChildren = false
                        clipToPadding = false
                    }.lparams(width = matchParent, height = matchParent)
                    // Added after contentLayout, so the frame draws the toolbar on top of the
                    // content.
                    toolbar = toolbar {
                    }.lparams {
                        height = dip(55)
                        width = matchParent
                        topMargin = getStatusBarHeight() + dip(15)
                    }
                }
            }
        }
    }

    fun createContentView(ui: Context): View = ui.run {
        relativeLayout {
            clipChildren = false
            clipToPadding = false

            // Created through the app's own context wrapper, then added to this layout
            membersView = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), LeaderboardRecycleView::class.java).apply {
                id = genId()
                // Starts hidden and takes no layout space.
                visibility = View.GONE
                // The top padding puts the first row below the header band, and with clipToPadding
                // false the rows scroll up through that padding behind the header instead of being
                // cut off. The 100dp bottom padding leaves room after the last row.
                topPadding = getStatusBarHeight() + dip(82)
                bottomPadding = dip(100)
                clipToPadding = false
            }.also { AnkoInternals.addView(this, it) }.lparams(width = wrapContent, height = wrapContent) {
                height = wrapContent
                width = matchParent
                topMargin = dip(15)
            }

            // Declared after the list, so the RelativeLayout draws this band above it.
            headerBackgroundView = linearLayout {
                id = genId()
                orientation = LinearLayout.VERTICAL
                // Bottom gravity puts the 1.5dp line child at the band's lower edge.
                gravity = Gravity.BOTTOM
                backgroundColor = Core.theme.actionBarBackground
                // Fully transparent but still laid out, so it keeps its height at every alpha.
                alpha = 0f
                view { backgroundColor = Core.theme.actionBarBackgroundLine }.lparams(width = wrapContent, height = wrapContent) {
                    width = matchParent
                    height = dip(1.5f)
                }

            }.lparams(width = wrapContent, height = wrapContent) {
                width = matchParent
                // Covers the status bar plus 82dp, matching the list's top padding and the
                // spinner's end point.
                height = getStatusBarHeight() + dip(82)
                alignParentTop()
            }

            primaryLabel = textView {
                id = genId()
                textColor = Core.theme.infoScreenHeaderPrimaryLabel
                textSize = 24f
                // The label starts 20dp below the status bar, inside the header band.
                topPadding = getStatusBarHeight() + dip(20)
                // The 45dp side padding keeps the ellipsized text clear of the screen edges.
                leftPadding = dip(45)
                rightPadding = dip(45)
                includeFontPadding = false
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

                // A long title stays on one line and is cut with an ellipsis at its end.
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END

                text = "Your League"
            }.lparams(width = wrapContent, height = wrapContent) {
                width = wrapContent
                height = wrapContent
                centerHorizontally()
            }

            secondaryLabel = textView {
                id = genId()
                textColor = Core.theme.infoScreenHeaderSecondaryLabel
                textSize = 14f
                includeFontPadding = false
                // Starts empty, so with wrapContent height it takes almost no space until text is
                // set.
                text = ""
            }.lparams(width = wrapContent, height = wrapContent) {
                centerHorizontally()
                // This rule points at primaryLabel's id, so primaryLabel needs the id from genId.
                below(primaryLabel)
                height = wrapContent
                width = wrapContent
                topMargin = dip(2)
            }
        }
    }

    /**
     * The first four fields are set by createView, the other four by createContentView.
     */
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var contentLayout: FrameLayout
    lateinit var toolbar: Toolbar
    lateinit var membersView: LeaderboardRecycleView
    lateinit var headerBackgroundView: View
    lateinit var primaryLabel: TextView
    lateinit var secondaryLabel: TextView
}
