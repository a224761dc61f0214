/*
 * Builds the main screen's view tree with the Anko layout DSL and keeps a reference to every view
 * the activity later needs to change. createView returns a coordinator layout holding a drawer
 * layout: its first child is a swipe-refresh layout wrapping a scroll view plus a header overlay,
 * and its second is a 304dp side menu pinned to the left. createContentView builds a second,
 * separate tree: a gradient header with hex views, streak and goal labels, a data rain view, a
 * divider and a lower area holding a sliding tab layout. Each lateinit field is assigned as its
 * view is built, so a field must not be read before the method that builds it has run. Scrolling
 * goes through the ScrollCoordinator instance, which is wired to both the scroll view and the
 * swipe layout, and the drawer and refresh state decide whether a scroll may proceed.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.support.design.widget.CoordinatorLayout
import android.support.text.emoji.widget.EmojiTextView
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import com.cyderel.spirefit.components.utilities.ScrollCoordinator
import com.cyderel.spirefit.components.wrapContextIfNeeded
import com.cyderel.spirefit.utilities.SpireGradientDrawable
import com.cyderel.spirefit.views.CompositeBitmapBiew
import com.cyderel.spirefit.views.DataRainView
import com.cyderel.spirefit.views.GradientView
import com.cyderel.spirefit.views.HexViewCollection
import com.cyderel.spirefit.views.OpenScrollView
import com.cyderel.spirefit.views.OpenSwipeRefreshLayout
import com.cyderel.spirefit.views.ProBadgeView
import com.cyderel.spirefit.views.SlidingTabLayout

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import com.cyderel.spirefit.components.alignBottom
import com.cyderel.spirefit.components.lparam
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import com.cyderel.spirefit.components.alignTop
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.design.coordinatorLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalScrollView
import org.jetbrains.anko.imageView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.support.v4.drawerLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * Every color comes from roveTheme. The fields are split between the two build methods: the hex,
 * streak, goal, data rain, lower layout, divider and tab fields are set only by createContentView,
 * and the rest only by createView.
 */
class MainActivityUi(val roveTheme: Theme) : AnkoComponent<Context> {
    /**
     * Root of the tree that createView returns, stored so callers can reach it without walking the
     * hierarchy.
     */
    lateinit var coordinatorLayout : CoordinatorLayout
    /**
     * DrawerLayout treats the child whose layout gravity is LEFT as the drawer and the other child
     * as content. The scroll interceptor below reads its open state.
     */
    lateinit var drawerLayout : DrawerLayout

    /**
     * The fields from here to dataRainView stay uninitialized until createContentView runs.
     */
    lateinit var hexGradientView : GradientView
    lateinit var hexViewCollection : HexViewCollection
    lateinit var streakLabel : TextView
    lateinit var streakHeaderLabel : TextView
    lateinit var goalHeaderLabel : TextView
    lateinit var goalLabel : TextView
    lateinit var goalLayout : LinearLayout
    lateinit var dataRainView : DataRainView

    /**
     * The fields from here to menuAdComposite belong to the header overlay and the side menu, and
     * createView fills them all.
     */
    lateinit var dateLabel : TextView
    lateinit var headerBackgroundView : View
    lateinit var hamburger : ImageView
    lateinit var unreadCountDashLabel : TextView
    lateinit var shareLayout : LinearLayout
    lateinit var drawerHeaderBackground : View
    lateinit var menuNameLabel : TextView
    lateinit var menuProSinceLabel : TextView
    lateinit var menuProfileImage : ImageView
    lateinit var menuAvatarProBadge : ProBadgeView
    lateinit var menuAdLabel : TextView
    lateinit var menuAdLine : View
    lateinit var menuAdComposite : CompositeBitmapBiew

    lateinit var lowerLayout : ViewGroup
    lateinit var activityLayout : LinearLayout
    lateinit var activityCountMenuLabel : TextView
    lateinit var leaguesLayout : LinearLayout
    lateinit var inviteCountMenuLabel : TextView
    lateinit var divider : View

    /**
     * These are wired together inside createView. The swipe layout's scroll target is the scroll
     * view, and both are registered with the coordinator.
     */
    lateinit var scrollLayout : OpenScrollView
    lateinit var scrollCoordinator : ScrollCoordinator
    lateinit var swipeRefreshLayout : OpenSwipeRefreshLayout
    lateinit var tabLayout : SlidingTabLayout
    lateinit var settingsLayout : LinearLayout
    lateinit var signOutLayout : LinearLayout

    lateinit var shareAppButton : View
    lateinit var leaveReviewButton : View

    /**
     * with(ui) makes the AnkoContext the DSL receiver, so the outer coordinatorLayout call adds
     * its result to ui, and the block's value is returned as the root view. The order of children
     * inside drawerLayout matters: content comes first, and the drawer panel comes second with
     * gravity LEFT.
     */
    override fun createView(ui: AnkoContext<Context>): View = with(ui) {
        coordinatorLayout {
            coordinatorLayout = this
            topPadding = 0

            drawerLayout {
                drawerLayout = this

                // The swipe@ label lets nested blocks reach this layout as this@swipe. theme = -1
                // is passed to ankoView so the view is created with the surrounding context.
                swipeRefreshLayout = ankoView({ ctx -> OpenSwipeRefreshLayout(ctx) }, theme = -1) swipe@{
                    relativeLayout {
                        ankoView({ ctx -> OpenScrollView(ctx) }, theme = -1) {
                            scrollLayout = this
                            isVerticalScrollBarEnabled = false
                            // Links the refresh layout to the scroll view inside the relative
                            // layout. Because the scroll view is not its direct child, the refresh
                            // layout needs this link to follow it.
                            this@swipe.setScrollTarget(this)
                            // getInstance returns the coordinator held by ScrollCoordinator itself
                            // rather than a new one. State configured here is therefore kept in
                            // that shared instance.
                            scrollCoordinator = ScrollCoordinator.getInstance()
                            scrollCoordinator.configureIntercepts(this)
                            scrollCoordinator.configureIntercepts(this@swipe)
                            scrollCoordinator.setDragPreferentialModifier(2.0f)
                            // Holds back content scrolling while the side menu is open or a refresh is running
                            scrollCoordinator.addScrollInterceptor(ScrollCoordinator.ScrollInterceptor { _, _, _, _ ->
                                this@drawerLayout.isDrawerOpen(Gravity.LEFT) || this@swipe.isRefreshing
                            })
                            // This interceptor also receives this UI object, so through it the
                            // interceptor can reach every field of this class. That includes
                            // fields set only by createContentView.
                            scrollCoordinator.addScrollInterceptor(MainActivityUiScrollInterceptor(this@swipe, this@drawerLayout, ui, this@MainActivityUi))
                        }.lparam { width = matchParent; height = matchParent }

                        // The header overlay is added after the scroll view in the same
                        // RelativeLayout, so it is drawn on top of the scrolled content. Its
                        // height is statusBarHeight + 58dp, for example 24 + 58 = 82dp with a 24dp
                        // status bar.
                        relativeLayout {
                            // The header starts fully transparent (alpha 0). Bottom gravity puts
                            // the 1.5dp line at the lower edge of the header area.
                            headerBackgroundView = linearLayout {
                                orientation = LinearLayout.VERTICAL
                                gravity = Gravity.BOTTOM
                                backgroundColor = roveTheme.actionBarBackground
                                alpha = 0f

                                view {
                                    backgroundColor = roveTheme.actionBarBackgroundLine
                                }.lparam { width = matchParent; height = dip(1.5f) }
                            }.lparam { height = matchParent; width = matchParent }

                            // The hamburger box is 55x30dp, placed 15dp below the status bar.
                            // CENTER scaling keeps the icon at its own size inside a larger touch
                            // area.
                            imageView {
                                hamburger = this
                                setImageDrawable(DrawableGenerator.getTintedDrawable(this.context, R.drawable.side_menu_hamburger, roveTheme.actionBarIcon))
                                scaleType = ImageView.ScaleType.CENTER
                            }.lparam {
                                topMargin = statusBarHeight + dip(15)
                                width = dip(55)
                                height = dip(30)
                            }

                            // The badge is hidden until there is an unread count to show. Its 24dp
                            // oval covers x 12..36 and y statusBar+17..41, which falls inside the
                            // hamburger's 0..55 by statusBar+15..45 box. Because the badge is
                            // added later, it is drawn over the icon.
                            unreadCountDashLabel = textView {
                                visibility = View.GONE
                                textSize = 13f
                                textColor = roveTheme.actionBarIconText
                                includeFontPadding = false
                                gravity = Gravity.CENTER
                                backgroundDrawable = ShapeDrawable(OvalShape()).apply { paint.color = roveTheme.actionBarIcon }
                            }.lparam(width = dip(24), height = dip(24)) {
                                topMargin = statusBarHeight + dip(17)
                                leftMargin = dip(12)
                            }

                            // The label is pushed down with top padding rather than a margin, so
                            // the whole area from the top is part of the view. It is centered
                            // horizontally and stays empty until text is assigned.
                            dateLabel = textView {
                                textSize = 14f
                                textColor = roveTheme.historyPrimaryLabel
                                typeface = MEDIUM_TYPEFACE
                                includeFontPadding = false
                                topPadding = statusBarHeight + dip(21)
                                text = ""
                            }.lparam { centerHorizontally() }

                            // Padding of 15–16dp around the share icon enlarges the ripple and
                            // touch area beyond the icon itself. The topMargin of statusBarHeight
                            // keeps it clear of the status bar, and it is pinned to the right
                            // edge.
                            shareLayout = linearLayout {
                                orientation = LinearLayout.VERTICAL
                                leftPadding = dip(15)
                                rightPadding = dip(15)
                                topPadding = dip(16)
                                bottomPadding = dip(15)
                                backgroundResource = R.drawable.background_ripple

                                imageView {
                                    setImageDrawable(DrawableGenerator.getTintedDrawable(this.context, R.drawable.share_icon, roveTheme.actionBarIcon))
                                }.lparam(width = wrapContent, height = wrapContent) {}
                            }.lparam { topMargin = statusBarHeight; alignParentRight() }
                        }.lparam(width = matchParent, height = statusBarHeight + dip(58)) {}
                    }.lparam { width = matchParent; height = matchParent }
                }.lparam { width = matchParent; height = matchParent }

                // Clickable, so touches on empty parts of the open drawer are consumed here
                // instead of reaching the content beneath it.
                relativeLayout {
                    backgroundColor = roveTheme.sideMenuBackground
                    isClickable = true

                    // genId gives the view an id, which RelativeLayout rules need: the name label
                    // uses alignBottom and the item list uses below against this view. The header
                    // area is 304x172dp.
                    drawerHeaderBackground = imageView {
                        id = genId()
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }.lparam(width = dip(304), height = dip(172)) {}

                    // Custom views without a DSL function are built with
                    // AnkoInternals.initiateView and then attached with AnkoInternals.addView,
                    // which is the same pair of calls the DSL makes. The id is set before
                    // alignTop(menuAdComposite) is used further down, since a relative rule needs
                    // an id. Four tinted bitmaps are added in this order.
                    menuAdComposite = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), CompositeBitmapBiew::class.java).apply {
                        id = genId()
                        background = OpaqueButtonDrawable.generateCard()

                        addTintedBitmap(R.drawable.rove_menu_banner_circles, roveTheme.bannerStarCircles)
                        addTintedBitmap(R.drawable.rove_menu_banner_hexagons, roveTheme.bannerStarHexagons)
                        addTintedBitmap(R.drawable.rove_menu_banner_triangles, roveTheme.bannerStarTriangles)
                        addTintedBitmap(R.drawable.rove_menu_banner_squares, roveTheme.bannerStarSquares)
                    }.also { AnkoInternals.addView(this, it) }.lparam(width = matchParent, height = dip(150)) {
                        alignParentBottom()
                        leftMargin = dip(15)
                        rightMargin = dip(15)
                        bottomMargin = dip(20)
                    }

                    // This badge is placed on the card rather than over the avatar. Its 69dp
                    // square starts 21dp below the card's top edge, so it reaches 90dp into the
                    // card. Its stroke uses rounded joins, caps and corners of 3dp.
                    AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), ProBadgeView::class.java).apply {
                        strokePaint.color = roveTheme.proBadgeIcon
                        strokePaint.strokeWidth = dip(2).toFloat()
                        strokePaint.strokeJoin = Paint.Join.ROUND
                        strokePaint.strokeCap = Paint.Cap.ROUND
                        strokePaint.pathEffect = CornerPathEffect(dip(3).toFloat())
                        bitmap = BitmapFactory.decodeResource(resources, R.drawable.pro_rocket_banner_icon)
                        bitmapVerticalOffset = dip(3)
                    }.also { AnkoInternals.addView(this, it) }.lparam(width = dip(69), height = dip(69)) {
                        alignTop(menuAdComposite)
                        centerHorizontally()
                        topMargin = dip(21)
                    }

                    // 107dp from the card's top is 17dp below the badge's bottom edge (21 + 69 =
                    // 90). The label's text is left empty here.
                    menuAdLabel = textView {
                        id = genId()
                        textColor = roveTheme.cardPrimaryLabel
                        textSize = 14f
                        typeface = MEDIUM_TYPEFACE
                        includeFontPadding = false

                    }.lparam(width = wrapContent, height = wrapContent) {
                        alignTop(menuAdComposite)
                        centerHorizontally()
                        topMargin = dip(107)
                    }

                    // A 26x1dp centered rule placed 12dp under the card label.
                    menuAdLine = view {
                        id = genId()
                        backgroundColor = roveTheme.infoScreenBodyLink
                    }.lparam(width = dip(26), height = dip(1)) {
                        below(menuAdLabel)
                        centerHorizontally()
                        topMargin = dip(12)
                    }

                    // This label is also positioned below menuAdLabel, only 4dp down. It is hidden
                    // by default.
                    menuProSinceLabel = textView {
                        id = genId()
                        textColor = roveTheme.proBadgeIcon
                        textSize = 10f
                        includeFontPadding = false
                        visibility = View.GONE
                    }.lparam(width = wrapContent, height = wrapContent) {
                        topMargin = dip(4)
                        below(menuAdLabel)
                        centerHorizontally()
                    }

                    // EmojiTextView is built through initiateView because no DSL helper exists for
                    // it. It shows one line and ends long names with an ellipsis, and it sits 19dp
                    // above the bottom of the header image.
                    menuNameLabel = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), EmojiTextView::class.java).apply {
                        textSize = 14f
                        textColor = roveTheme.sideMenuNameLabel
                        includeFontPadding = false
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        rightPadding = dip(15)
                    }.also { AnkoInternals.addView(this, it) }.lparam(width = wrapContent, height = wrapContent) {
                        bottomMargin = dip(19)
                        leftMargin = dip(15)
                        alignBottom(drawerHeaderBackground)
                    }

                    // A 64dp circular avatar, 16dp below the status bar. CENTER_CROP fills the
                    // circle without distortion.
                    menuProfileImage = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), CircleImageView::class.java).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }.also { AnkoInternals.addView(this, it) }.lparam(width = dip(64), height = dip(64)) {
                        topMargin = statusBarHeight + dip(16)
                        leftMargin = dip(15)
                    }

                    // The 26dp badge covers x 13..39 and y statusBar+59..85. It overlaps the
                    // avatar's lower-left corner, since the avatar spans x 15..79 and y
                    // statusBar+16..80. The stroke matches the menu background, which outlines the
                    // badge against the avatar. It is hidden by default.
                    menuAvatarProBadge = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), ProBadgeView::class.java).apply {
                        strokePaint.strokeWidth = dip(2).toFloat()
                        strokePaint.color = roveTheme.sideMenuBackground
                        bitmap = BitmapFactory.decodeResource(resources, R.drawable.pro_rocket_large)
                        visibility = View.GONE
                    }.also { AnkoInternals.addView(this, it) }.lparam(width = dip(26), height = dip(26)) {
                        topMargin = statusBarHeight + dip(59)
                        leftMargin = dip(13)
                    }

                    // The vertical item list is placed directly below the header image by the rule
                    // at the end of this block.
                    linearLayout {
                        orientation = LinearLayout.VERTICAL

                        // Builds a side menu row with an icon and a label
                        val createMenuItem = { iconId: Int, title: String ->
                            linearLayout {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL
                                rightPadding = dip(16)
                                backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.sideMenuBackground, roveTheme.sideMenuBackground, 0, 0, roveTheme.sideMenuItemHighlight)

                                imageView {
                                    setImageDrawable(DrawableGenerator.getTintedDrawable(this.context, iconId, roveTheme.sideMenuItemIcon))
                                }.lparam {
                                    height = dip(24)
                                    width = dip(24)
                                    weight = 0f
                                    leftMargin = dip(15)
                                    rightMargin = dip(30)
                                }

                                textView {
                                    textSize = 14f
                                    textColor = roveTheme.sideMenuItemLabel
                                    includeFontPadding = false
                                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                    text = title
                                }.lparam { height = wrapContent; width = 0; weight = 1f }
                            }.lparam { width = matchParent; height = dip(50) }
                        }

                        // Divider at the top of the list, 304dp wide with 10dp below it.
                        view {
                            id = genId()
                            backgroundColor = roveTheme.sideMenuDivider
                        }.lparam(width = dip(304), height = dip(1f)) {
                            bottomMargin = dip(10)
                        }

                        // The label has width 0 and weight 1, so it takes all the spare width.
                        // That pushes the count bubble against the 16dp right padding.
                        activityLayout = linearLayout {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            rightPadding = dip(16)
                            backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.sideMenuBackground, roveTheme.sideMenuBackground, 0, 0, roveTheme.sideMenuItemHighlight)

                            imageView {
                                setImageDrawable(DrawableGenerator.getTintedDrawable(this.context, R.drawable.activities_icon, roveTheme.sideMenuItemIcon))
                            }.lparam {
                                height = dip(24)
                                width = dip(24)
                                weight = 0f
                                leftMargin = dip(15)
                                rightMargin = dip(30)
                            }

                            textView {
                                textSize = 14f
                                textColor = roveTheme.sideMenuItemLabel
                                includeFontPadding = false
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                text = "Activity"
                            }.lparam { height = wrapContent; width = 0; weight = 1f }

                            // The bubble stays hidden until there is a count to show.
                            activityCountMenuLabel = textView {
                                textSize = 13f
                                textColor = roveTheme.sideMenuBubbleLabel
                                includeFontPadding = false
                                gravity = Gravity.CENTER
                                backgroundResource = R.drawable.invite_bubble_dark
                                backgroundDrawable = ShapeDrawable(OvalShape()).apply { paint.color = roveTheme.sideMenuBubble }
                                visibility = View.GONE
                            }.lparam(width = dip(24), height = dip(24)) {}
                        }.lparam(width = matchParent, height = dip(50)) {}

                        // Same structure as the Activity row: icon, label filling the spare width,
                        // and a hidden count bubble.
                        leaguesLayout = linearLayout {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            rightPadding = dip(16)
                            backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.sideMenuBackground, roveTheme.sideMenuBackground, 0, 0, roveTheme.sideMenuItemHighlight)

                            imageView {
                                setImageDrawable(DrawableGenerator.getTintedDrawable(this.context, R.drawable.leagues_icon, roveTheme.sideMenuItemIcon))
                            }.lparam {
                                height = dip(24)
                                width = dip(24)
                                weight = 0f
                                leftMargin = dip(15)
                                rightMargin = dip(30)
                            }

                            textView {
                                textSize = 14f
                                textColor = roveTheme.sideMenuItemLabel
                                includeFontPadding = false
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                text = "Leagues"
                            }.lparam { height = wrapContent; width = 0; weight = 1f }

                            inviteCountMenuLabel = textView {
                                textSize = 13f
                                textColor = roveTheme.sideMenuBubbleLabel
                                includeFontPadding = false
                                gravity = Gravity.CENTER
                                backgroundResource = R.drawable.invite_bubble_dark
                                backgroundDrawable = ShapeDrawable(OvalShape()).apply { paint.color = roveTheme.sideMenuBubble }
                                visibility = View.GONE
                            }.lparam(width = dip(24), height = dip(24)) {}
                        }.lparam(width = matchParent, height = dip(50)) {}

                        // Built through createMenuItem, which has already added the row to the
                        // list. apply only sets its visibility explicitly.
                        settingsLayout = createMenuItem(R.drawable.settings_icon, "Settings").apply {
                            visibility = View.VISIBLE
                        }

                        // This row starts hidden. Its icon is 22dp with margins of 20 and 27, so
                        // the label begins at 20 + 22 + 27 = 69dp, the same x as the other rows
                        // (15 + 24 + 30 = 69).
                        signOutLayout = linearLayout {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.sideMenuBackground, roveTheme.sideMenuBackground, 0, 0, roveTheme.sideMenuItemHighlight)
                            visibility = View.GONE

                            imageView {
                                setImageDrawable(DrawableGenerator.getTintedDrawable(this.context, R.drawable.sign_out_icon, roveTheme.sideMenuItemIcon))
                            }.lparam {
                                height = dip(22)
                                width = dip(22)
                                weight = 0f
                                leftMargin = dip(20)
                                rightMargin = dip(27)
                            }

                            textView {
                                textSize = 14f
                                textColor = roveTheme.sideMenuItemLabel
                                includeFontPadding = false
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                text = "Sign Out"
                            }.lparam { height = wrapContent; width = 0; weight = 1f }
                        }.lparam(width = matchParent, height = dip(50)) {}

                        // A full-width divider 15dp under the last item, separating the menu items
                        // from the text links.
                        view { backgroundColor = roveTheme.sideMenuDivider }.lparam(width = matchParent, height = dip(1f)) { topMargin = dip(15) }

                        // A plain text link styled like a menu row, with the same pressed
                        // highlight. Its 18dp left padding insets the text.
                        shareAppButton = textView {
                            textSize = 14f
                            textColor = roveTheme.sideMenuLink
                            topPadding = dip(11)
                            bottomPadding = dip(11)
                            leftPadding = dip(18)
                            includeFontPadding = false
                            typeface = MEDIUM_TYPEFACE
                            backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.sideMenuBackground, roveTheme.sideMenuBackground, 0, 0, roveTheme.sideMenuItemHighlight)

                            text = "Share Rove with friends"
                        }.lparam(width = matchParent, height = wrapContent) { topMargin = dip(15) }

                        leaveReviewButton = textView {
                            textSize = 14f
                            textColor = roveTheme.sideMenuLink
                            topPadding = dip(11)
                            bottomPadding = dip(11)
                            leftPadding = dip(18)
                            includeFontPadding = false
                            typeface = MEDIUM_TYPEFACE
                            backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(roveTheme.sideMenuBackground, roveTheme.sideMenuBackground, 0, 0, roveTheme.sideMenuItemHighlight)

                            text = "Leave a review"
                            // dip(600) converts 600dp to pixels for this display, and that value
                            // is compared with the screen height in pixels. At a density of 2.0
                            // the threshold is 1200px, so a screen 1100px tall hides the link. The
                            // check is made once, when the view is built.
                            visibility = if (ui.ctx.resources.displayMetrics.heightPixels < dip(600)) {
                                View.GONE
                            } else {
                                View.VISIBLE
                            }
                        }.lparam(width = matchParent, height = wrapContent) { topMargin = dip(0)}

                    }.lparam(width = matchParent, height = wrapContent) { below(drawerHeaderBackground) }

                }.lparam(width = dip(304), height = matchParent)  {
                    // LEFT gravity makes this panel the left drawer, and
                    // isDrawerOpen(Gravity.LEFT) in the scroll interceptor refers to it.
                    gravity = Gravity.LEFT
                }
            }.lparam { width = matchParent; height = matchParent }
        }
    }

    /**
     * This tree is separate from createView's result and has to be built for the hex, goal, data
     * rain, divider, lower layout and tab fields to be set. Inside the outer RelativeLayout the
     * gradient header and the goal overlay share the same height and overlap. The data rain view
     * sits at the top over both, the divider goes below the gradient header, and lowerLayout goes
     * below the divider.
     */
    fun createContentView(ui: Context): View = with(ui) {
        relativeLayout {
            // The id is needed for the divider's below(hexGradientLayout) rule. The padding keeps
            // children clear of the status bar and of the bottom edge.
            val hexGradientLayout = relativeLayout { id = genId()
                topPadding = statusBarHeight + dip(15); bottomPadding = dip(15)

                // The negative margins cancel the parent's padding, so the gradient fills the
                // whole header. With a 24dp status bar, the parent's top padding of 39dp is offset
                // by a -39dp margin.
                hexGradientView = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), GradientView::class.java).apply {
                    startColor = roveTheme.historyBackgroundGradientStart
                    endColor = roveTheme.historyBackgroundGradientEnd
                }.also { AnkoInternals.addView(this, it) }.lparam(width = matchParent, height = matchParent) {
                    topMargin = -(statusBarHeight + dip(15)); bottomMargin = -dip(15)
                }

                // 240dp tall and 25dp below the padded top. The inner bottom padding given to the
                // collection equals statusBarHeight.
                hexViewCollection = ankoView({ HexViewCollection(it) }, theme = -1) {
                    setBottomInnerPadding(statusBarHeight)
                }.lparam(width = matchParent, height = dip(240)) { topMargin = dip(25) }

                // alignParentBottom respects the parent's 15dp bottom padding, so the label sits
                // 15dp above the header's lower edge. The header label is stacked above it and
                // indented 1dp more.
                streakLabel = textView {
                    id = genId()
                    textSize = 14f
                    textColor = roveTheme.historyPrimaryLabel
                    includeFontPadding = false
                    text = ""
                }.lparam(width = wrapContent, height = wrapContent) {
                    alignParentBottom()
                    leftMargin = dip(15)
                }

                streakHeaderLabel = textView {
                    id = genId()
                    textSize = 10f
                    textColor = roveTheme.historySecondaryLabel
                    includeFontPadding = false
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    text = "STREAK"
                }.lparam(width = wrapContent, height = wrapContent) {
                    above(streakLabel)
                    leftMargin = dip(16)
                }
            }.lparam(width = matchParent, height = dip(295) + statusBarHeight) { }

            // A transparent layer with the same height as the gradient header. It is drawn over it
            // so the goal block can sit at the bottom right.
            relativeLayout {
                backgroundColor = Color.TRANSPARENT
                topPadding = statusBarHeight

                // The labels are right-aligned, and their 16dp and 15dp right margins mirror the
                // 16dp and 15dp left margins of the streak labels. The ripple background makes the
                // whole block respond to touch.
                goalLayout = linearLayout {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.RIGHT
                    leftPadding = dip(15); topPadding = dip(15); bottomPadding = dip(15)
                    backgroundResource = R.drawable.background_ripple

                    goalHeaderLabel = textView {
                        id = genId()
                        textSize = 10f
                        textColor = roveTheme.historySecondaryLabel
                        includeFontPadding = false
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        text = "MY GOAL"
                    }.lparam(width = wrapContent, height = wrapContent) {
                        rightMargin = dip(16)
                    }

                    goalLabel = textView {
                        id = genId()
                        textSize = 14f
                        textColor = roveTheme.historyPrimaryLabel
                        includeFontPadding = false
                        text = ""
                    }.lparam(width = wrapContent, height = wrapContent) {
                        rightMargin = dip(15)
                    }
                }.lparam(width = wrapContent, height = wrapContent) {
                    alignParentBottom(); alignParentRight()
                }
            }.lparam(width = matchParent, height = dip(295) + statusBarHeight) {}

            // With no relative rules this view sits at the top-left and spans 110dp. Because it is
            // added after both header layers, it is drawn over them.
            dataRainView = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), DataRainView::class.java)
                    .also { AnkoInternals.addView(this, it) }.lparam(width = matchParent, height = dip(110)) {}

            // A 1dp line directly under the gradient header, whose id this rule relies on.
            divider = view {
                id = genId()
                backgroundColor = roveTheme.historyDivider
            }.lparam(width = matchParent, height = dip(1)) {
                below(hexGradientLayout)
            }

            // The minimum height equals the screen height in pixels, so this area is at least one
            // screen tall whatever it contains. Children may draw into the 100dp bottom padding
            // because clipping to padding is turned off.
            lowerLayout = linearLayout {
                id = genId()
                orientation = LinearLayout.VERTICAL
                background = SpireGradientDrawable(ui)
                bottomPadding = dip(100); topPadding = dip(10)
                clipToPadding = false; clipChildren = false
                minimumHeight = ui.resources.displayMetrics.heightPixels

                // A 60dp horizontal strip with 16dp side padding. Because clipping is off, the
                // tabs stay visible when scrolled into the padding.
                horizontalScrollView {
                    isHorizontalScrollBarEnabled = false
                    leftPadding = dip(16); rightPadding = dip(16)
                    clipToPadding = false; clipChildren = false

                    // The tab layout gets its surrounding HorizontalScrollView through
                    // parentScrollView. delayChangeResponse is turned off here.
                    tabLayout = AnkoInternals.initiateView(wrapContextIfNeeded(AnkoInternals.getContext(this), 0), SlidingTabLayout::class.java).apply {
                        topPadding = dip(5); bottomPadding = dip(11)
                        delayChangeResponse = false
                        parentScrollView = this@horizontalScrollView
                        clipToPadding = false; clipChildren = false
                    }.also { AnkoInternals.addView(this, it) }.lparam(width = wrapContent, height = matchParent) {}

                }.lparam(width = matchParent, height = dip(60)) {}
            }.lparam(width = matchParent, height = wrapContent) {
                below(divider)
            }
        }
    }
}
