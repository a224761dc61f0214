/*
 * Drives the leagues screen with two RxJava pipelines that share one reload trigger. initDataFlow
 * merges resume, pull to refresh and league creation into a published stream that loads leagues
 * and invitations together and separately refreshes the cached user. initActionFlow routes clicks
 * from the shared actionClickListener either to navigation or through confirmation and a server
 * call, and its non-failing results feed back into updateSubject. onCreate must connect
 * actionClicksObservable before handing out the listener and must build the confirm dialog before
 * the action flow. Both pipelines are bound to the activity and stop on destroy.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Invitation
import com.cyderel.spirefit.components.InvitationsResponse
import com.cyderel.spirefit.components.League
import com.cyderel.spirefit.components.LeagueMemberRoleBody
import com.cyderel.spirefit.components.LeaguesResponse
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.statusBarHeight
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.views.CreateLeagueModalView
import com.cyderel.spirefit.views.ProErrorModalView
import com.squareup.moshi.Moshi
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindUntilEvent
import kotlin.jvm.internal.Ref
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
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

/**
 * The leagues screen: pending invitations in a pager, the user's leagues as cards with invite and
 * settings buttons, and a card to create a league. Accept, decline, leave and delete go through
 * the confirm sheet (ConfirmSubscribe) before their request is sent; every successful action,
 * pull to refresh, a created league and each resume reload the leagues, invitations and user.
 */
class LeaguesActivity : SpireFitActivity() {
    lateinit var mainUi: LeaguesActivityUi
    /**
     * Header height in pixels, set in onCreate: with a 72 px status bar at density 3 it is 72 +
     * 246 = 318.
     */
    var referenceLayoutPosition = 0

    /* confirm dialog */
    var confirmBottomSheet: RoveBottomSheetDialog? = null
    /**
     * Confirm sheet views, null until initConfirmDialog builds them.
     */
    var confirmBottomLayout: ViewGroup? = null
    var confirmTitleLabel: TextView? = null
    var confirmDescLabel: TextView? = null
    var confirmAcceptLabel: TextView? = null

    private lateinit var createLeagueView: CreateLeagueModalView
    /**
     * Reload trigger, fed by onResume and by every action result that is not a failure.
     */
    private val updateSubject = PublishSubject.create<Any?>()

    private var actionClickListener: View.OnClickListener? = null
    /**
     * Published, so the create block runs once on connect and its single listener feeds every
     * filter that subscribes later.
     */
    private val actionClicksObservable = Observable.create<ActionFlowContainer> { obs ->
        actionClickListener = ActionClickListener(obs)
    }.publish()

    override fun onCreate(savedInstanceState: Bundle?) {
        window.statusBarColor = Color.TRANSPARENT
        super.onCreate(savedInstanceState)
        screenName = EventType.SCREEN_LEAGUES
        // Connecting runs the create block, so actionClickListener exists before it is handed out.
        actionClicksObservable.connect()

        mainUi = LeaguesActivityUi()
        // setContentView builds the shell; the scrollable content is built separately and placed
        // inside contentLayout.
        mainUi.setContentView(this)
        mainUi.contentLayout.addView(mainUi.createContentView(this))

        setActionBar(mainUi.toolbar)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        mainUi.toolbar.navigationIcon.setTint(Core.theme.actionBarIcon)

        referenceLayoutPosition = statusBarHeight + dip(82)
        // The scroll listener gets a fresh Rect and BooleanRef as its own working state.
        mainUi.mainScrollView.setScrollListener(LeaguesScrollListener(this, Rect(), Ref.BooleanRef()))

        createLeagueView = CreateLeagueModalView(this, Core.theme)
        // One listener serves the pager and every league card's buttons; the emitted action type
        // tells the clicks apart.
        mainUi.invitationsPager.setActionClickListener(actionClickListener)
        mainUi.createLeagueButton.setOnClickListener {
            // Over the free league limit the upgrade prompt shows instead of the create sheet.
            if ((App.user?.remaining_free_leagues ?: 1) == 0) {
                // When no user is cached, the check above counts one free league left and opens
                // the create sheet, whereas the accept filter in initActionFlow counts zero and
                // prompts.
                ProErrorModalView(this, ProErrorModalView.MessageType.LEAGUE_LIMIT).prompt()
            } else {
                createLeagueView.show()
            }
        }

        // The confirm dialog is built before the action flow that fills and shows it.
        initConfirmDialog()
        initDataFlow()
        initActionFlow()
    }

    override fun onResume() {
        super.onResume()
        // Each resume, including the first after onCreate, asks for a reload 300 ms later on the
        // main thread.
        mainUi.coordinatorLayout.postDelayed({ updateSubject.onNext(Unit) }, 300)
    }

    /**
     * Every menu item, the up arrow included, acts as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return false
    }

    private fun initDataFlow() {
        // publish lets the two subscribers below share one subscription to the triggers; connect
        // runs only after both are attached, so no trigger is missed between them.
        val updates = Observable.merge<Any?>(updateSubject, mainUi.swipeRefreshLayout.refreshes(), createLeagueView.createLeagueObservable)
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .publish()

        // Each trigger starts its own load; zip waits for both responses and pairs them, and any
        // error is logged and turned into a null result so the stream keeps running.
        updates.flatMap { trigger ->
            Observable.zip(LeagueUpdateObservable.call(trigger), InviteUpdateObservable.call(trigger)) { leagues: LeaguesResponse?, invites: InvitationsResponse? -> Pair(leagues, invites) }
                    .doOnError(LeaguesLoadErrorLogger)
                    .onErrorReturn { null }
        }.subscribe { result ->
            mainUi.swipeRefreshLayout.isRefreshing = false
            // A null pair means the load failed; a null response inside a pair only clears that
            // section.
            if (result == null) {
                mainUi.coordinatorLayout.showRoveMessage("Unable to load your leagues!", true)
            } else {
                renderInvitations(result.second?.invitations)
                renderLeagues(result.first?.leagues)
            }
        }

        // Keeps the cached user (remaining free leagues) current after joins and departures
        updates.flatMap { MeFetcher.call(it).doOnError(MeErrorLogger).onErrorResumeNext(Observable.empty()) }
                .subscribe(AuthUserSync)

        updates.connect()
    }

    private fun renderInvitations(invitations: List<Invitation>?) {
        mainUi.invitationsPager.invitations = invitations
        mainUi.invitationsLayout.visibility = if (invitations.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun renderLeagues(leagues: List<League>?) {
        // The first child is the "MY LEAGUES" label; the cards after it are rebuilt.
        val container = mainUi.leagueContainerLayout
        // Removes everything after the label: with four children, three views from index 1.
        if (container.childCount > 1) container.removeViews(1, container.childCount - 1)
        leagues?.forEach {
            val holder = mainUi.createLeagueItem(container, it)
            holder.inviteButton?.setOnClickListener(actionClickListener)
            holder.settingsButton?.setOnClickListener(actionClickListener)
        }
        // The divider follows the league list's visibility, while the create card is shown after
        // any successful load.
        container.visibility = if (leagues.isNullOrEmpty()) View.GONE else View.VISIBLE
        mainUi.createLeagueDivider.visibility = container.visibility
        mainUi.createLeagueLayout.visibility = View.VISIBLE
    }

    private fun initActionFlow() {
        actionClicksObservable.filter(IsLeagueInvite).subscribe {
            // A null league is sent as id -1 with no name.
            val league = it.data as League?
            startActivity(Intent(this, InviteFriendsActivity::class.java)
                    .putExtra(InviteFriendsActivity.EXTRA_LEAGUE_ID, league?.id ?: -1)
                    .putExtra(InviteFriendsActivity.EXTRA_LEAGUE_NAME, league?.name))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        actionClicksObservable.filter(IsLeagueSettings).subscribe {
            // The settings screen receives the league as JSON built with a new Moshi instance.
            val leagueJson = Moshi.Builder().build().adapter(League::class.java).toJson(it.data as League?)
            startActivity(Intent(this, LeagueSettingsActivity::class.java).putExtra(LeagueSettingsActivity.EXTRA_LEAGUE_JSON, leagueJson))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
        }

        // Only these four types go on to confirmation; other clicks are handled by the filters
        // above.
        val confirmableActions = arrayOf(ActionType.INVITE_ACCEPT, ActionType.INVITE_DECLINE, ActionType.LEAGUE_LEAVE, ActionType.LEAGUE_DELETE)
        val actionObservable = actionClicksObservable
                .filter(ConfirmableActionFilter(confirmableActions))
                .filter { action ->
                    // Accepting with no free leagues left shows the upgrade prompt instead
                    val overLimit = action.actionType == ActionType.INVITE_ACCEPT && (App.user?.remaining_free_leagues ?: 0) == 0
                    // The prompt is shown from inside the filter, so an over-limit accept is
                    // dropped before any confirm sheet.
                    if (overLimit) ProErrorModalView(this, ProErrorModalView.MessageType.LEAGUE_LIMIT).prompt()
                    !overLimit
                }
                .flatMap { Observable.create(ConfirmSubscribe(this, it)) }
                .flatMap { action ->
                    when (action.actionType) {
                        // Accept and decline share one flow, told apart by the accept or decline
                        // word passed to it.
                        ActionType.INVITE_ACCEPT, ActionType.INVITE_DECLINE -> {
                            val invite = action.data as Invitation
                            InvitationUpdateFlow(action, invite.league?.id, invite.token,
                                    if (action.actionType == ActionType.INVITE_ACCEPT) "accept" else "decline")
                        }
                        // Leaving sets the user's own member role to resigned; errors become
                        // values through onErrorReturn, so a failed request does not end the
                        // action stream.
                        ActionType.LEAGUE_LEAVE -> Core.api.service
                                .updateLeagueMemberRole((action.data as League).id, App.user?.id, LeagueMemberRoleBody("resigned"))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .onErrorReturn(LeagueMemberErrorMapper)
                                .map(LeagueMemberFailureMapper(action))
                        // Deleting follows the same shape: request on the io scheduler, result on
                        // the main thread, errors mapped to values.
                        ActionType.LEAGUE_DELETE -> Core.api.service
                                .deleteLeague((action.data as League).id)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .onErrorReturn(LeagueErrorMapper)
                                .map(LeagueFailureMapper(action))
                        else -> Observable.just(action)
                    }
                }
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .publish()

        // Failures show their data as the message, or a generic one when there is none.
        actionObservable.filter(IsFailure).subscribe {
            mainUi.coordinatorLayout.showRoveMessage((it.data ?: "Error while updating!") as String)
        }
        // Every other result, including actions passed through unchanged, triggers a reload.
        actionObservable.filter { it.actionType != ActionType.FAIL }.subscribe { updateSubject.onNext(it) }
        // Connected only after both subscribers are attached.
        actionObservable.connect()
    }

    private fun initConfirmDialog() {
        // Built once; ConfirmSubscribe sets the texts and ConfirmShowRunnable puts it in a new sheet.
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
                        // GO BACK cancels the current sheet, if one exists.
                        setOnClickListener { confirmBottomSheet?.cancel() }
                    }.lparams(width = wrapContent, height = matchParent)

                    // The weighted space pushes CONFIRM to the right edge.
                    space().lparams(width = 0, height = matchParent) {
                        weight = 1f
                    }

                    // No click listener is set here; the confirm label only gets its text and
                    // style.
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
}
