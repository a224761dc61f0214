/*
 * Builds the league settings screen with Anko in two separate pieces. createView makes the fixed
 * frame: a gradient background, a full-screen scroll view, a header background that starts
 * invisible, the title block and a toolbar. createContentView makes the settings list. Each view a
 * caller needs is stored in a lateinit property as it is built, so a property can only be read
 * after the method that creates it has run. Neither method attaches the list to contentLayout, and
 * the edit button, the permissions block and the end-competition button all start hidden.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.support.text.emoji.widget.EmojiTextView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toolbar

import com.cyderel.spirefit.components.Core.Companion.theme
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.components.wrapContextIfNeeded
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.OpenScrollView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * Typed on Any, so createView accepts an AnkoContext with any owner. createContentView takes a
 * plain Context instead and is not part of the AnkoComponent contract.
 */
class LeagueSettingsActivityUi : AnkoComponent<Any> {
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var contentLayout: FrameLayout
    lateinit var toolbar: Toolbar
    /**
     * Full-screen scroller placed behind the header views. Its only child is contentLayout.
     */
    lateinit var mainScrollView: OpenScrollView
    /**
     * Bar behind the header, created fully transparent. Nothing in this class changes its alpha
     * afterwards.
     */
    lateinit var headerBackgroundView: View
    /**
     * Set to the root of createContentView's result, so it stays uninitialised until that method
     * has run.
     */
    lateinit var directContentLayout: ViewGroup
    /**
     * One-pixel marker at the top of the settings list. Its on-screen position shifts as the list
     * scrolls.
     */
    lateinit var scrollReferenceView: View
    lateinit var leagueNameLabel: TextView
    lateinit var leagueMembershipActionButton: TextView
    lateinit var leagueNameEditButton: TextView
    lateinit var endCompButton: TextView
    /**
     * Holds the permissions header, both switch rows and their detail lines, so one visibility
     * change shows or hides all of them.
     */
    lateinit var memberPermissionsLayout: ViewGroup
    lateinit var startCompSwitch: Switch
    lateinit var invitesSwitch: Switch
    lateinit var headerPrimaryLabel: TextView
    lateinit var headerSecondaryLabel: TextView

    /**
     * The RelativeLayout children get no position rules, so they all stack from the top-left
     * corner and are drawn in declaration order. The toolbar therefore sits above the title, the
     * title above the header background, and all of these above the scroll view.
     */
    override fun createView(ui: AnkoContext<Any>): View = with(ui) {
        coordinatorLayout = coordinatorLayout {
            backgroundDrawable = SpireGradientDrawable(ctx)

            relativeLayout {

                mainScrollView = ankoView({ OpenScrollView(it) }, theme = -1) {
                    isVerticalScrollBarEnabled = false
                    // With clipping off, scrolled content can draw into padding and beyond child
                    // bounds instead of being cut at the edges.
                    clipChildren = false
                    clipToPadding = false

                    contentLayout = frameLayout {
                        clipChildren = false
                        clipToPadding = false
                    }.apply {
                        // Matches the parent's width and wraps its height, so the frame can grow
                        // taller than the scroller and be scrolled.
                        layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
                    }
                }.lparams (width = matchParent, height = matchParent)

                /**
                 * Header background
                 */
                headerBackgroundView = verticalLayout {
                    // Bottom gravity pushes the 1.5dp divider line to the lower edge of the bar.
                    gravity = Gravity.BOTTOM
                    backgroundColor = theme.actionBarBackground
                    alpha = 0f

                    view {
                        backgroundColor = theme.actionBarBackgroundLine
                    }.lparams (width = matchParent, height = dip(1.5f))
                }.lparams (width = matchParent, height = statusBarHeight + dip(82))

                /**
                 * Main header
                 */
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Starts the title 20dp below the status bar.
                    topPadding = statusBarHeight + dip(20)

                    headerPrimaryLabel = textView("League Settings") {
                        textColor = theme.infoScreenHeaderPrimaryLabel
                        textSize = 24f
                        includeFontPadding = false

                        // Medium-weight sans-serif face, normal style.
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    }.lparams (width = wrapContent, height = wrapContent)

                    /**
                     * Sub title label
                     */
                    headerSecondaryLabel = textView("Manage your league settings") {
                        textColor = theme.infoScreenHeaderSecondaryLabel
                        textSize = 14f
                        includeFontPadding = false
                    }.lparams (width = wrapContent, height = wrapContent) {
                        height = wrapContent
                        width = wrapContent

                        // Leaves a 2dp gap between the title and the subtitle.
                        topMargin = dip(2)
                    }
                }.lparams (width = matchParent, height = wrapContent)

                // The toolbar is empty and 55dp tall. Its top margin of status bar + 15dp means it
                // spans from status bar + 15 to status bar + 70dp. That range covers the title
                // block, which begins at status bar + 20dp, and the toolbar is drawn over it.
                toolbar = toolbar {
                }.lparams (width = matchParent, height = dip(55)) {
                    width = matchParent
                    height = dip(55)

                    topMargin = statusBarHeight + dip(15)
                }
            }.lparams(width = matchParent, height = matchParent)
        }

        // The coordinator is the root of the whole tree and is also what this method returns.
        coordinatorLayout
    }

    /**
     * Builds a detached vertical list. The caller must add the returned view to a parent itself.
     */
    fun createContentView(ui: Context): View = ui.linearLayout {
            directContentLayout = this
            id = genId()
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            orientation = LinearLayout.VERTICAL

            clipChildren = false
            clipToPadding = false

            bottomPadding = dip(20)
            // The header background ends at status bar + 82dp. At rest, the first content
            // therefore sits 8dp below it.
            topPadding = statusBarHeight + dip(90)
            leftPadding = dip(16)
            rightPadding = dip(16)

            // One pixel tall, so it adds almost no height above the league name section.
            scrollReferenceView = view {}.lparams(height = 1, width = matchParent)

            /**
             * League name section
             */
            textView("LEAGUE NAME") {
                textColor = theme.infoScreenHeaderPrimaryLabel
                textSize = 10f
                includeFontPadding = false
                typeface = Typeface.DEFAULT_BOLD

            }.lparams {
                width = matchParent
                height = wrapContent
            }

            linearLayout {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL

                leftPadding = dip(15)
                rightPadding = dip(15)

                // The same theme colour is passed as the first two arguments, giving the row a
                // card-style background.
                background = OpaqueButtonDrawable.generateStatefulDrawable(
                        theme.translucentCardBackground,
                        theme.translucentCardBackground,
                        0,
                        2,
                        theme.translucentCardHighlight)

                // Clicks land on the row's children, not on the row itself.
                isClickable = false

                // Emoji-capable label, created through the generic view initializer
                leagueNameLabel = AnkoInternals.initiateView(
                        wrapContextIfNeeded(AnkoInternals.getContext(this), 0), EmojiTextView::class.java).apply {
                    textColor = theme.translucentCardPrimaryLabel
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false
                    gravity = Gravity.CENTER_VERTICAL
                    singleLine = true
                    // Keeps a long league name on one line and ends it with an ellipsis.
                    ellipsize = TextUtils.TruncateAt.END
                    // Must run before lparams below, so the view already belongs to the row when
                    // its weighted params are assigned.
                    AnkoInternals.addView(this@linearLayout, this)
                }.lparams (width = 0, height = dip(61)) {
                    // Width 0 with weight 1 gives the label whatever the 40dp edit button leaves.
                    // For example, a 328dp row minus 30dp padding and 40dp leaves 258dp.
                    weight = 1f
                }

                leagueNameEditButton = textView {
                    textSize = 10f
                    textColor = theme.settingButtonLabel
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false
                    text = "EDIT"
                    gravity = Gravity.CENTER

                    this.background = OpaqueButtonDrawable.generateStatefulDrawable(
                            theme.settingButton,
                            0,
                            0,
                            2,
                            theme.settingButtonHighlight)

                    // While this button is GONE, the label takes the full inner width of the row.
                    visibility = View.GONE

                }.lparams (width = dip(40), height = dip(24))

            }.lparams {
                width = matchParent
                height = dip(61)

                topMargin = dip(10)
            }

            /**
             * Member permissions
             */
            memberPermissionsLayout = verticalLayout {
                // The whole permissions block starts hidden.
                visibility = View.GONE

                /**
                 * Member permissions header
                 */
                textView("MEMBER PERMISSIONS") {
                    textColor = theme.translucentCardPrimaryLabel
                    textSize = 10f
                    includeFontPadding = false
                    typeface = Typeface.DEFAULT_BOLD

                }.lparams {
                    width = matchParent
                    height = wrapContent

                    topMargin = dip(30)
                    bottomMargin = dip(11)
                }

                /**
                 * Send invite row
                 */
                linearLayout {

                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL

                    textView("Send Invitations") {
                        textSize = 17f
                        textColor = theme.settingPrimaryLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false

                    }.lparams {
                        // The label fills the remaining width, and the switch keeps a fixed 50dp
                        // at the right edge.
                        weight = 1f
                        width = 0
                        height = wrapContent
                    }

                    invitesSwitch = switch {
                        // Tints the thumb by multiplying it with the theme's "on" colour. The
                        // start-competition switch below is tinted the same way.
                        thumbDrawable.setColorFilter(theme.settingSliderThumbIconOn, PorterDuff.Mode.MULTIPLY)
                    }.lparams {
                        weight = 0f
                        width = dip(50)
                        height = wrapContent
                    }
                }.lparams {
                    height = wrapContent
                    width = matchParent
                }

                /**
                 * Send invitations detail
                 */
                textView("Allow members to invite others to the league") {
                    textSize = 10f
                    textColor = theme.settingSecondaryLabel
                    includeFontPadding = false

                }.lparams {
                    width = matchParent
                    height = wrapContent

                    topMargin = dip(2)
                    // The bottom margin separates this detail line from the start-competition row.
                    bottomMargin = dip(13)
                }

                /**
                 * Start comp row
                 */
                linearLayout {

                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL

                    textView("Start Competitions") {
                        textSize = 17f
                        textColor = theme.settingPrimaryLabel
                        typeface = Typeface.DEFAULT_BOLD
                        includeFontPadding = false

                    }.lparams {
                        weight = 1f
                        width = 0
                        height = wrapContent
                    }

                    startCompSwitch = switch {
                        thumbDrawable.setColorFilter(theme.settingSliderThumbIconOn, PorterDuff.Mode.MULTIPLY)
                    }.lparams {
                        weight = 0f
                        width = dip(50)
                        height = wrapContent
                    }
                }.lparams {
                    height = wrapContent
                    width = matchParent
                }

                /**
                 * Start comp detail
                 */
                textView("Allow members to start new competitions") {
                    textSize = 10f
                    textColor = theme.settingSecondaryLabel
                    includeFontPadding = false

                }.lparams {
                    width = matchParent
                    height = wrapContent

                    topMargin = dip(2)
                }
            }.lparams {
                width = matchParent
                height = wrapContent
            }

            /**
             * Actions header
             */
            textView("LEAGUE ACTIONS") {
                textColor = theme.translucentCardPrimaryLabel
                textSize = 10f
                includeFontPadding = false
                typeface = Typeface.DEFAULT_BOLD

            }.lparams {
                width = matchParent
                height = wrapContent

                // A 30dp top margin matches the gap above the member permissions header.
                topMargin = dip(30)
            }

            /**
             * Membership button
             */
            leagueMembershipActionButton = textView {

                textColor = theme.settingLargeButtonLabel
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                gravity = Gravity.CENTER

                background = OpaqueButtonDrawable.generateStatefulDrawable(
                        theme.settingLargeButton,
                        theme.settingLargeButtonBorder,
                        2,
                        2,
                        theme.settingLargeButtonHighlight)

            }.lparams {
                width = matchParent
                height = dip(61)

                // A 10dp gap under the actions header, the same as under the league name header.
                topMargin = dip(10)
            }

            /**
             * End competition button
             */
            endCompButton = textView("End Current Competition") {
                textColor = theme.settingLargeButtonLabel
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                gravity = Gravity.CENTER

                this.background = OpaqueButtonDrawable.generateStatefulDrawable(
                        theme.settingLargeButton,
                        theme.settingLargeButtonBorder,
                        2,
                        2,
                        theme.settingLargeButtonHighlight)

                // Starts hidden. When shown, it sits 15dp below the membership button.
                visibility = View.GONE

            }.lparams {
                width = matchParent
                height = dip(61)

                topMargin = dip(15)
            }
        }
}
