/*
 * Builds the views of an activity-list screen with Anko in two separate steps. createView makes
 * the outer shell: a coordinator layout with a gradient background, holding a swipe-to-refresh
 * layout whose frame stacks an empty content container under a toolbar. createContentView builds a
 * relative layout with the list, an empty-state label, a transparent header band and two title
 * labels, and returns it without attaching it to contentLayout. Each builder stores its views in
 * the lateinit fields, so reading a field before its builder has run throws.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toolbar

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.ITALIC_TYPEFACE
import com.cyderel.spirefit.components.recyclerView
import com.cyderel.spirefit.utilities.SpireGradientDrawable

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.dip
import org.jetbrains.anko.below
import org.jetbrains.anko.textColor
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.view
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.support.v4.swipeRefreshLayout

class ActivityListActivityUi : AnkoComponent<Any> {
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var contentLayout: FrameLayout
    lateinit var headerBackgroundView: View
    lateinit var toolbar: Toolbar

    lateinit var primaryLabel: TextView
    lateinit var secondaryLabel: TextView
    lateinit var emptyLabel: TextView

    lateinit var activitiesRecyclerView: RecyclerView

    /**
     * with(ui) makes the AnkoContext the receiver, so ctx, dip and the DSL builders resolve, and
     * the root coordinator layout becomes the return value.
     */
    override fun createView(ui: AnkoContext<Any>): View = with(ui) {
        coordinatorLayout {
            backgroundDrawable = SpireGradientDrawable(ctx)

            // The qualified this is needed because inside this lambda the bare name would resolve
            // to the Anko builder, not the field.
            this@ActivityListActivityUi.coordinatorLayout = this

            swipeRefreshLayout = swipeRefreshLayout {
                // The spinner is scaled and stops at statusBarHeight plus 82dp, the same offset
                // used for the list's top padding and the header height. For example, 63px of
                // status bar plus 215px for 82dp at density 2.625 gives 278px.
                setProgressViewEndTarget(true, statusBarHeight + dip(82))

                frameLayout {
                    layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
                    // The content frame is added before the toolbar, and a FrameLayout draws later
                    // children on top, so the toolbar stays above the content.
                    contentLayout = frameLayout {
                        clipChildren = false
                        clipToPadding = false

                        // The wrapContent arguments are overwritten at once, so both dimensions
                        // end up as matchParent.
                        layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                            width = matchParent
                            height = matchParent
                        }
                    }

                    toolbar = toolbar {
                        layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                            height = dip(55)
                            width = matchParent
                            // With a height of 55dp, the toolbar's bottom sits at statusBarHeight
                            // plus 70dp, inside the 82dp header band.
                            topMargin = statusBarHeight + dip(15)
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes a plain Context, so the root relative layout is created without a parent.
     */
    fun createContentView(ui: Context): View = with(ui) {
        relativeLayout {
            clipChildren = false
            clipToPadding = false

            // Every child gets an id from genId so the RelativeLayout rules, such as
            // below(primaryLabel), can refer to it.
            activitiesRecyclerView = recyclerView {
                id = genId()
                layoutManager = LinearLayoutManager(context)
                visibility = View.GONE

                // The top padding equals the header height, and with clipToPadding false the rows
                // can scroll up under the header. The extra 15dp top margin puts the first row at
                // statusBarHeight plus 97dp.
                topPadding = statusBarHeight + dip(82)
                bottomPadding = dip(100)

                clipToPadding = false
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(15)
                height = wrapContent
                width = matchParent
            }

            emptyLabel = textView {
                id = genId()
                visibility = View.GONE
                // The label starts hidden, like the list, and is padded well below the 82dp header
                // band.
                topPadding = statusBarHeight + dip(170)
                leftPadding = dip(15)
                rightPadding = dip(15)
                textColor = Core.theme.infoScreenBodyText
                typeface = ITALIC_TYPEFACE
                textSize = 14f
                text = "No activity yet!"
            }.lparams(wrapContent, wrapContent) {
                height = wrapContent
                width = wrapContent

                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }

            // It is added after the list, so it draws over scrolled rows. Alpha 0 keeps it
            // invisible at first, and bottom gravity pushes the 1.5dp divider line to its lower
            // edge.
            headerBackgroundView = linearLayout {
                id = genId()

                orientation = LinearLayout.VERTICAL
                gravity = Gravity.BOTTOM

                backgroundColor = Core.theme.actionBarBackground

                alpha = 0f

                view {
                    backgroundColor = Core.theme.actionBarBackgroundLine
                }.lparams(wrapContent, wrapContent) {
                    width = matchParent
                    height = dip(1.5f)
                }
            }.lparams(wrapContent, wrapContent) {
                width = matchParent
                height = statusBarHeight + dip(82)

                addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }

            // It is added after the header band, so it draws on top. A single line with an end
            // ellipsis truncates long titles within the 45dp side padding.
            primaryLabel = textView {
                id = genId()
                textColor = Core.theme.infoScreenHeaderPrimaryLabel
                textSize = 24f
                topPadding = statusBarHeight + dip(20)
                leftPadding = dip(45)
                rightPadding = dip(45)
                includeFontPadding = false
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
                text = "Your League"
            }.lparams(wrapContent, wrapContent) {
                width = wrapContent
                height = wrapContent

                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }

            secondaryLabel = textView {
                id = genId()
                textColor = Core.theme.infoScreenHeaderSecondaryLabel
                textSize = 14f
                includeFontPadding = false
                // It starts empty, so until text is set its height comes from the font metrics
                // alone.
                text = ""
            }.lparams(wrapContent, wrapContent) {
                height = wrapContent
                width = wrapContent

                this.topMargin = dip(2)

                addRule(RelativeLayout.CENTER_HORIZONTAL)
                // This rule relies on primaryLabel already having its genId id.
                below(primaryLabel)
            }
        }
    }


}
