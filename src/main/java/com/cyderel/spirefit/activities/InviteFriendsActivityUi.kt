/*
 * Builds the invite-friends screen with Anko view builders and keeps references to its views in
 * lateinit fields for other code to use. createView builds the fixed frame: a full-screen scroll
 * view whose content frame is left empty, with a header background, title labels and a toolbar
 * layered above it. createContentView builds a separate, unattached column holding the
 * shareable-link card, the email form and a list for sent invites. createSentInviteView builds one
 * row for a single address. Each lateinit field can be read only after the method that assigns it
 * has run.
 */
package com.cyderel.spirefit.activities

import android.animation.LayoutTransition
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toolbar
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.asLightCommonButton
import com.cyderel.spirefit.components.autofitTextView
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.openScrollView
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.OpenScrollView
import me.grantland.widget.AutofitTextView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.design.coordinatorLayout

class InviteFriendsActivityUi : AnkoComponent<Context> {

    /**
     * Every row made by createSentInviteView gives its text view this same id, so a lookup must be
     * scoped to one row.
     */
    val EMAIL_FIELD_ID = 10001

    lateinit var toolbar : Toolbar
    lateinit var headerBackgroundView : View
    lateinit var headerPrimaryLabel : TextView
    lateinit var headerSecondaryLabel : TextView

    lateinit var emailHeader : View
    lateinit var emailField : EditText
    lateinit var linkLabel : AutofitTextView

    lateinit var shareLinkButton: TextView
    lateinit var disableLinkButton : TextView
    lateinit var createLinkButton : TextView
    lateinit var sendButton : View

    lateinit var mainScrollView : OpenScrollView
    lateinit var contentLayout : FrameLayout

    lateinit var scrollReferenceView : View

    lateinit var sentInvitesLayout : LinearLayout

    lateinit var coordinatorLayout : CoordinatorLayout

    /**
     * Children of the relative layout are drawn in the order they are added, so the scroll view
     * sits at the bottom and the header background, labels and toolbar are drawn over it. Scrolled
     * content therefore passes beneath the header.
     */
    override fun createView(ui: AnkoContext<Context>): View = with(ui) {
        coordinatorLayout = coordinatorLayout {
            backgroundDrawable = SpireGradientDrawable(ui.ctx)

            relativeLayout {
                mainScrollView = openScrollView {
                    isVerticalScrollBarEnabled = false

                    clipChildren = false
                    clipToPadding = false

                    // Left empty here; nothing in this class places the view from
                    // createContentView inside it.
                    contentLayout = frameLayout {
                        clipChildren = false
                        clipToPadding = false
                    }.lparams(matchParent, wrapContent)
                }.lparams(matchParent, matchParent)

                // The header starts fully transparent, and nothing in this class changes its
                // alpha. It is statusBarHeight plus 82dp tall. For example, with a 63px status bar
                // at 3x density it is 63 + 246 = 309px, and the toolbar's bottom edge at
                // statusBarHeight + 15dp + 55dp stays inside it.
                val headerBackground = verticalLayout {
                    gravity = Gravity.BOTTOM
                    backgroundColor = Core.theme.actionBarBackground
                    alpha = 0f

                    // A 1.5dp divider line, pushed to the header's bottom edge by the BOTTOM
                    // gravity.
                    view {
                        backgroundColor = Core.theme.actionBarBackgroundLine
                    }.lparams(matchParent, dip(1.5f))
                }.lparams(matchParent, statusBarHeight + context.dip(82))
                headerBackgroundView = headerBackground

                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topPadding = statusBarHeight + dip(20)

                    headerPrimaryLabel = textView {
                        textColor = Core.theme.infoScreenHeaderPrimaryLabel
                        textSize = 24f
                        includeFontPadding = false
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

                        this@textView.text = "Invite Friends"
                    }.lparams(wrapContent, wrapContent)

                    headerSecondaryLabel = textView {
                        textColor = Core.theme.infoScreenHeaderSecondaryLabel
                        textSize = 14f
                        includeFontPadding = false

                        text = "Share a link or email a league invitation"
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(2)
                    }
                }.lparams(matchParent, wrapContent)

                // Added last, so it is drawn above the labels and receives touches before them
                // where the two overlap.
                toolbar = toolbar().lparams {
                    height = dip(55)
                    width = matchParent
                    topMargin = statusBarHeight + dip(15)
                }
            }.lparams(matchParent, matchParent)
        }

        // with() returns its last expression, so the root coordinator is the view handed back to
        // Anko.
        coordinatorLayout
    }

    /**
     * Because the builder is called on a plain Context, the column is created without a parent,
     * and the caller decides where it goes. Calling this again reassigns every field it sets to
     * the new views.
     */
    fun createContentView(ui : Context): View = with(ui) {
        verticalLayout {
            topPadding = statusBarHeight + dip(20)
            leftPadding = dip(13)
            rightPadding = dip(13)
            // The effective top padding is statusBarHeight + 90dp, which starts the content 8dp
            // below the 82dp header.
            topPadding = statusBarHeight + dip(90)
            // The 700dp of empty space at the bottom gives the column room to scroll upward even
            // when its visible content is short.
            bottomPadding = dip(700)

            // A 1px marker at the very top of the content, below the padding; its on-screen
            // position changes as the content scrolls.
            scrollReferenceView = view() {

            }.lparams(matchParent, 1)

            textView {
                textColor = Core.theme.infoScreenHeaderSecondaryLabel
                textSize = 10f
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false

                text = "SHAREABLE LINK"
            }.lparams(matchParent, wrapContent) {
                leftMargin = dip(3)
                bottomMargin = dip(10)
            }

            // The card is 107dp tall with 16dp padding on every side, which leaves 75dp inside.
            // The 20dp link label at the top and the 36dp buttons at the bottom leave a 19dp gap
            // between them.
            relativeLayout {
                backgroundResource = R.drawable.league_background
                background = DrawableGenerator.getRoundedRect(context, 3f, Core.theme.cardBackground)
                setPadding(dip(16), dip(16), dip(16), dip(16))

                // Centered in the card and hidden (GONE) at first. It has no id because no sibling
                // positions itself relative to it.
                createLinkButton = textView {
                    asLightCommonButton()
                    textSize = 14f
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                    elevation = 2f
                    gravity = Gravity.CENTER

                    text = "Create Link"

                    visibility = View.GONE
                }.lparams {
                    centerInParent()
                    width = dip(139)
                    height = dip(36)
                }

                // The label is INVISIBLE rather than GONE, so it keeps its 20dp of layout space
                // even while hidden. The autofit view shrinks the text from 18 toward 11 until the
                // link fits on one line.
                linkLabel = autofitTextView() {
                    id = genId()

                    textColor = Core.theme.translucentCardPrimaryLabel
                    includeFontPadding = false
                    typeface = MEDIUM_TYPEFACE

                    text = "http://link.example"

                    singleLine = true
                    maxTextSize = 18f
                    setMinTextSize(11)

                    visibility = View.INVISIBLE
                }.lparams(matchParent, dip(20))

                // The button gets a generated id so that disableLinkButton can be placed to its
                // right.
                shareLinkButton = textView {
                    asLightCommonButton()
                    id = genId()
                    textSize = 14f
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                    elevation = 2f
                    gravity = Gravity.CENTER

                    text = "Share"

                    visibility = View.GONE
                }.lparams {
                    alignParentBottom()
                    width = dip(69)
                    height = dip(36)
                }

                // This button must be created after shareLinkButton, because its rightOf rule uses
                // that button's id.
                disableLinkButton = textView {
                    asLightCommonButton()
                    id = genId()
                    textSize = 14f
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                    elevation = 2f
                    gravity = Gravity.CENTER

                    text = "Disable"

                    visibility = View.GONE
                }.lparams {
                    alignParentBottom()
                    rightOf(shareLinkButton)
                    leftMargin = dip(16)
                    width = dip(69)
                    height = dip(36)
                }
            }.lparams(matchParent, dip(107)) {
                bottomMargin = dip(50)
                leftMargin = dip(3)
                rightMargin = dip(3)
            }

            emailHeader = textView {
                textColor = Core.theme.infoScreenHeaderSecondaryLabel
                textSize = 10f
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false

                text = "EMAIL INVITATIONS"
            }.lparams(matchParent, wrapContent) {
                leftMargin = dip(3)
                bottomMargin = dip(5)
            }

            emailField = editText {
                bottomPadding = dip(18)

                textColor = Core.theme.infoScreenBodyText
                textSize = 18f
                singleLine = true
                // Combining the text class with the email variation asks the keyboard for an email
                // layout.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                hintTextColor = Core.theme.infoScreenHeaderSecondaryLabel
                // Tints the field's default underline with the theme's sign-in line color.
                backgroundTintList = ColorStateList.valueOf(Core.theme.signInFieldLine)

                hint = "Enter Email Address"
            }.lparams(matchParent, wrapContent)

            sendButton = textView {
                asLightCommonButton()
                typeface = MEDIUM_TYPEFACE
                text = "Send Invitation"
                includeFontPadding = false
                gravity = Gravity.CENTER

            }.lparams(matchParent, wrapContent) {
                // The fixed 48dp height overrides the wrapContent passed in lparams.
                height = dip(48)
                leftMargin = dip(3)
                rightMargin = dip(3)
                topMargin = dip(25)
            }

            // Starts with no children. The LayoutTransition animates rows over 300ms whenever rows
            // are added to or removed from this layout.
            sentInvitesLayout = verticalLayout() {
                bottomPadding = dip(10)
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL

                val transitionAnim = LayoutTransition()
                transitionAnim.setDuration(300)
                layoutTransition = transitionAnim
            }.lparams(matchParent, wrapContent) {
                height = wrapContent
                topMargin = dip(25)
            }

        }
    }

    /**
     * Returns an unattached horizontal row whose text view shows the given address with the shared
     * EMAIL_FIELD_ID.
     */
    fun createSentInviteView(ui: Context, email : String): View = with(ui) {
        linearLayout {
            gravity = Gravity.CENTER_HORIZONTAL

            textView() {
                id = EMAIL_FIELD_ID
                textSize = 12f
                textColor = Core.theme.infoScreenBodyText
                includeFontPadding = false

                text = email

                gravity = Gravity.CENTER_VERTICAL
                // No compound drawable is set in this method; the 4dp gap applies only if one is
                // added later.
                compoundDrawablePadding = dip(4)

            }.lparams(wrapContent, wrapContent) {
                // The fixed 14dp height overrides the wrapContent passed in lparams, and
                // CENTER_VERTICAL keeps the 12sp text centered within that height.
                height = dip(14)
            }
        }
    }
}
