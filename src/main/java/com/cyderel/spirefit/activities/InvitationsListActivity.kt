/*
 * Shows the user's received, pending league invitations in a pull-to-refresh list and lets them
 * accept or decline each one. Clicks on list items reach a hot RxJava stream whose pipeline checks
 * the free-league limit, asks for confirmation in a bottom sheet, calls the API and then updates
 * the list. A fresh list is fetched 300 ms after every resume, and a spinner appears if loading
 * takes longer than two seconds. The click stream must be connected before its listener exists,
 * and the pipeline must be subscribed before the adapter gets that listener.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding.support.v4.widget.refreshes
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Invitation
import com.cyderel.spirefit.components.InvitationResponse
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.getStatusBarHeight
import com.cyderel.spirefit.components.pluralize
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.views.InvitationsRecycleView
import com.cyderel.spirefit.views.ProErrorModalView
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindUntilEvent
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.observables.ConnectableObservable
import rx.schedulers.Schedulers
import timber.log.Timber

class InvitationsListActivity : SpireFitActivity() {

    /**
     * Hot stream of item actions. The create lambda runs only when connect() is called, and only
     * then is actionClickListener assigned. A clicked view emits only if its tag is an
     * ActionFlowContainer; any other click is ignored.
     */
    private val actionClicksObservable: ConnectableObservable<ActionFlowContainer> = Observable.create<ActionFlowContainer> {
        obs -> actionClickListener = View.OnClickListener { v -> if (v.tag is ActionFlowContainer) obs.onNext(v.tag as ActionFlowContainer) }
    }.publish()

    /**
     * Stays null until actionClicksObservable is connected in onCreate.
     */
    private var actionClickListener: View.OnClickListener? = null

    private lateinit var mainUi: InvitationsListActivityUi

    /* confirm dialog */
    internal var confirmBottomSheet: RoveBottomSheetDialog? = null
    internal var confirmBottomLayout: ViewGroup? = null
    internal var confirmTitleLabel: TextView? = null
    internal var confirmDescLabel: TextView? = null
    internal var confirmAcceptLabel: TextView? = null
    private var showLoaderRunnable: Runnable? = null
    /**
     * Set to the status bar height, the list offset at which the header counts as resting.
     */
    internal var initialListOffset: Int = 0
    /**
     * 6 dp. Half of it, after integer division, is the scroll distance that toggles the header
     * background.
     */
    internal var headerFadeOffsetDiff: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        window.statusBarColor = Color.TRANSPARENT

        super.onCreate(savedInstanceState)

        actionClicksObservable.connect()

        screenName = EventType.SCREEN_INVITATIONS

        mainUi = InvitationsListActivityUi()
        mainUi.setContentView(this)

        mainUi.contentLayout.addView(mainUi.createContentView(this))

        initialListOffset = getStatusBarHeight()
        headerFadeOffsetDiff = dip(6)

        setActionBar(mainUi.toolbar)
        actionBar!!.setDisplayShowTitleEnabled(false)
        actionBar!!.setDisplayShowHomeEnabled(true)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        mainUi.toolbar.navigationIcon!!.setTint(Core.theme.actionBarIcon)

        initConfirmDialog()
        initDataFlow()

        // Handed over only after initDataFlow has subscribed to the published stream, so no click
        // emitted here is lost.
        mainUi.invitationsListView.invitationsAdapter.actionClickListener = actionClickListener

        // Shared by both animation branches so that only one fade runs at a time. It is cleared
        // only in onAnimationEnd.
        var isAnimating = false
        mainUi.invitationsListView.headerOffsetChangedListener = object : InvitationsRecycleView.OnHeaderOffsetChangedListener {
            override fun onOffsetChanged(offset: Float, isVisible: Boolean) {
                // This is how far the list has moved up past its resting offset, floored at zero.
                // For example, with a 72 px status bar and dip(6) = 18 px the threshold is 9. An
                // offset of 60 gives diff 12 and fades the header out. An offset of 70 gives diff
                // 2 and fades it back in. A diff of exactly 9 changes nothing.
                val diff = Math.max(0f, initialListOffset - offset)

                // The alpha check skips a fade when the header is already fully transparent, and
                // the second branch does the same when it is already fully opaque.
                if (diff > headerFadeOffsetDiff / 2 && !isAnimating && mainUi.headerBackgroundView.alpha != 0f) {
                    isAnimating = true

                    var animator = mainUi.headerBackgroundView.animate()
                    animator.cancel()
                    animator.duration = 300

                    animator.alpha(0f)
                    animator.setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            isAnimating = false
                        }

                        override fun onAnimationCancel(animation: Animator?) {

                        }

                        override fun onAnimationRepeat(animation: Animator?) {

                        }
                    })

                    animator.start()
                } else if (diff < headerFadeOffsetDiff / 2 && !isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
                    isAnimating = true

                    var animator = mainUi.headerBackgroundView.animate()
                    animator.cancel()
                    animator.duration = 300

                    animator.alpha(1f)
                    animator.setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            isAnimating = false
                        }

                        override fun onAnimationCancel(animation: Animator?) {

                        }

                        override fun onAnimationRepeat(animation: Animator?) {

                        }
                    })

                    animator.start()
                }
            }
        }

        // A pull-to-refresh gesture triggers a new fetch. The subscription is not bound to the
        // lifecycle.
        mainUi.swipeRefreshLayout.refreshes().subscribe({ requestInvitations() })

        // The spinner shows only if no response has arrived within 2000 ms. Both callbacks of
        // requestInvitations remove this runnable, so quick loads never show it.
        showLoaderRunnable = Runnable { mainUi.swipeRefreshLayout.post { mainUi.swipeRefreshLayout.isRefreshing = true } }
        mainUi.swipeRefreshLayout.postDelayed(showLoaderRunnable, 2000)
    }

    /**
     * Every menu item, including the toolbar's up arrow, is treated as back navigation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return false
    }

    public override fun onBackPressed() {
        this.finish()
        this.overridePendingTransition(R.anim.slide_in_partial_left, R.anim.slide_out_right_faster)
    }

    /**
     * onResume also follows onCreate, so this delayed call is the first load as well as the reload
     * after returning to the screen.
     */
    override fun onResume() {
        super.onResume()

        mainUi.swipeRefreshLayout.postDelayed({ requestInvitations() }, 300)
    }

    /**
     * The request runs on the IO scheduler, its result is handled on the main thread, and it is
     * dropped once the activity is destroyed. Both outcomes stop the refresh spinner.
     */
    private fun requestInvitations() {
        Core.api.service.getInvitations("received", "pending")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribe({ response ->
                    mainUi.swipeRefreshLayout.removeCallbacks(showLoaderRunnable)
                    mainUi.swipeRefreshLayout.isRefreshing = false

                    // A null response or list counts as 0 invitations.
                    mainUi.secondaryLabel.text = pluralize("Invitation", response?.invitations?.size ?: 0)

                    // Publishes the set of tokens of the pending invitations. It becomes null when
                    // the response or its list is null.
                    App.readInviteTokens.value = response?.invitations?.map { it.token ?: "" }?.toSet()

                    renderInvitations(response?.invitations)
                }, { throwable ->
                    mainUi.swipeRefreshLayout.removeCallbacks(showLoaderRunnable)
                    mainUi.swipeRefreshLayout.isRefreshing = false

                    Timber.w(throwable, "Error while requesting member list")

                    mainUi.coordinatorLayout.showRoveMessage("An error occurred while fetching members!")
                })
    }

    /**
     * Replaces the adapter's data and switches between the list and the empty label. A null list
     * is treated as empty.
     */
    internal fun renderInvitations(invitations: List<Invitation>?) {
        // toMutableList gives the adapter its own mutable copy, which the action subscriber later
        // shrinks in place.
        mainUi.invitationsListView.invitationsAdapter.invitations = (invitations ?: ArrayList()).toMutableList()

        // Empty label
        if (invitations == null || invitations.isEmpty()) {
            mainUi.invitationsListView.visibility = View.GONE
            mainUi.emptyLabel.visibility = View.VISIBLE
        } else {
            mainUi.invitationsListView.visibility = View.VISIBLE
            mainUi.emptyLabel.visibility = View.GONE
        }
    }

    /**
     * Builds and connects the action pipeline: limit check, confirmation, API call, spinner reset,
     * then list update. Each stage forwards an ActionFlowContainer, and its actionType decides
     * what the next stage does.
     */
    private fun initDataFlow() {
        val confirmableActions = arrayOf(ActionType.INVITE_ACCEPT, ActionType.INVITE_DECLINE)

        // Sends the response to the invite; a failed request turns into a FAIL action
        val updateInvitation = { action: ActionFlowContainer, leagueId: Int?, token: String?, myResponse: String? ->
            Core.api.service.updateInvitation(leagueId, token, myResponse)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn { t ->
                        InvitationResponse().also {
                            it.responseError = t?.message ?: t.toString()
                        }
                    }
                    .map { response ->
                        if (response?.responseError != null) {
                            // The error is converted into a FAIL action instead of propagating.
                            // This keeps one failed request from terminating the long-lived click
                            // subscription.
                            ActionFlowContainer(ActionType.FAIL, response.responseError)
                        } else {
                            action
                        }
                    }
        }

        // Feed action clicks into the action flow observable for processing
        actionClicksObservable
                .flatMap { action ->
                    // If the user accepts an invite and has no free leagues left, show error modal
                    if (action.actionType == ActionType.INVITE_ACCEPT && App.user?.remaining_free_leagues ?: 0 == 0) {
                        // Elvis binds tighter than ==, so a missing user counts as zero free
                        // leagues. The action becomes NONE, skips confirmation and the API call,
                        // and is ignored by the subscriber.
                        ProErrorModalView(this, ProErrorModalView.MessageType.LEAGUE_LIMIT).prompt()
                        action.actionType = ActionType.NONE
                    }

                    Observable.just(action)
                }
                .flatMap { action -> if (action.actionType in confirmableActions) confirm(action) else Observable.just(action)
                }
                .flatMap { action ->
                    when (action.actionType) {
                        ActionType.INVITE_ACCEPT -> {
                            mainUi.swipeRefreshLayout.isRefreshing = true

                            val invite = action.data as Invitation
                            return@flatMap updateInvitation(action, invite.league?.id, invite.token, "accept")
                        }
                        ActionType.INVITE_DECLINE -> {
                            mainUi.swipeRefreshLayout.isRefreshing = true

                            val invite = action.data as Invitation
                            return@flatMap updateInvitation(action, invite.league?.id, invite.token, "decline")
                        }
                        else -> return@flatMap Observable.just(action)
                    }
                }.flatMap { action ->
            mainUi.swipeRefreshLayout.isRefreshing = false

            // Any action reaching this point, whether success, FAIL or passthrough, ends the
            // spinner that was started for the API call.
            return@flatMap Observable.just(action)
        }
                .publish().also { flowObservable ->
                    flowObservable.subscribe({ action ->
                        if (action.actionType == ActionType.FAIL) {
                            // A FAIL action carries the error message as its data. If that data is
                            // not a String, the generic text is used.
                            mainUi.coordinatorLayout.showRoveMessage(action.data as? String ?: "Error while responding to invite!")
                            return@subscribe
                        }
                        // Only accept or decline actions remove a row; NONE and other types stop
                        // here.
                        if (action.actionType !in confirmableActions) return@subscribe

                        // The adapter's own list is changed, so the removal and notifyItemRemoved
                        // stay in sync with what the adapter displays.
                        val invites = mainUi.invitationsListView.invitationsAdapter.invitations as MutableList<Invitation>

                        val invite = action.data as Invitation
                        // indexOf uses equality. If the invite is no longer in the list it returns
                        // -1, which the range check rejects.
                        val inviteIndex = invites.indexOf(invite)

                        if (inviteIndex in 0..(invites.size - 1)) {
                            invites.removeAt(inviteIndex)
                            mainUi.invitationsListView.invitationsAdapter.notifyItemRemoved(inviteIndex)

                            if (invites.size == 0) {
                                // Once the last row is removed, the empty label replaces the list
                                // after 300 ms. Passing the list makes renderInvitations give the
                                // adapter a fresh empty copy.
                                mainUi.invitationsListView.postDelayed({ renderInvitations(invites) }, 300)
                            }
                        }
                    }, { throwable ->
                        Timber.w(throwable, "Error while responding to invite")
                        mainUi.coordinatorLayout.showRoveMessage("Error while responding to invite!")
                    })

                    // Once the flow is ready, connect to start reacting
                    flowObservable.connect()
                }
    }

    /**
     * Builds the confirmation sheet content once: a title, a description and a bar with GO BACK
     * and confirm buttons. confirm() later changes the texts and the confirm button's click
     * handler.
     */
    private fun initConfirmDialog() {
        confirmBottomLayout = with(baseContext) {
            linearLayout {
                orientation = LinearLayout.VERTICAL
                topPadding = dip(40)
                backgroundColor = Core.theme.modalBackground
                gravity = Gravity.CENTER_HORIZONTAL

                confirmTitleLabel = textView {
                    textColor = Core.theme.modalTitleLabel
                    textSize = 24f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    includeFontPadding = false

                    text = "Are you sure?"
                }.lparams(width = wrapContent, height = wrapContent) {
                    bottomMargin = dip(20)
                }

                confirmDescLabel = textView {
                    textColor = Core.theme.modalDescLabel
                    textSize = 15f
                    leftPadding = dip(40)
                    rightPadding = dip(40)
                    bottomPadding = dip(35)
                    gravity = Gravity.CENTER_HORIZONTAL

                    text = ""
                }.lparams(width = matchParent, height = wrapContent)

                linearLayout {
                    backgroundColor = Core.theme.modalButtonBar
                    orientation = LinearLayout.HORIZONTAL

                    textView {
                        textColor = Core.theme.modalCancelButtonLabel
                        textSize = 15f
                        gravity = Gravity.CENTER
                        leftPadding = dip(40)
                        rightPadding = dip(5)
                        backgroundResource = R.drawable.background_dark_ripple

                        text = "GO BACK"

                        // Cancelling fires the sheet's cancel listener, which completes the
                        // confirm stream without emitting, so the action is dropped.
                        setOnClickListener {
                            confirmBottomSheet?.cancel()
                        }
                    }.lparams(width = wrapContent, height = matchParent)

                    space().lparams(width = 0, height = matchParent) {
                        weight = 1f
                    }

                    // CONFIRM BUTTON
                    confirmAcceptLabel = textView {
                        textColor = Core.theme.modalAcceptButtonLabel
                        textSize = 15f
                        gravity = Gravity.CENTER
                        leftPadding = dip(5)
                        rightPadding = dip(40)
                        typeface = Typeface.DEFAULT_BOLD
                        backgroundResource = R.drawable.background_dark_ripple
                        text = "CONFIRM"
                    }.lparams(width = wrapContent, height = matchParent)
                }.lparams(width = matchParent, height = dip(58))
            }
        }
    }

    /**
     * Returns a stream that emits the action once if the user confirms, then completes. Dismissing
     * the sheet completes it without emitting. A confirm tap emits and then cancels, so completion
     * follows there too.
     */
    private fun confirm(action: ActionFlowContainer): Observable<ActionFlowContainer> {
        return Observable.create<ActionFlowContainer> { obs ->
            when (action.actionType) {
                ActionType.INVITE_ACCEPT -> {
                    val invite = action.data as Invitation?
                    confirmTitleLabel?.text = "Accept Invitation?"
                    confirmDescLabel?.text = Html.fromHtml("Accept invitation to join <b>" + invite?.league?.name + "</b>?")
                    confirmAcceptLabel?.text = "ACCEPT"
                }

                ActionType.INVITE_DECLINE -> {
                    val invite = action.data as Invitation?

                    confirmTitleLabel?.text = "Decline Invitation?"
                    confirmDescLabel?.text = Html.fromHtml("Decline invitation to join <b>" + invite?.league?.name + "</b>?")
                    confirmAcceptLabel?.text = "DECLINE"

                }
                else -> {}
            }


            // This replaces the handler from any earlier confirm() call, so only the newest action
            // can be confirmed.
            confirmAcceptLabel?.setOnClickListener {
                obs.onNext(action)
                confirmBottomSheet?.cancel()
            }

            // A view can have only one parent, so the shared layout is first detached from the
            // previous sheet. A new dialog is then built on every call.
            mainUi.coordinatorLayout.postDelayed({
                (confirmBottomLayout?.parent as ViewGroup?)?.removeAllViews()

                //Setup the bottomSheet
                confirmBottomSheet = RoveBottomSheetDialog(this@InvitationsListActivity, R.style.BottomSheetDialog)
                confirmBottomSheet?.window?.setWindowAnimations(R.style.BottomSheetAnimations)
                confirmBottomSheet?.window?.addFlags(FLAG_TRANSLUCENT_STATUS)
                confirmBottomSheet?.setContentView(confirmBottomLayout)
                confirmBottomSheet?.setCancelable(true)
                confirmBottomSheet?.setOnCancelListener { obs.onCompleted() }
                confirmBottomSheet?.show()
            }, 100)
        }
    }
}
