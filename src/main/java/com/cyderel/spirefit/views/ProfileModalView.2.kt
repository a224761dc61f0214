/*
 * Builds and runs a member-profile bottom sheet: one scrollable layout, made in code once and
 * reused each time it is shown, with an avatar, a name, three stat columns and reaction controls.
 * populate clears the previous member's state, loads the avatar and name, and then fetches the
 * profile off the main thread, passing the result to PopulateCallback. show puts the same layout
 * into a new RoveBottomSheetDialog on every call. Cancelling that dialog (touch outside, back, or
 * the sheet reaching its hidden state) leads to hide, which scrolls back to the avatar and slides
 * the sheet away. revealReactions swaps the waiting state for stats and reactions, and the
 * createEmoji helpers add reaction views that share one touch listener.
 */
package com.cyderel.spirefit.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.widget.NestedScrollView
import android.text.TextUtils
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.jakewharton.rxbinding.support.v4.widget.RxNestedScrollView
import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.LeaderboardMember
import com.cyderel.spirefit.components.genId
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.appUsableScreenSize
import com.cyderel.spirefit.components.circleImageView
import com.cyderel.spirefit.components.emojiTextView
import com.cyderel.spirefit.components.lparamsRelative
import com.cyderel.spirefit.components.proBadgeView
import com.cyderel.spirefit.components.reactiveRelativeLayout
import com.cyderel.spirefit.components.thumbChart
import com.cyderel.spirefit.components.timedProgressView
import com.cyderel.spirefit.components.toPx
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.views.ThumbChart
import com.cyderel.spirefit.transitions.SlideDistance

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.sameLeft
import org.jetbrains.anko.sameTop
import org.jetbrains.anko.view
import org.jetbrains.anko.textView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.horizontalScrollView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.support.v4.nestedScrollView

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The context is used for Glide, dp conversion and the dialog. messageParentView is kept as a
 * public property.
 */
class ProfileModalView(val context: Context, val messageParentView: ViewGroup) {

    /**
     * Glide.with can throw for an unusable context, for example a destroyed activity. The
     * exception is caught and the field is left null, so every image load is skipped through the
     * safe calls and never crashes.
     */
    internal val glide: RequestManager? = try {
        Glide.with(context)
    } catch (e: Exception) {
        null
    }

    /**
     * Root NestedScrollView assigned at the end of buildLayout. It is the dialog's content view
     * and is reused across shows.
     */
    internal lateinit var sheetLayout: ViewGroup
    internal lateinit var avatarImage: CircleImageView
    internal lateinit var proBadge: ProBadgeView
    internal lateinit var nameLabel: TextView
    private lateinit var firstStatLabel: TextView
    private lateinit var firstStatValueLabel: TextView
    private lateinit var firstStatChart: ThumbChart
    private lateinit var secondStatLabel: TextView
    private lateinit var secondStatValueLabel: TextView
    private lateinit var secondStatChart: ThumbChart
    private lateinit var thirdStatLabel: TextView
    private lateinit var thirdStatValueLabel: TextView
    private lateinit var thirdStatChart: ThumbChart
    internal lateinit var reactionLayout: LinearLayout
    internal lateinit var emojiScrollLayout: LinearLayout
    internal lateinit var statsLayout: RelativeLayout
    private lateinit var emojiScrollView: HorizontalScrollView

    /**
     * The lateinit views below, like those above, are assigned only inside buildLayout. Reading
     * any of them before init finishes would throw UninitializedPropertyAccessException.
     */
    internal lateinit var waitingMessageLabel: TextView
    internal lateinit var reactionsDisabledMessageLabel: TextView
    internal lateinit var waitingProgressView: TimedProgressView
    internal lateinit var scrollLayout: NestedScrollView

    /**
     * A new dialog replaces this on every show(). It stays null until the first show, so calls on
     * it are safe calls.
     */
    var profileDialog: RoveBottomSheetDialog? = null
    /**
     * Guards hide() so that the second entry, which comes from onAnimationEnd cancelling the
     * dialog and firing the cancel listener, does nothing. resetLayout clears it for the next
     * member.
     */
    private var isHiding: Boolean = false
    /**
     * Latest vertical scroll offset of scrollLayout in pixels, updated by the subscription in
     * init. hide() adds it to the slide distance so that content scrolled past the top is covered
     * too.
     */
    private var scrollDistance = 0

    internal val reactionInterpolator = DecelerateInterpolator()
    /**
     * Index 0, 1 and 2 are the left, centre and right stat columns, in the order they are listed
     * in init.
     */
    internal val statLabels: List<TextView>
    internal val statValueLabels: List<TextView>
    internal val statCharts: List<ThumbChart>

    /**
     * Every reaction view made by createEmojiButton and createEmojiMessageButton is added here.
     * resetLayout clears the list together with removing the views.
     */
    internal val reactionViews: MutableList<View> = mutableListOf()

    internal var reactionTouchListener: View.OnTouchListener? = null
    internal var reactionSubscription: Subscription? = null
    /**
     * Built from ReactionObserver with this view. It is created while the object is still being
     * constructed, before init runs buildLayout.
     */
    internal val reactionObserver: Observable<View> = Observable.unsafeCreate(ReactionObserver(this))

    internal var activeDownAnimation: ViewPropertyAnimator? = null

    /**
     * buildLayout must run first, because it assigns the lateinit views that the three lists below
     * read.
     */
    init {
        buildLayout()

        statLabels = listOf(firstStatLabel, secondStatLabel, thirdStatLabel)
        statValueLabels = listOf(firstStatValueLabel, secondStatValueLabel, thirdStatValueLabel)
        statCharts = listOf(firstStatChart, secondStatChart, thirdStatChart)

        // The subscription lives as long as the scroll view and only records scrollY. A null event
        // maps to 0.
        RxNestedScrollView.scrollChangeEvents(scrollLayout)
                .subscribe { scrollDistance = it?.scrollY() ?: 0 }
    }

    /**
     * A null member makes all three arguments null, so the sheet is only reset and nothing is
     * loaded.
     */
    fun populate(member: LeaderboardMember?): ProfileModalView {
        return populate(member?.name, member?.avatar_url, member?.api_uri)
    }

    /**
     * Returns this so that a call can be chained as populate(...).show().
     */
    fun populate(name: String?, avatarUrl: String?, apiUri: String?): ProfileModalView {
        // Reset runs first, so views left over from the previous member never show next to the new
        // one.
        resetLayout()

        // The avatar is requested at 500x500 through the API's image URL and fades in with
        // R.anim.fade_in. It is skipped when the URL or glide is null.
        if (avatarUrl != null)
            glide?.load(Core.api.getImageUrl(avatarUrl, 500, 500))?.transition(GenericTransitionOptions.with<Drawable>(R.anim.fade_in))?.into(avatarImage)
        if (name != null)
            nameLabel.text = name

        // The profile loads on the io scheduler and is delivered on the main thread, because the
        // callback touches views. On failure only an error message is shown on the sheet, and
        // stats and reactions stay hidden.
        if (apiUri != null) {
            Core.api.service.loadProfile(apiUri)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(PopulateCallback(this, name, avatarUrl),
                            { sheetLayout.showRoveMessage("Unable to load member data!", true) })
        }
        return this
    }

    /**
     * A view can have only one parent. Clearing the parent left by an earlier dialog lets
     * setContentView attach the same sheetLayout again without an IllegalStateException.
     */
    fun show() {
        (sheetLayout.parent as ViewGroup?)?.removeAllViews()

        profileDialog = RoveBottomSheetDialog(context, R.style.ProfileBottomSheetDialog)
        profileDialog?.window?.setWindowAnimations(R.style.BottomSheetAnimations_FadeOut)
        // 0.7 dims the activity behind the dialog by 70%.
        profileDialog?.window?.setDimAmount(0.7f)
        profileDialog?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                Timber.d("THIS IS A STATE: $newState")
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        Timber.d("BOTTOM SHEET EXPANDED")
                    }

                    // When the user drags the sheet fully down, the dialog is cancelled. That
                    // fires the cancel listener and so hide(), in the same way as a tap outside.
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        Timber.d("BOTTOM SHEET HIDDEN")
                        profileDialog?.cancel()
                    }

                    else -> {
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

        })
        profileDialog?.setContentView(sheetLayout)
        profileDialog?.setCancelable(true)
        profileDialog?.setCanceledOnTouchOutside(true)
        // Every cancel path, including onAnimationEnd inside hide itself, comes back to hide().
        // The isHiding flag makes the repeated call do nothing.
        profileDialog?.setOnCancelListener { hide() }
        (sheetLayout.parent as ViewGroup?)?.backgroundColor = Color.TRANSPARENT

        profileDialog?.show()
    }

    fun hide() {
        if (!isHiding) {
            isHiding = true
            var hasScrolledTop = false
            // Speed in pixels per millisecond, chosen so that a full screen height takes 300 ms.
            // For example, a 1800 px usable height gives 6 px/ms.
            val rate = appUsableScreenSize.y / 300.0
            val animator = ValueAnimator()
            val fullRect = Rect()

            sheetLayout.getGlobalVisibleRect(fullRect)

            // The distance covers the visible sheet, whatever is scrolled above it, and a 20 dp
            // margin. For example, 1500 + 300 + 60 = 1860 px, which at 6 px/ms gives a duration of
            // round(1860 / 6) = 310 ms.
            val fullHeight = fullRect.height() + scrollDistance + toPx(20)

            animator.setIntValues(0, fullHeight)
            animator.duration = Math.round(fullHeight / rate)
            // The previous animated value, kept so each frame can use only its step (for example
            // 0, 40, 90 gives steps of 40 and 50) and not the running total.
            var oldValue = 0

            // Scroll back until the avatar is fully visible, then slide the whole sheet down.
            animator.addUpdateListener {
                val value = it.animatedValue as Int
                Timber.d("ANIMATED VALUE: $value. ANIMATED FRACTION: ${it.animatedFraction}")

                val avatarRect = Rect()
                val avatarVisibile = avatarImage.getGlobalVisibleRect(avatarRect)
                val currentDiff = value - oldValue
                oldValue = value

                // Once the avatar's visible rect equals its measured height it is fully on screen.
                // From then on every step moves the sheet's top edge down, and hasScrolledTop
                // latches so the branch never switches back. Until then the step scrolls the
                // content back up instead.
                if (hasScrolledTop || (avatarVisibile && avatarRect.height() == avatarImage.measuredHeight)) {
                    sheetLayout.top = sheetLayout.top + currentDiff
                    hasScrolledTop = true
                } else
                    scrollLayout.scrollBy(0, -currentDiff)
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) { }

                // Cancelling ends the dialog once the slide-out is done. The cancel listener calls
                // hide() again, which is ignored because isHiding is still true.
                override fun onAnimationEnd(p0: Animator?) {
                    profileDialog?.cancel()
                }

                override fun onAnimationCancel(p0: Animator?) { }

                override fun onAnimationStart(p0: Animator?) {  }


            })
            animator.start()
        }
    }

    /**
     * With allowsReactions false, the disabled-reactions message is shown in place of the emoji
     * row and the reaction list.
     */
    internal fun revealReactions(allowsReactions: Boolean = true) {
        val transSet = TransitionSet()
        val progressTrans = TransitionSet().apply {
            addTarget(waitingProgressView)
            addTransition(ChangeTransform())
            // ChangeTransform animates the progress view's scale drop to 0 over 200 ms.
            duration = 200
        }
        // Both message labels slide and fade together. Only the one whose visibility changes is
        // animated.
        val messageTrans = TransitionSet().apply {
            addTransition(SlideDistance(80, toPx(30)))
            addTransition(Fade())
            addTarget(waitingMessageLabel)
            addTarget(reactionsDisabledMessageLabel)
            duration = 200
        }
        val statsTrans = Fade().apply {
            addTarget(statsLayout)
            duration = 200
        }

        // The 200 ms start delay holds the reaction controls back until the 200 ms progress,
        // message and stats transitions finish. excludeChildren makes the emoji row animate as one
        // block and not each button on its own.
        val reactionTrans = TransitionSet().apply {
            addTransition(SlideDistance(80, toPx(50)))
            addTransition(Fade())
            addTarget(emojiScrollLayout)
            addTarget(reactionLayout)
            excludeChildren(emojiScrollLayout, true)
            duration = 300
            startDelay = 200
        }
        transSet.apply {
            addTransition(progressTrans)
            addTransition(messageTrans)
            addTransition(statsTrans)
            addTransition(reactionTrans)
        }

        // The transition must begin before the visibility and scale changes below. It records the
        // starting state, and changes made earlier would just appear at once.
        TransitionManager.beginDelayedTransition(sheetLayout, transSet)
        statsLayout.visibility = View.VISIBLE
        if (allowsReactions) {
            emojiScrollLayout.visibility = View.VISIBLE
            reactionLayout.visibility = View.VISIBLE
        } else {
            reactionsDisabledMessageLabel.visibility = View.VISIBLE
        }

        // The progress view shrinks to nothing and is not made GONE. resetLayout sets its scale
        // back to 1 so it can be shown again later.
        waitingProgressView.scaleX = 0f
        waitingProgressView.scaleY = 0f
        waitingMessageLabel.visibility = View.GONE
    }

    /**
     * Puts the sheet back into its empty, pre-load state between members. Stats and reaction
     * sections are hidden until revealReactions runs, scroll positions return to the start, and
     * the hide state is cleared so hide() works for the next show.
     */
    private fun resetLayout() {
        reactionViews.clear()
        avatarImage.setImageBitmap(null)
        proBadge.visibility = View.GONE
        nameLabel.text = ""
        secondStatValueLabel.text = ""
        thirdStatValueLabel.text = ""
        // A single zero point gives the first chart data to draw while the member's data loads.
        firstStatChart.setPoints(mutableListOf(0.0f))
        emojiScrollLayout.removeAllViews()
        reactionLayout.removeAllViews()
        statsLayout.visibility = View.GONE
        emojiScrollLayout.visibility = View.GONE
        reactionLayout.visibility = View.GONE

        waitingProgressView.visibility = View.GONE
        waitingProgressView.scaleX = 1f
        waitingProgressView.scaleY = 1f
        reactionsDisabledMessageLabel.visibility = View.GONE

        scrollLayout.alpha = 1f
        scrollLayout.scrollTo(0, 0)
        emojiScrollView.scrollTo(0, 0)

        // Without this, a second show after an earlier hide would leave hide() doing nothing, and
        // the dialog could then close only without the slide-out.
        isHiding = false
        scrollDistance = 0
    }

    /**
     * Each view that others position against through below or sameTop/sameLeft gets an id from
     * genId, because RelativeLayout rules refer to siblings by id. The children are stacked top to
     * bottom: avatar, name, stats, waiting or disabled state, emoji row, then reaction list.
     */
    private fun buildLayout() {
        val sheetSidePadding = context.dip(30)
        val bottomSheet = context.nestedScrollView {
            scrollLayout = this
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

            // Top padding of the status bar height, with clipToPadding off, keeps the content
            // clear of the status bar at rest but lets it scroll underneath.
            topPadding = statusBarHeight
            clipToPadding = false

            reactiveRelativeLayout {
                layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
                bottomPadding = context.dip(50)
                minimumHeight = dip(500)
                clipToPadding = false
                clipChildren = false

                // The colored background starts 50 dp down, half the 100 dp avatar height. The
                // avatar therefore sits across the top edge of the colored area, and the
                // transparent area above shows the dialog's dim.
                val bgDrawable = LayerDrawable(listOf<Drawable>(ColorDrawable(Core.theme.backgroundGradientStart)).toTypedArray())
                bgDrawable.setLayerInset(0, 0, context.dip(50), 0, 0)
                background = bgDrawable

                // Circular backdrop behind the avatar
                view {
                    background = ShapeDrawable(OvalShape()).apply {
                        paint.style = Paint.Style.FILL
                        paint.color = Core.theme.cardBackground
                    }
                }.lparamsRelative {
                    width = context.dip(100)
                    height = context.dip(100)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }

                // Image
                avatarImage = circleImageView() {
                    id = genId()

                    borderWidth = context.dip(2)
                    borderColor = Core.theme.infoScreenBodyText
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparamsRelative {
                    width = context.dip(100)
                    height = context.dip(100)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }

                // Aligned to the avatar's top-left corner and moved 75 dp down, so the 30 dp badge
                // overlaps the lower-left part of the 100 dp avatar. It starts GONE, and
                // resetLayout hides it again for each member.
                proBadge = proBadgeView {
                    id = genId()
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.pro_rocket_large)
                    strokePaint.apply {
                        color = Core.theme.proBadgeLabel
                        strokeWidth = context.dip(2).toFloat()
                        strokeJoin = Paint.Join.ROUND
                        strokeCap = Paint.Cap.ROUND
                        pathEffect = CornerPathEffect(context.dip(3).toFloat())
                    }
                    visibility = View.GONE
                }.lparamsRelative {
                    width = context.dip(30)
                    height = context.dip(30)
                    sameLeft(avatarImage)
                    sameTop(avatarImage)
                    rightMargin = context.dip(12)
                    topMargin = context.dip(75)
                }

                nameLabel = emojiTextView() {
                    id = genId()
                    textSize = 22f
                    textColor = Core.theme.infoScreenHeaderPrimaryLabel
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                }.lparamsRelative {
                    width = wrapContent
                    height = wrapContent
                    below(avatarImage)

                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    topMargin = context.dip(30)
                }

                // Three columns placed left (side margin), centre, and right (aligned to the
                // parent's right). The second and third labels share the first label's top, so all
                // headings line up on one row.
                statsLayout = relativeLayout {
                    id = genId()
                    visibility = View.GONE

                    firstStatLabel = textView {
                        id = genId()
                        textSize = 12f
                        textColor = Core.theme.infoScreenHeaderSecondaryLabel
                        typeface = MEDIUM_TYPEFACE
                        includeFontPadding = false

                    }.lparamsRelative {
                        width = wrapContent
                        height = wrapContent

                        leftMargin = sheetSidePadding
                    }
                    // The chart and the value label are both placed just under the label, at 22 dp
                    // and 21 dp, with the same left margin. Only this first chart starts visible,
                    // while the other two start GONE.
                    firstStatChart = thumbChart {
                        id = genId()
                        setShowFill(false)
                        setShowBorder(false)
                        setLineGradient(Core.theme.hexGradientEnd, Core.theme.hexGradientStart)
                        setLineWidth(context.dip(4).toFloat())
                        setAnimationType(ThumbChart.AnimationType.NONE)
                        linePaint.strokeCap = Paint.Cap.ROUND
                        linePaint.strokeJoin = Paint.Join.ROUND
                    }.lparamsRelative {
                        width = dip(75)
                        height = dip(22)
                        below(firstStatLabel)
                        leftMargin = sheetSidePadding
                        topMargin = context.dip(22)
                    }
                    firstStatValueLabel = textView {
                        id = genId()
                        textSize = 22f
                        textColor = Core.theme.hexGradientEnd
                        typeface = MEDIUM_TYPEFACE
                        includeFontPadding = false
                    }.lparamsRelative {
                        width = wrapContent
                        height = wrapContent
                        below(firstStatLabel)
                        leftMargin = sheetSidePadding
                        topMargin = context.dip(21)
                    }

                    secondStatLabel = textView {
                        id = genId()
                        textSize = 12f
                        textColor = Core.theme.infoScreenHeaderSecondaryLabel
                        typeface = MEDIUM_TYPEFACE
                        includeFontPadding = false
                    }.lparamsRelative {
                        width = wrapContent
                        height = wrapContent
                        sameTop(firstStatLabel)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                    secondStatChart = thumbChart {
                        id = genId()
                        setShowFill(false)
                        setShowBorder(false)
                        setLineGradient(Core.theme.hexGradientEnd, Core.theme.hexGradientStart)
                        setLineWidth(context.dip(4).toFloat())
                        setAnimationType(ThumbChart.AnimationType.NONE)
                        linePaint.strokeCap = Paint.Cap.ROUND
                        linePaint.strokeJoin = Paint.Join.ROUND

                        visibility = View.GONE
                    }.lparamsRelative {
                        width = dip(75)
                        height = dip(22)
                        below(secondStatLabel)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                        topMargin = context.dip(22)
                    }
                    secondStatValueLabel = textView {
                        id = genId()
                        textSize = 22f
                        textColor = Core.theme.hexGradientEnd
                        typeface = MEDIUM_TYPEFACE
                        includeFontPadding = false
                    }.lparamsRelative {
                        width = wrapContent
                        height = wrapContent
                        below(secondStatLabel)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                        topMargin = context.dip(21)
                    }

                    thirdStatLabel = textView {
                        id = genId()
                        textSize = 12f
                        textColor = Core.theme.infoScreenHeaderSecondaryLabel
                        typeface = MEDIUM_TYPEFACE
                        includeFontPadding = false
                    }.lparamsRelative {
                        width = wrapContent
                        height = wrapContent
                        sameTop(firstStatLabel)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        rightMargin = sheetSidePadding
                    }
                    thirdStatChart = thumbChart {
                        id = genId()
                        setShowFill(false)
                        setShowBorder(false)
                        setLineGradient(Core.theme.hexGradientEnd, Core.theme.hexGradientStart)
                        setLineWidth(context.dip(4).toFloat())
                        setAnimationType(ThumbChart.AnimationType.NONE)
                        linePaint.strokeCap = Paint.Cap.ROUND
                        linePaint.strokeJoin = Paint.Join.ROUND

                        visibility = View.GONE
                    }.lparamsRelative {
                        width = dip(75)
                        height = dip(22)
                        below(thirdStatLabel)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        topMargin = context.dip(22)
                    }
                    thirdStatValueLabel = textView {
                        id = genId()
                        textSize = 22f
                        textColor = Core.theme.hexGradientStart
                        typeface = MEDIUM_TYPEFACE
                        includeFontPadding = false
                    }.lparamsRelative {
                        width = wrapContent
                        height = wrapContent
                        // Aligned to the centre value's top, not below its own label, so the right
                        // value stays level with the centre value.
                        sameTop(secondStatValueLabel)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        rightMargin = sheetSidePadding
                    }
                }.lparamsRelative {
                    width = wrapContent
                    height = wrapContent
                    below(nameLabel)

                    topMargin = context.dip(30)
                }

                // The progress view, the disabled message and the emoji row are all placed below
                // the stats. revealReactions decides which of them is visible.
                waitingProgressView = timedProgressView {
                    id = genId()
                    visibility = View.GONE
                }.lparamsRelative {
                    width = context.dip(32)
                    height = context.dip(32)
                    below(statsLayout)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    topMargin = context.dip(70)
                }

                reactionsDisabledMessageLabel = textView {
                    id = genId()
                    textSize = 15f
                    textColor = Core.theme.infoScreenBodyText
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                    gravity = Gravity.CENTER_HORIZONTAL
                    visibility = View.GONE
                }.lparamsRelative {
                    width = wrapContent
                    height = wrapContent
                    below(statsLayout)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    topMargin = context.dip(75)
                }

                waitingMessageLabel = textView {
                    id = genId()
                    textSize = 15f
                    textColor = Core.theme.infoScreenBodyText
                    typeface = MEDIUM_TYPEFACE
                    includeFontPadding = false
                    gravity = Gravity.CENTER_HORIZONTAL
                    text = "Hold your  \uD83D\uDC0E \uD83D\uDC0E \uD83D\uDC0E !\nYou can send another reaction soon."
                    visibility = View.GONE
                }.lparamsRelative {
                    width = wrapContent
                    height = wrapContent
                    below(waitingProgressView)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    topMargin = context.dip(30)
                }

                // Side padding with clipToPadding off insets the first and last emoji from the
                // edges, yet lets buttons scroll to the edge of the screen.
                emojiScrollView = horizontalScrollView() {
                    id = genId()
                    leftPadding = sheetSidePadding
                    rightPadding = sheetSidePadding
                    clipToPadding = false
                    isHorizontalScrollBarEnabled = false

                    emojiScrollLayout = linearLayout {
                        // The 64 dp height matches the 64 dp emoji buttons that createEmojiButton
                        // adds to this row.
                        layoutParams = FrameLayout.LayoutParams(wrapContent, dip(64))
                    }
                }.lparamsRelative {
                    width = matchParent
                    height = dip(64)
                    below(statsLayout)
                    topMargin = dip(40)
                }

                reactionLayout = verticalLayout().lparamsRelative {
                    width = matchParent
                    height = wrapContent
                    below(emojiScrollView)
                    topMargin = dip(30)
                }
            }.lparams {
                width = matchParent
                height = wrapContent
            }
        }
        sheetLayout = bottomSheet
    }

    /**
     * Adds one round emoji button to parent. The corner radius of 32 dp is half the 64 dp size,
     * which makes it a circle. templateId goes in the view's tag, so the shared touch listener can
     * tell which reaction was pressed.
     */
    internal fun createEmojiButton(templateId: Int?, emoji: String?, parent: LinearLayout) {
        val button = parent.emojiTextView {
            reactionViews.add(this)

            layoutParams = LinearLayout.LayoutParams(context.dip(64), context.dip(64)).also { it.marginEnd = context.dip(15) }
            textSize = 30f
            textColor = Core.theme.commonButtonLabel
            gravity = Gravity.CENTER
            includeFontPadding = false
            background = DrawableGenerator.getRoundedRect(context, context.dip(32).toFloat(), Core.theme.cardBackground)
            // The listener in effect now is attached. It must be assigned before buttons are
            // created, because a later change to reactionTouchListener does not reach buttons that
            // already exist.
            setOnTouchListener(reactionTouchListener)
            tag = templateId
            text = emoji
        }
    }

    /**
     * Adds a full-width row of 64 dp height, inset 30 dp on each side and spaced 20 dp apart, with
     * a 64 dp emoji cell followed by the message. As with the round buttons, templateId goes in
     * the tag and the current shared touch listener is attached to the whole row.
     */
    internal fun createEmojiMessageButton(templateId: Int?, emoji: String?, message: String?, parent: LinearLayout) {
        val container = parent.linearLayout {
            reactionViews.add(this)

            layoutParams = LinearLayout.LayoutParams(matchParent, context.dip(64)).apply {
                marginStart = context.dip(30)
                marginEnd = context.dip(30)
                bottomMargin = context.dip(20)
            }

            gravity = Gravity.CENTER_VERTICAL
            background = DrawableGenerator.getRoundedRect(context, context.dip(4).toFloat(), Core.theme.cardBackground)
            tag = templateId
            setOnTouchListener(reactionTouchListener)

            emojiTextView {
                textSize = 30f
                textColor = Core.theme.commonButtonLabel
                gravity = Gravity.CENTER
                includeFontPadding = false
                text = emoji

            }.lparams(wrapContent, wrapContent) {
                width = context.dip(64)
                height = context.dip(64)
            }


            textView {
                textSize = 16f
                textColor = Core.theme.commonButtonLabel
                typeface = MEDIUM_TYPEFACE
                includeFontPadding = false
                // Long messages are limited to two lines and end with an ellipsis, so they fit
                // inside the fixed 64 dp row.
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                text = message
            }.lparams(wrapContent, wrapContent) {
                width = wrapContent
                height = wrapContent
                leftMargin = context.dip(1)
                rightMargin = context.dip(15)
            }
        }
    }
}
