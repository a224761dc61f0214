/*
 * Builds and drives a profile sheet inside a modal: a header with avatar and name that moves with
 * scrolling, up to three stat cells, and a row of emoji reaction buttons. The flow is show(),
 * which resets positions and removes the previous profile's buttons, then populate(), which fills
 * in the data, adds fresh buttons and re-subscribes to reaction taps. Buttons forward a released
 * touch to the subscriber held by reactionTouchListener. The first tap dims the other buttons,
 * hides the modal and posts the chosen template to the profile's interaction URI. hide(afterHide)
 * pushes everything off-screen and runs its callback after a staggered reset of the stat cells.
 */
package com.cyderel.spirefit.views

import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.GenericTransitionOptions
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.InteractionRequest
import com.cyderel.spirefit.components.InteractionRequestBody
import com.cyderel.spirefit.components.InteractionResponse
import com.cyderel.spirefit.components.ProfileResponse
import com.cyderel.spirefit.components.utilities.FitHttpExceptionOperator
import com.cyderel.spirefit.components.views.ThumbChart
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.listeners.onTouch
import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

class ProfileModalView : ModalView() {

    /**
     * Root scroll view. Its alpha also serves as the visibility flag read by isVisible(): 0 after
     * hide(afterHide) and 1 after show().
     */
    private lateinit var scrollLayout: ProfileModalScrollView
    private lateinit var sheetLayout: LinearLayout
    private lateinit var navView: NavigationView
    private lateinit var contentLayout: LinearLayout
    private lateinit var avatarImage: ImageView
    private lateinit var proBadge: LinearLayout
    private lateinit var parallaxLayout: LinearLayout
    private lateinit var actionBarImage: ImageView
    private lateinit var nameLabel: TextView
    private lateinit var statsLayout: LinearLayout
    private lateinit var emojiScrollLayout: HorizontalScrollView
    private lateinit var reactionLayout: LinearLayout
    private lateinit var reactionsDisabledMessageLabel: TextView
    private lateinit var waitingProgressView: CircularProgressView
    private lateinit var separatorView: TextView
    private lateinit var waitingMessageLabel: TextView

    /**
     * The loop in buildLayout fills these four lists together, so each holds exactly three entries
     * and index i refers to the same stat cell in all of them.
     */
    private val statContainers = ArrayList<LinearLayout>(3)
    private val statLabels = ArrayList<TextView>(3)
    private val statCharts = ArrayList<ThumbChart>(3)
    private val statValueLabels = ArrayList<TextView>(3)

    /**
     * Buttons added by populate(). Each carries its template id as its tag, which
     * ReactionTapHandler compares. show() detaches and clears them.
     */
    private val reactionViews = ArrayList<View>()

    /**
     * Replaced on every subscription to reactionObserver, so buttons forward releases to the most
     * recent subscriber. It stays null until populate() first subscribes.
     */
    private var reactionTouchListener: ReactionTouchListener? = null
    // Emits the reaction view on which a touch is released
    private val reactionObserver = Observable.create(ReactionObservable())
    /**
     * Subscription to the current profile's reaction taps. populate() cancels it before
     * subscribing again, so an older profile's handler no longer runs.
     */
    private var reactionSubscription: Subscription? = null

    override fun buildLayout(ui: UI): View = with(ui) {
        scrollLayout = profileModalScrollView {
            id = R.id.modal_scroll_layout
            lparams {
                width = matchParent
                height = matchParent
                horizontalPadding = dip(16)
                topPadding = dip(16)
                bottomPadding = dip(80)
            }

            // Each scroll update moves and fades the header through updateParallaxFromScrollView.
            observeScroll().subscribe(::updateParallaxFromScrollView)
        }

        scrollLayout.apply {
            sheetLayout = verticalLayout {
                id = R.id.modal_sheet_layout
                backgroundResource = R.drawable.bg_rounded_corners_raised

                navView = navigationView {
                    contentLayout = verticalLayout {
                        lparams {
                            width = matchParent
                            height = matchParent
                            margin = dip(8)
                        }

                        gravity = Gravity.CENTER_HORIZONTAL

                        parallaxLayout = verticalLayout {
                            id = R.id.modal_parallax_layout

                            lparams {
                                width = dip(140)
                                height = dip(200)
                                topMargin = dip(16)
                                bottomMargin = dip(16)
                            }

                            frameLayout {
                                avatarImage = imageView {
                                    lparams {
                                        width = dip(120)
                                        height = dip(120)
                                        gravity = Gravity.CENTER
                                    }
                                }

                                proBadge = linearLayout {
                                    // Invisible rather than gone, so it keeps its place in the
                                    // frame. populate() shows it only for pro members.
                                    visibility = View.INVISIBLE

                                    obtainBadge("PRO +")
                                }
                            }

                            actionBarImage = imageView {
                                layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)
                                imageResource = R.drawable.action_bar_modal
                                scaleType = ImageView.ScaleType.FIT_XY
                            }

                            nameLabel = textView {
                                id = R.id.modal_name_label
                                padding = dip(24)
                                textSize = 40f
                                gravity = Gravity.CENTER
                                textColorResource = R.color.text_dark
                                typeface = Core.HEAVY_TYPEFACE
                            }
                        }

                        statsLayout = linearLayout {
                            id = R.id.modal_stats_layout
                            // Hidden until show(), or a pending countdown in populate(), makes it
                            // visible.
                            visibility = View.GONE

                            lparams {
                                width = matchParent
                                height = dip(80)
                                bottomMargin = dip(32)
                            }

                            // Builds three cells, each with a label, a chart and a value label.
                            // After populate(), at most one of the chart and the value label is
                            // visible per cell.
                            for (i in 0..2) {
                                val linearLayout = linearLayout {
                                    statContainers += this
                                    gravity = Gravity.CENTER

                                    lparams {
                                        width = dip(100)
                                        height = matchParent
                                    }

                                    statLabels += textView {
                                        gravity = Gravity.CENTER
                                        textSize = 16f
                                        textColorResource = R.color.text_subtle
                                    }
                                    statCharts += thumbChart {
                                        strokeColorResource = R.color.primary_dark

                                        lparams {
                                            width = dip(68)
                                            height = dip(20)
                                            gravity = Gravity.CENTER_HORIZONTAL
                                        }
                                    }
                                    statValueLabels += textView {
                                        visibility = View.GONE
                                        gravity = Gravity.CENTER
                                        textSize = 20f
                                        textColor = Color.BLACK
                                    }
                                }
                                // Weight is set after the cell is built because the lparams block
                                // above sets only width and height. With weight 1, the three cells
                                // share the row's spare width equally.
                                val lp = linearLayout.layoutParams as LinearLayout.LayoutParams
                                lp.weight = 1f
                                linearLayout.layoutParams = lp
                            }
                        }

                        emojiScrollLayout = horizontalScrollView {
                            id = R.id.modal_emoji_scroll_layout
                            visibility = View.GONE
                            lparams {
                                width = matchParent
                                height = dip(60)
                            }

                            // Receives both the emoji buttons and the message buttons from
                            // populate(). It stays gone until revealReactions(true) runs.
                            reactionLayout = verticalLayout {
                                visibility = View.GONE
                                backgroundColor = Color.WHITE
                                lparams { width = matchParent }
                            }
                        }

                        frameLayout {
                            lparams {
                                width = matchParent
                            }

                            reactionsDisabledMessageLabel = textView {
                                visibility = View.GONE
                                padding = dip(8)
                                gravity = Gravity.CENTER
                                textSize = 16f
                                textColorResource = R.color.text_dark
                                typeface = Core.HEAVY_TYPEFACE
                            }

                            // Shown in place of the reactions while a countdown runs. populate()
                            // starts it with RevealReactionsAction as its callback.
                            waitingProgressView = circularProgressView {
                                visibility = View.GONE
                                lparams {
                                    width = dip(120)
                                    height = dip(120)
                                    gravity = Gravity.CENTER
                                }
                            }
                        }

                        separatorView = textView {
                            id = R.id.modal_separator_view
                            visibility = View.GONE
                            padding = dip(8)
                            gravity = Gravity.CENTER
                            text = "—"
                            textSize = 16f
                            textColorResource = R.color.text_dark
                        }

                        // Shown together with the progress view during a countdown, and hidden
                        // again by revealReactions.
                        waitingMessageLabel = textView("Extracting your website insights\u2026") {
                            visibility = View.GONE
                            padding = dip(8)
                            gravity = Gravity.CENTER
                            textSize = 16f
                            textColorResource = R.color.text_dark
                            typeface = Core.HEAVY_TYPEFACE
                        }
                    }.lparams {
                        width = matchParent
                        height = matchParent
                    }
                }
            }.lparams {
                width = dip(310)
                height = matchParent
            }
        }
    }

    /**
     * Fills the sheet for one profile and must be called after show(), which removes the previous
     * profile's reaction buttons. An explicit name or avatarUrl takes priority over the profile's
     * member fields. A null profileResponse leaves the stats untouched and shows the
     * reactions-disabled message.
     */
    fun populate(name: String?, profileResponse: ProfileResponse?, avatarUrl: String?) {
        nameLabel.text = name ?: profileResponse?.profile?.member?.name
        // When avatarUrl is null, the URL comes from the API helper at 500 by 500. The image fades
        // in over the placeholder set by show(), and nothing loads if glide is null.
        glide?.load(avatarUrl ?: Core.api.getImageUrl(profileResponse?.profile?.member?.avatar_url, 500, 500))
                ?.transition(GenericTransitionOptions.with(R.anim.fade_in))
                ?.into(avatarImage)
        // Only an explicit true shows the badge. False or null leaves its visibility as it was.
        if (profileResponse?.profile?.member?.pro == true) {
            proBadge.visibility = View.VISIBLE
        }
        // Stats past the third are ignored because only three cells exist. Type chart shows the
        // values as a thumb chart, type point shows the single value as text, and any other type
        // updates only the label. For example, stats [chart, point] fill cells 0 and 1 and leave
        // cell 2 unchanged.
        profileResponse?.profile?.stats?.forEachIndexed {i, s ->
            if (i < 3) {
                statLabels[i].text = s?.label
                if (s?.type == "chart") {
                    statCharts[i].points = s.values?.map { it?.toFloat() }
                    statCharts[i].visibility = View.VISIBLE
                    statValueLabels[i].visibility = View.GONE
                } else if (s?.type == "point") {
                    statValueLabels[i].text = s.value
                    statCharts[i].visibility = View.GONE
                    statValueLabels[i].visibility = View.VISIBLE
                }
            }
        }

        reactionSubscription?.let { if (!it.isUnsubscribed) it.unsubscribe() }
        // Subscribing runs ReactionObservable.call, which installs a new ReactionTouchListener
        // around this subscriber. take(1) means only the first tapped reaction reaches
        // ReactionTapHandler.
        reactionSubscription = reactionObserver
                .take(1)
                .subscribe(ReactionTapHandler(profileResponse), ReactionSubscribeErrorHandler)

        val secondsUntilNextInteraction = profileResponse?.profile?.interactions?.seconds_until_next_interaction
        // Reactions count as allowed whenever the profile has an interactions object. Without one,
        // secondsUntilNextInteraction is also null, so the else branch below shows the disabled
        // message.
        val allowReactions = profileResponse?.profile?.interactions != null
        if (!allowReactions) {
            reactionsDisabledMessageLabel.text = "\uD83D\uDEAB\n\nReactions are turned off for ${profileResponse?.profile?.member?.name}"
        }

        // While a wait is pending, the stats row is shown and the reactions stay hidden behind the
        // progress view until its callback calls revealReactions.
        if (secondsUntilNextInteraction != null) {
            statsLayout.visibility = View.VISIBLE
            emojiScrollLayout.visibility = View.GONE
            reactionLayout.visibility = View.GONE
            waitingProgressView.visibility = View.VISIBLE
            waitingMessageLabel.visibility = View.VISIBLE
            waitingProgressView.start(30,
                    secondsUntilNextInteraction, RevealReactionsAction(allowReactions))
        } else {
            revealReactions(allowReactions)
        }

        // Emoji buttons are added before message buttons, so they come first in both
        // reactionLayout and reactionViews.
        profileResponse?.profile?.interactions?.emojis?.forEach {
            createEmojiButton(it.template_id, it.emoji, reactionLayout)
        }
        profileResponse?.profile?.interactions?.reactions?.forEach {
            createEmojiMessageButton(it.template_id, it.emoji, it.body, reactionLayout)
        }
    }

    /**
     * Ends any waiting state, then shows either the reaction row with its separator or the
     * disabled message.
     */
    private fun revealReactions(allowReactions: Boolean) = with(ui) {
        waitingProgressView.visibility = View.GONE
        waitingMessageLabel.visibility = View.GONE

        if (allowReactions) {
            emojiScrollLayout.visibility = View.VISIBLE
            reactionLayout.visibility = View.VISIBLE
            separatorView.visibility = View.VISIBLE
        } else {
            reactionsDisabledMessageLabel.visibility = View.VISIBLE
        }
    }

    /**
     * Adds a button showing the emoji with its message text. The template id is stored as the tag
     * for ReactionTapHandler.
     */
    private fun createEmojiMessageButton(templateId: Int?, emoji: String?, text: String?, parentView: ViewGroup) = with(ui) {
        val (buttonView, textView) = parentView.horizontalAlternativeReactionView(emoji, text) {}
        // Only a release is forwarded, to whichever subscriber is current. Returning false leaves
        // the event unconsumed. Before populate() first subscribes, the listener is null and the
        // release is dropped.
        buttonView.onTouch { view, e ->
            when (e.action) {
                MotionEvent.ACTION_UP -> {
                    reactionTouchListener?.subscriber?.onNext(view)
                }
            }
            false
        }
        buttonView.tag = templateId
        reactionViews += buttonView
    }

    /**
     * Adds a large emoji-only button, created gone, with the same tag and release forwarding as
     * the message buttons.
     */
    private fun createEmojiButton(
            templateId: Int?, emoji: String?, parentView: ViewGroup) = with(ui) {
        val textView = parentView.textView(emoji) {
            visibility = View.GONE
            gravity = Gravity.CENTER
            textSize = 50f
        }
        textView.onTouch { view, e ->
            when (e.action) {
                MotionEvent.ACTION_UP -> {
                    reactionTouchListener?.subscriber?.onNext(view)
                }
            }
            false
        }
        textView.tag = templateId
        reactionViews += textView
    }

    /**
     * Puts the sheet into its hidden layout. It calls the no-argument hide(), hides every section,
     * moves the scroll view and sheet 1000 dp down at alpha 0, and shifts the name left and the
     * avatar and stat cells right. afterHide runs from the last stat cell's delayed step.
     */
    fun hide(afterHide: () -> Unit) {
        hide()
        statContainers.forEach { it.visibility = View.INVISIBLE }
        parallaxLayout.visibility = View.INVISIBLE

        contentLayout.visibility = View.INVISIBLE
        scrollLayout.y = ui.dip(1000).toFloat()
        sheetLayout.y = ui.dip(1000).toFloat()
        scrollLayout.alpha = 0f

        actionBarImage.visibility = View.INVISIBLE

        statContainers.forEach {
            it.translationX = ui.dip(300).toFloat()
        }
        statsLayout.visibility = View.INVISIBLE
        emojiScrollLayout.visibility = View.GONE
        reactionLayout.visibility = View.GONE
        reactionsDisabledMessageLabel.visibility = View.GONE
        separatorView.visibility = View.GONE
        waitingMessageLabel.visibility = View.GONE
        waitingProgressView.visibility = View.GONE

        nameLabel.translationX = ui.dip(-500).toFloat()
        avatarImage.translationX = ui.dip(64).toFloat()

        proBadge.visibility = View.INVISIBLE

        // The delays are 200 + i·80 ms, giving 200, 280 and 360 ms. The step for index 2 also
        // restores the sheet's translation and alpha and runs afterHide. The callback therefore
        // fires about 360 ms after the call and depends on there being three cells.
        statContainers.forEachIndexed {i, view ->
            view.postDelayed({
                view.translationX = ui.dip(300).toFloat()
                if (i == 2) {
                    sheetLayout.apply {
                        translationX = 0f
                        alpha = 1f
                    }
                    afterHide()
                }
            }, 200L + i * 80L)
        }
    }

    /**
     * True only after show() sets the scroll alpha to 1 and before hide(afterHide) sets it to 0.
     * updateParallaxFromScrollView never changes this alpha.
     */
    fun isVisible() = scrollLayout.alpha > 0f

    /**
     * Resets the sheet for a new profile. It returns every section to its place, shows the header
     * and stats, sets the placeholder avatar and removes the last profile's reaction buttons.
     * populate() fills in the data afterwards.
     */
    fun show(name: String, id: Int, avatarUrl: String, context: EntityContext?) {
        show()
        ui.info { "Showing profile for $name" }

        contentLayout.visibility = View.VISIBLE
        scrollLayout.apply {
            // exclusionRect is replaced only when the context supplies an excludeFrame. Otherwise
            // it keeps its previous value.
            context?.excludeFrame?.let { exclusionRect = it; ui.info { "setting exclusionrect" } }

            // Starts at the same 1000 dp off-screen offset that hide(afterHide) uses.
            y = ui.dip(1000).toFloat()

            // On Lollipop and later, the scroll position jumps to the top. On older versions it
            // scrolls there smoothly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scrollTo(0, 0)
            } else {
                smoothScrollTo(0, 0)
            }
            translationX = 0f
        }
        scrollInnerSheetLayout.translationY = 0f
        sheetLayout.apply {
            alpha = 1f
            translationX = 0f
        }

        statContainers.forEach {
            it.translationX = 0f
            it.visibility = View.VISIBLE
        }
        parallaxLayout.visibility = View.VISIBLE
        actionBarImage.visibility = View.VISIBLE
        statsLayout.visibility = View.VISIBLE

        nameLabel.translationX = 0f
        // Stat cells return at 20, 100 and 180 ms, and each of these steps also sets the pro badge
        // invisible.
        statContainers.forEachIndexed {i, view ->
            view.postDelayed({
                view.translationX = 0f
                proBadge.visibility = View.INVISIBLE
            }, 20L + i * 80L)
        }

        // Placeholder shown until the Glide load in populate() replaces it.
        avatarImage.imageResource = R.drawable.avatar_placeholder
        avatarImage.translationX = 0f
        scrollLayout.apply {
            alpha = 1f

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scrollY = 0
            }

            // After every layout, keeps the inner container at least as tall as the sheet minus
            // the scroll view's vertical padding, plus 16 dp. At 3x density, a 900 px sheet with
            // 48 px top and 240 px bottom padding gives 900 − 48 − 240 + 48 = 660 px.
            onLayout {_,_,_,_,_ ->
                scrollContainer.minimumHeight = scrollInnerSheetLayout.height - paddingTop - paddingBottom + ui.dip(16)
            }
        }

        // Old reaction views are removed here. populate() then adds the new profile's buttons.
        reactionViews.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        reactionViews.clear()
    }

    /**
     * Moves the header up at a third of the scroll distance. Over the first 200 px, it also fades
     * the name, stats, emoji row and separator. For example, y = 100 gives translationY −33.3 and
     * alpha 0.5. Positions of 200 or more leave the alphas at their last computed value.
     */
    private fun updateParallaxFromScrollView(it: ScrollState) {
        parallaxLayout.translationY = -it.y.toFloat() / 3
        if (it.y < 200) {
            val alpha = it.y / 200f
            nameLabel.alpha = 1f - alpha
            statsLayout.alpha = 1f - alpha
            emojiScrollLayout.alpha = 1f - alpha
            separatorView.alpha = 1f - alpha
        }
    }


    /**
     * Hides through hide(afterHide). Once the staggered steps finish, it emits HideModal for this
     * action's source.
     */
    private fun ShowModalAction.hide() = hide {
        emit(HideModal(source))
    }

    /**
     * Has no effect in this view.
     */
    override fun update(name: String?, avatarUrl: String?) {}

    /**
     * Touch feedback for a reaction button that also emits the released view to its subscriber.
     * Each handled action returns true and consumes the event; all other actions return false.
     */
    inner class ReactionTouchListener(val subscriber: Subscriber<in View>) : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            return when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Square views shrink to 80 % and others to 90 %, over 80 ms after a 70 ms
                    // delay. activeDownAnimation stays set until that animation ends.
                    val scale = if (view.measuredWidth == view.measuredHeight) 0.8f else 0.9f
                    val fallAnim = view.animate()
                    activeDownAnimation = fallAnim
                    fallAnim.scaleX(scale).scaleY(scale)
                            .setDuration(80L)
                            .setStartDelay(70L)
                            .setInterpolator(reactionInterpolator)
                            .withEndAction { activeDownAnimation = null }
                    fallAnim.start()
                    true
                }
                // The release is emitted only while the subscriber is still subscribed.
                MotionEvent.ACTION_UP -> {
                    if (!subscriber.isUnsubscribed) {
                        subscriber.onNext(view)
                    }

                    val riseAnim = ReactionRiseAnimation(view)
                    // If the press animation is still tracked, the rise is posted 80 ms later so
                    // it follows the shrink. Otherwise the rise runs at once.
                    activeDownAnimation?.let {
                        view.postDelayed(ReactionRiseRunnable(riseAnim), 80L)
                    } ?: riseAnim()
                    true
                }
                // A cancelled gesture stops the shrink and restores full scale over 100 ms,
                // without emitting anything.
                MotionEvent.ACTION_CANCEL -> {
                    activeDownAnimation?.cancel()
                    activeDownAnimation = null
                    view.animate().scaleX(1f).scaleY(1f)
                            .setDuration(100L)
                            .setInterpolator(reactionInterpolator)
                            .start()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Runs on each subscription to reactionObserver and replaces reactionTouchListener, so only
     * the newest subscriber receives taps.
     */
    inner class ReactionObservable : Observable.OnSubscribe<View> {
        override fun call(subscriber: Subscriber<in View>) {
            reactionTouchListener = ReactionTouchListener(subscriber)
        }
    }

    /**
     * Clears the tracked press animation and scales the view back to full size over 80 ms.
     */
    inner class ReactionRiseAnimation(val view: View) : () -> Unit {
        override fun invoke() {
            activeDownAnimation = null
            view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(80L)
                    .setInterpolator(reactionInterpolator)
                    .start()
        }
    }

    /**
     * Wraps a rise animation so it can be posted to a view's message queue.
     */
    class ReactionRiseRunnable(private val riseAnimation: ReactionRiseAnimation) : Runnable {
        override fun run() {
            riseAnimation()
        }
    }

    /**
     * Handles the first tapped reaction of a profile. It dims every other button to 20 % alpha,
     * runs the no-argument hide() after 400 ms, and posts the chosen template 600 ms after the
     * tap.
     */
    inner class ReactionTapHandler(val profileResponse: ProfileResponse?) : Action1<View> {
        override fun call(it: View) {
            // Buttons with the same template id share a tag, so all of them stay bright. A null
            // tag also leaves other null-tagged buttons bright.
            val tag = it.tag as Int?
            reactionViews.filter {
                it.tag != tag
            }.forEach {
                it.alpha = 0.2f
            }
            scrollLayout.postDelayed({ hide() }, 400L)
            sheetLayout.postDelayed(ReactionPoster(tag, profileResponse), 600L)
        }
    }

    /**
     * Sends the template id to the profile's interaction URI on the io scheduler and delivers the
     * result on the main thread. FitHttpExceptionOperator receives the response type and a failure
     * message.
     */
    inner class ReactionPoster(private val templateId: Int?, private val profileResponse: ProfileResponse?) : Runnable {
        override fun run() {
            Core.api.service.postInteraction(profileResponse?.profile?.interactions?.api_uri,
                    InteractionRequestBody(InteractionRequest(templateId, null)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .lift(FitHttpExceptionOperator(InteractionResponse::class.java,
                            "Unable to send reaction!"))
                    .subscribe(ReactionErrorHandler(), ReactionFailureHandler())
        }
    }

    /**
     * Receives the response and shows a toast only when it carries responseError. Nothing happens
     * on success.
     */
    inner class ReactionErrorHandler : Action1<InteractionResponse> {
        override fun call(response: InteractionResponse?) {
            if (response?.responseError != null) {
                Toast.makeText(
                        context, response.responseError ?: "An error occurred!", Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Runs when the request fails: it shows a fixed toast and logs the throwable.
     */
    inner class ReactionFailureHandler : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            Toast.makeText(context, "Unable to send reaction!", Toast.LENGTH_LONG).show()
            Timber.w(throwable, "Error while posting reaction")
        }
    }

    /**
     * Logs errors from the reaction tap stream without showing any message.
     */
    object ReactionSubscribeErrorHandler : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            Timber.w(throwable, "Error while subscribing to reaction clicks")
        }
    }

    /**
     * Callback passed to waitingProgressView.start. It reveals the reactions, or the disabled
     * message, using the allowReactions value captured in populate().
     */
    inner class RevealReactionsAction(private val allowReactions: Boolean) : Function0<Unit> {
        override fun invoke() {
            revealReactions(allowReactions)
        }
    }
}
