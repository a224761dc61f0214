/*
 * Builds the leagues screen's views with the Anko DSL in three pieces: the root screen, a column
 * of sections that starts hidden, and one card per league. createView builds a coordinator holding
 * a pull-to-refresh scroll area, a header background that starts transparent, title labels and a
 * toolbar. createContentView builds the column of invitations, "my leagues" and create-league
 * sections, all GONE until the caller shows them. createLeagueItem adds a card to a given parent
 * and returns a LeagueViewHolder whose buttons carry ActionFlowContainer tags. Each lateinit field
 * is set only while its method runs, so read it only after that method has run.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.design.widget.CoordinatorLayout
import android.support.text.emoji.widget.EmojiTextView
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toolbar

import com.cyderel.spirefit.PageIndicator
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.League
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.initiateView
import com.cyderel.spirefit.components.pluralize
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.components.utilities.ScrollCoordinator
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.InvitationPager
import com.cyderel.spirefit.views.OpenScrollView
import com.cyderel.spirefit.views.TargetedSwipeRefreshLayout

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.below
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.design.coordinatorLayout

/**
 * Keeps every view a caller needs as a lateinit field, so the activity can fill, show or animate
 * views after building them.
 */
class LeaguesActivityUi : AnkoComponent<Any> {

    /**
     * Assigned in createView; the content-column fields further down are assigned in
     * createContentView instead.
     */
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var swipeRefreshLayout: TargetedSwipeRefreshLayout
    lateinit var contentLayout: FrameLayout
    lateinit var mainScrollView: OpenScrollView
    lateinit var headerBackgroundView: View
    lateinit var headerPrimaryLabel: TextView
    lateinit var headerSecondaryLabel: TextView
    lateinit var toolbar: Toolbar

    /**
     * A one-pixel-tall view placed first in the content column, set in createContentView.
     */
    lateinit var scrollReferenceView: View
    lateinit var directContentLayout: ViewGroup
    lateinit var invitationsLayout: ViewGroup
    lateinit var invitationsPager: InvitationPager
    lateinit var invitationsPageIndicator: PageIndicator
    lateinit var leagueContainerLayout: ViewGroup
    lateinit var createLeagueLayout: View
    lateinit var createLeagueDivider: View
    lateinit var createLeagueButton: View

    /**
     * Within the root RelativeLayout, children without position rules all sit at the top-left, and
     * later siblings draw over earlier ones. That gives a back-to-front order of scroll view,
     * header background, title labels, then toolbar.
     */
    override fun createView(ui: AnkoContext<Any>) = with(ui) {
        coordinatorLayout {
            // The label makes the assignment go to the class property rather than to a name in the
            // DSL receiver's scope.
            this@LeaguesActivityUi.coordinatorLayout = this
            backgroundDrawable = SpireGradientDrawable(ui.ctx)

            swipeRefreshLayout = initiateView<TargetedSwipeRefreshLayout> {
                val refreshLayout = this
                // The spinner stops at statusBarHeight + 107dp, below the 82dp header.
                // statusBarHeight is added to a dip() result, so it is in pixels. With a 63-pixel
                // status bar and a density of 1, the offset is 63 + 107 = 170 pixels.
                this.setProgressViewEndTarget(true, statusBarHeight + dip(107))

                relativeLayout {
                    mainScrollView = ankoView({ OpenScrollView(it) }, theme = -1) {
                        isVerticalScrollBarEnabled = false
                        
                        // With clipping off, children can draw outside the scroll view's bounds
                        // and padding.
                        clipChildren = false
                        clipToPadding = false

                        // Makes the scroll view the refresh layout's target child; both views are
                        // then registered with the shared ScrollCoordinator instance.
                        refreshLayout.targetChild = this
                        val scrollCoordinator = ScrollCoordinator.getInstance()
                        scrollCoordinator.configureIntercepts(this)
                        scrollCoordinator.configureIntercepts(refreshLayout)
                        scrollCoordinator.setDragPreferentialModifier(2f)
                        // Horizontal drags over the invitations pager are left to the pager
                        scrollCoordinator.addScrollInterceptor(object : ScrollCoordinator.ScrollInterceptor {
                            override fun isIntercepting(ev: MotionEvent?, x: Float, y: Float, isHorizontalScroll: Boolean): Boolean {
                                // The lambda reads invitationsPager only when a touch arrives.
                                // createContentView must have run by then, or the lateinit read
                                // throws.
                                return scrollCoordinator.isHorizontalViewIntercepting(invitationsPager, x, y, isHorizontalScroll)
                            }
                        })

                        // Empty host for scrollable content; its height follows whatever is put
                        // inside it.
                        contentLayout = frameLayout {
                            clipChildren = false
                            clipToPadding = false
                        }.lparams(width = matchParent, height = wrapContent)
                    }.lparams {
                        width = matchParent
                        height = matchParent
                    }

                    // Header background: it starts at alpha 0, so it is invisible until something
                    // raises its alpha. Its height is statusBarHeight + 82dp.
                    linearLayout {
                        orientation = LinearLayout.VERTICAL
                        // Bottom gravity keeps the 1.5dp line at the header's lower edge.
                        gravity = Gravity.BOTTOM
                        backgroundColor = Core.theme.actionBarBackground
                        alpha = 0f

                        view {
                            backgroundColor = Core.theme.actionBarBackgroundLine
                        }.lparams(width = matchParent, height = dip(1.5f))
                    }.lparams {
                        width = matchParent
                        height = statusBarHeight + dip(82)
                    }.apply {
                        headerBackgroundView = this
                    }

                    // Title block; the top padding of statusBarHeight + 20dp keeps the labels
                    // below the status bar.
                    linearLayout {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        topPadding = statusBarHeight + dip(20)

                        headerPrimaryLabel = textView {
                            textColor = Core.theme.infoScreenHeaderPrimaryLabel
                            textSize = 24f
                            includeFontPadding = false
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            text = "Leagues"
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                        }

                        headerSecondaryLabel = textView {
                            textColor = Core.theme.infoScreenHeaderSecondaryLabel
                            textSize = 14f
                            includeFontPadding = false
                            this.text = "Create, manage, invite, and more"
                        }.lparams(width = wrapContent, height = wrapContent) {
                            topMargin = dip(2)
                        }

                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }

                    // The toolbar is 55dp tall and sits statusBarHeight + 15dp from the top. It
                    // overlaps the title block and is drawn over it because it is added last.
                    toolbar = toolbar {
                    }.lparams {
                        width = matchParent
                        height = dip(55)
                        topMargin = statusBarHeight + dip(15)
                    }

                }.lparams {
                    width = matchParent
                    height = matchParent
                }

            }.lparams {
                width = matchParent
                height = matchParent
            }

        }
    }

    /**
     * The linearLayout here is Anko's Context extension, which builds a view without a parent.
     * Nothing attaches the column, so the caller must add the returned view to a parent.
     */
    fun createContentView (ui: Context) = with(ui) {
        linearLayout {
            directContentLayout = this
            id = genId()

            // Layout params are set directly because the column has no parent here to supply them.
            layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
            orientation = LinearLayout.VERTICAL
            bottomPadding = dip(20)
            // The top padding of statusBarHeight + 90dp puts the first content 8dp below the
            // header's bottom edge at statusBarHeight + 82dp.
            topPadding = statusBarHeight + dip(90)

            clipChildren = false
            clipToPadding = false

            // Its height is 1 pixel, not 1dp.
            scrollReferenceView = view {
            }.lparams(width = matchParent, height = 1)

            // Invitations section, GONE until the caller makes it visible.
            invitationsLayout = linearLayout {
                id = genId()
                orientation = LinearLayout.VERTICAL
                visibility = View.GONE
                gravity = Gravity.CENTER_HORIZONTAL

                textView {
                    textColor = Core.theme.infoScreenHeaderPrimaryLabel
                    textSize = 10f
                    includeFontPadding = false
                    typeface = Typeface.DEFAULT_BOLD
                    text = "INVITATIONS"
                    leftPadding = dip(16)
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }

                // The pager has 16dp side padding and clipToPadding off, so neighbouring pages can
                // draw into the padding. pageMargin adds a 16dp gap between pages. The pager is
                // 137dp tall, the same height as a league card.
                invitationsPager = initiateView<InvitationPager> {
                    leftPadding = dip(16)
                    rightPadding = dip(16)
                    clipToPadding = false
                    pageMargin = dip(16)
                }.lparams {
                    width = matchParent
                    height = dip(137)
                    topMargin = dip(16)
                }

                // The indicator starts with zero dots. Linking it to the pager here lets the pager
                // reach it later.
                invitationsPageIndicator = initiateView<PageIndicator> {
                    setDrawableResources(R.drawable.invite_page_dot_selected, R.drawable.invite_page_dot_unselected)
                    setDotPadding(dip(7))
                    setDotCount(0)
                    // The label is needed because `this` inside the block is the PageIndicator.
                    this@LeaguesActivityUi.invitationsPager.pageIndicator = this
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    topMargin = dip(20)
                }

                view {
                    backgroundColor = Core.theme.thinDivider
                }.lparams {
                    width = matchParent
                    height = dip(1)
                    topMargin = dip(20)
                    bottomMargin = dip(18)
                    leftMargin = dip(16)
                    rightMargin = dip(16)
                }

            }.lparams {
                width = matchParent
                height = wrapContent
            }

            // "My leagues" section, GONE at first. Its only built child is the header label.
            // createLeagueItem sets LinearLayout.LayoutParams, which suit a LinearLayout parent
            // like this one.
            leagueContainerLayout = linearLayout {
                id = genId()
                orientation = LinearLayout.VERTICAL
                visibility = View.GONE
                leftPadding = dip(16)
                rightPadding = dip(16)

                textView {
                    id = genId()
                    textColor = Core.theme.infoScreenHeaderPrimaryLabel
                    textSize = 10f
                    includeFontPadding = false
                    typeface = Typeface.DEFAULT_BOLD
                    text = "MY LEAGUES"
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    bottomMargin = dip(16)
                }

            }.lparams {
                width = matchParent
                height = wrapContent
            }

            // Divider above the create-league card, also GONE at first, so the caller shows it
            // along with the card.
            createLeagueDivider = view {
                backgroundColor = Core.theme.thinDivider
                visibility = View.GONE
            }.lparams {
                width = matchParent
                height = dip(1)
                topMargin = dip(4)
                bottomMargin = dip(20)
                leftMargin = dip(16)
                rightMargin = dip(16)
            }

            // Rounded card with radius 2f. Its top padding is 20dp, but its bottom comes from the
            // button's own 20dp bottom padding.
            createLeagueLayout = linearLayout {
                orientation = LinearLayout.VERTICAL
                backgroundDrawable = DrawableGenerator.getRoundedRect(context, 2f, Core.theme.translucentCardBackground)
                topPadding = dip(20)
                leftPadding = dip(20)
                rightPadding = dip(20)
                gravity = Gravity.CENTER_HORIZONTAL
                visibility = View.GONE

                textView {
                    textColor = Core.theme.translucentCardPrimaryLabel
                    textSize = 14f
                    includeFontPadding = false
                    typeface = MEDIUM_TYPEFACE
                    text = "Want to create a league? You can invite others to join and compete in step competitions."
                }.lparams {
                    width = matchParent
                    height = wrapContent
                }

                // The field is typed as View even though a TextView is built here. The ripple
                // drawable gives touch feedback on the label.
                createLeagueButton = textView {
                    textColor = Core.theme.translucentCardActionLabel
                    textSize = 14f
                    typeface = MEDIUM_TYPEFACE
                    topPadding = dip(18)
                    bottomPadding = dip(20)
                    leftPadding = dip(20)
                    rightPadding = dip(20)
                    includeFontPadding = false
                    backgroundResource = R.drawable.background_dark_ripple
                    text = "Create League"
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                }

            }.lparams {
                width = matchParent
                height = wrapContent
                leftMargin = dip(16)
                rightMargin = dip(16)
            }

        }
    }

    /**
     * Builds one league card inside ui and fills it from league. A null league gives a null name,
     * "Member" pluralized with a count of 0, and a visible invite button.
     */
    fun createLeagueItem (ui: ViewGroup, league: League?): LeagueViewHolder = with(ui) {
        val viewHolder = LeagueViewHolder(league)

        // Anko's ViewGroup extension adds the new card to ui as a child.
        viewHolder.leagueLayout = relativeLayout {
            // Each card is 137dp tall with a 16dp gap below it. These are LinearLayout params, so
            // ui should be a LinearLayout.
            layoutParams = LinearLayout.LayoutParams(matchParent, dip(137)).apply {
                bottomMargin = dip(16)
            }

            backgroundDrawable = DrawableGenerator.getRoundedRect(context, 2f, Core.theme.translucentCardBackground)

            topPadding = dip(18)
            leftPadding = dip(16)
            rightPadding = dip(16)
            bottomPadding = dip(16)

            // Tagging the card with its holder lets code that only has the view get back to the
            // holder and its league.
            tag = viewHolder

            viewHolder.nameLabel = initiateView<EmojiTextView> {
                // The id is required because the member label is placed below this view with a
                // RelativeLayout rule.
                id = genId()
                textColor = Core.theme.translucentCardPrimaryLabel
                textSize = 18f
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                text = league?.name

            }.lparams {
                width = wrapContent
                height = wrapContent
            }

            viewHolder.memberLabel = textView {
                id = genId()
                textColor = Core.theme.translucentCardSecondaryLabel
                textSize = 14f
                includeFontPadding = false
                // A missing league or member count falls back to 0.
                text = pluralize("Member", league?.member_count ?: 0)

            }.lparams {
                below(viewHolder.nameLabel!!)
                topMargin = dip(6)
                width = wrapContent
                height = wrapContent
            }

            viewHolder.inviteButton = textView {
                // This id anchors the settings button's rightOf rule.
                id = genId()
                leftPadding = dip(16)
                rightPadding = dip(16)
                textColor = Core.theme.translucentCardButtonLabel
                textSize = 14f
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                gravity = Gravity.CENTER

                // The tag carries the action type and league, so a click handler can tell which
                // action and league were tapped.
                tag = ActionFlowContainer(ActionType.LEAGUE_INVITE, league)

                background = OpaqueButtonDrawable.generateStatefulDrawable(Core.theme.translucentCardButton,
                        Core.theme.translucentCardButton, Color.TRANSPARENT, rippleColor = Core.theme.translucentCardButtonHighlight)

                text = "Invite Friends"

                // Only an invite permission that is explicitly false hides the button. A null
                // league, membership, permissions or invite value all leave it visible. For
                // example, invite = null gives null != false, which is true, so the button is
                // VISIBLE.
                visibility = if (league?.my_membership?.permissions?.invite != false) View.VISIBLE else View.GONE

            }.lparams {
                // Pinned to the card's bottom edge; the settings button is placed to its right.
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                width = wrapContent
                height = dip(36)
                rightMargin = dip(8)
            }

            viewHolder.settingsButton = imageView {
                id = genId()
                scaleType = ImageView.ScaleType.CENTER

                // The icon is tinted with the same colour as the invite button's text, so both
                // buttons match.
                setImageDrawable(DrawableGenerator.getTintedDrawable(context, R.drawable.league_settings_icon,
                        Core.theme.translucentCardButtonLabel))

                // The tag carries the settings action and the league, the same pattern as the
                // invite button.
                tag = ActionFlowContainer(ActionType.LEAGUE_SHOW_SETTINGS, league)

                background = OpaqueButtonDrawable.generateStatefulDrawable(Core.theme.translucentCardButton,
                        Core.theme.translucentCardButton, Color.TRANSPARENT, rippleColor = Core.theme.translucentCardButtonHighlight)

            }.lparams {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                rightOf(viewHolder.inviteButton!!)
                rightMargin = dip(8)
                // A 36dp square, the same height as the invite button, so the two sit level on the
                // bottom edge.
                width = dip(36)
                height = dip(36)
            }

        }

        // The holder's label and button fields were set above, so the caller can update them
        // without searching the view tree.
        return viewHolder
    }
}
