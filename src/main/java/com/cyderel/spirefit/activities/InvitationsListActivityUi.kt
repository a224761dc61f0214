/*
 * Builds the invitations screen in two separate Anko passes that fill the lateinit fields as each
 * view is made, so a field can only be read after the pass that sets it has run. The height of the
 * status bar plus 82 dp is shared by the refresh spinner's end point, the list's top padding and
 * the header background, which keeps spinner, first card and header lined up. Within the content
 * layout, children added later draw on top, so the header and its labels cover the list as it
 * scrolls.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.SwipeRefreshLayout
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
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.InvitationsRecycleView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.support.v4.swipeRefreshLayout

/**
 * Builds the invitations screen: createView makes the shell with the pull-to-refresh layout and
 * the toolbar, createContentView makes the list, the empty label and the header above them.
 */
class InvitationsListActivityUi : AnkoComponent<Any> {
    /**
     * Each field is set while its view is built; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var contentLayout: FrameLayout
    lateinit var toolbar: Toolbar
    lateinit var invitationsListView: InvitationsRecycleView
    lateinit var emptyLabel: TextView
    lateinit var headerBackgroundView: View
    lateinit var primaryLabel: TextView
    lateinit var secondaryLabel: TextView

    override fun createView(ui: AnkoContext<Any>) = with(ui) {
        coordinatorLayout {
            coordinatorLayout = this
            backgroundDrawable = SpireGradientDrawable(ui.ctx)
            swipeRefreshLayout = swipeRefreshLayout {
                // The spinner comes to rest just below the header, at the status bar height plus
                // 82 dp.
                setProgressViewEndTarget(true, getStatusBarHeight() + dip(82))
                frameLayout {
                    layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
                    // Host for the view from createContentView; with clipping off, its children
                    // can draw past its bounds and padding.
                    contentLayout = frameLayout {
                        clipChildren = false
                        clipToPadding = false
                    }.lparams(width = matchParent, height = matchParent)
                    // Added after contentLayout so it draws above the content, 15 dp below the
                    // status bar.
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

    /**
     * Takes a plain Context rather than an AnkoContext, so the result is not attached anywhere and
     * must be added by the caller.
     */
    fun createContentView(ui: Context): View = ui.run {
        relativeLayout {
            clipChildren = false
            clipToPadding = false

            // The list scrolls up behind the header; its top padding keeps the first card below it.
            invitationsListView = ankoView({ InvitationsRecycleView(it, null) }, theme = 0) {
                id = genId()
                topPadding = getStatusBarHeight() + dip(82)
                // Side and bottom padding inset the cards, and the 100 dp at the bottom lets the
                // last one scroll clear of the screen edge; with clipToPadding off, cards stay
                // visible while in the padding.
                bottomPadding = dip(100)
                leftPadding = dip(16)
                rightPadding = dip(16)
                clipToPadding = false
            }.lparams(width = matchParent, height = matchParent) {
                topMargin = dip(15)
            }

            emptyLabel = textView {
                textColor = Core.theme.infoScreenHeaderSecondaryLabel
                textSize = 15f
                gravity = Gravity.CENTER_HORIZONTAL
                // Starts hidden and sits 120 dp below the status bar, under the 82 dp header.
                visibility = View.GONE
                text = "You have no pending invitations"
            }.lparams(width = matchParent, height = wrapContent) {
                topMargin = getStatusBarHeight() + dip(120)
            }

            headerBackgroundView = linearLayout {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM
                backgroundColor = Core.theme.actionBarBackground
                // Fully transparent at first; its height matches the list's top padding, and
                // bottom gravity puts the 1.5 dp rule line on its lower edge.
                alpha = 0f
                view { backgroundColor = Core.theme.actionBarBackgroundLine }.lparams(width = matchParent, height = dip(1.5f))
            }.lparams(width = matchParent, height = getStatusBarHeight() + dip(82)) {
                alignParentTop()
            }

            primaryLabel = textView {
                // An id from genId is needed so secondaryLabel can be placed below it.
                id = genId()
                textColor = Core.theme.infoScreenHeaderPrimaryLabel
                textSize = 24f
                topPadding = getStatusBarHeight() + dip(20)
                includeFontPadding = false
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                text = "Invitations"
            }.lparams(width = wrapContent, height = wrapContent) {
                centerHorizontally()
            }

            secondaryLabel = textView {
                textColor = Core.theme.infoScreenHeaderSecondaryLabel
                textSize = 14f
                includeFontPadding = false
                text = ""
            }.lparams(width = wrapContent, height = wrapContent) {
                centerHorizontally()
                below(primaryLabel)
                topMargin = dip(2)
            }
        }
    }
}
