/*
 * Shows a paged list of members for either a league or a competition team, using ids, a title and
 * a member count passed in the launching intent. onCreate builds the UI and adds a header listener
 * that fades the header background in or out as the list scrolls. It then merges pull-to-refresh
 * events, plus one initial load, with endless-scroll page events into a single stream. Each event
 * fetches a page on an IO thread and delivers it on the main thread, where renderLeaderboards
 * either replaces the rows or appends to them. A delayed runnable shows the spinner only when a
 * fetch runs longer than two seconds.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator
import android.graphics.Color.TRANSPARENT
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.jakewharton.rxbinding.support.v4.widget.refreshes
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.CompetitionMembersResponse
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.LeaderboardMember
import com.cyderel.spirefit.components.getStatusBarHeight
import com.cyderel.spirefit.components.pluralize
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.transitions.SlideDistance
import com.cyderel.spirefit.utilities.EndlessRecyclerOnScrollListener
import com.cyderel.spirefit.views.LeaderboardRecycleView
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindUntilEvent
import org.jetbrains.anko.dip
import org.jetbrains.anko.setContentView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class MemberListActivity : SpireFitActivity() {
	private lateinit var mainUi: MemberListActivityUi

	/**
	 * Set to -1 when the intent has no comp id, which selects the league-members endpoint instead
	 * of the team-members one.
	 */
	private var compId: Int? = null
	private var leagueId: Int? = null
	private var teamId: Int? = null
	private var name: String? = null
	private var gFit: Gfit? = null

	/**
	 * Posted with a 2000 ms delay before each fetch and removed when the result arrives, so quick
	 * fetches never show the spinner.
	 */
	private var showLoaderRunnable: Runnable? = null

	/**
	 * Resting offset of the list header, in pixels: status bar height plus 82dp. The header
	 * listener measures scroll distance against this value.
	 */
	private var initialListOffset: Int = 0
	/**
	 * Half of this value (15dp) is the scroll distance at which the header background switches
	 * between transparent and opaque.
	 */
	private var headerFadeOffsetDiff: Int = 0

	/**
	 * A null list, such as after a fetch error, leaves the current rows unchanged. additive
	 * appends the rows instead of replacing them. animate fades and slides the list in over 120
	 * ms, and the caller sets it only while the list is still hidden.
	 */
	private fun renderLeaderboards (members: List<LeaderboardMember>?, animate: Boolean = true, additive: Boolean = false) {
		if (members != null) {
			mainUi.membersView.leaderboardAdapter.setLeaderboardItems(members, false, additive)
			if (animate) {
				val transSet = TransitionSet()
				transSet.addTransition(Fade())
				transSet.addTransition(SlideDistance(80, dip(30)))
				transSet.duration = 120
				transSet.interpolator = DecelerateInterpolator()
				TransitionManager.beginDelayedTransition(mainUi.contentLayout, transSet)
				mainUi.membersView.visibility = View.VISIBLE
			}
			else {
				mainUi.membersView.visibility = View.VISIBLE
			}
		}
	}

	/**
	 * One instance carries the requested page through a fetch, and the response is then written
	 * into data on that same instance.
	 */
	data class DataFlow(var data: CompetitionMembersResponse? = null, var page: Int? = null)

	override fun onCreate(savedInstanceState: Bundle?) {
		window.statusBarColor = TRANSPARENT
		super.onCreate(savedInstanceState)
		mainUi = MemberListActivityUi()
		mainUi.setContentView(this)

		val contentLayout = mainUi.contentLayout
		contentLayout.addView(mainUi.createContentView(this))

		initialListOffset = getStatusBarHeight() + dip(82)
		headerFadeOffsetDiff = dip(30)

		setActionBar(mainUi.toolbar)
		actionBar.setDisplayShowTitleEnabled(false)
		actionBar.setDisplayShowHomeEnabled(true)
		actionBar.setDisplayHomeAsUpEnabled(true)

		mainUi.toolbar.navigationIcon.setTint(Core.theme.actionBarIcon)

		/**
		 * Extras that are missing default to -1 and are later sent to the API as -1.
		 */
		leagueId = intent.getIntExtra(EXTRA_LEAGUE_ID, -1)
		name = intent.getStringExtra(EXTRA_NAME)
		compId = intent.getIntExtra(EXTRA_COMP_ID, -1)
		teamId = intent.getIntExtra(EXTRA_TEAM_NUMBER, -1)
		val memberCount = intent.getIntExtra(EXTRA_MEMBER_COUNT, -1)

		/**
		 * A missing comp id means a league member list, which is tracked as a different screen.
		 */
		if (compId != -1)
			setScreenName(EventType.SCREEN_COMPETITION_TEAM_MEMBERS)
		else
			setScreenName(EventType.SCREEN_LEAGUE_MEMBERS)

		if (name != null) mainUi.primaryLabel.text = name
		/**
		 * A negative count means no count was passed, so a generic label is shown instead of a
		 * number.
		 */
		if (memberCount < 0) mainUi.secondaryLabel.text = "All Members"
		else mainUi.secondaryLabel.text = pluralize("Member", memberCount)

		// Adjust the header background view based on offset.
		var isAnimating = false
		/**
		 * isAnimating lets only one fade run at a time and is cleared only in onAnimationEnd. The
		 * alpha checks skip animating toward the value the header already has.
		 */
		mainUi.membersView.setHeaderOffsetChangedListener(object : LeaderboardRecycleView.OnHeaderOffsetChangedListener {
			override fun onOffsetChanged(offset: Float, isVisible: Boolean) {
				// The header has scrolled out of view, so the background is made fully opaque.
				if (!isVisible) {
					if (!isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
						isAnimating = true
						mainUi.headerBackgroundView.animate().apply {
							cancel()
							duration = 300
							alpha(1f)
							setListener(object : Animator.AnimatorListener {
								override fun onAnimationRepeat(animation: Animator?) {}
								override fun onAnimationCancel(animation: Animator?) {}
								override fun onAnimationStart(animation: Animator?) {}
								override fun onAnimationEnd(animation: Animator?) {
									isAnimating = false
								}
							})
						}.start()
					}
				} else {
					// diff is how far the list has moved up from rest, clamped at 0. With the 30dp
					// setting, moving up 20dp gives a diff of 20dp, which is above 15dp, so the
					// header fades in. A diff of exactly 15dp matches neither branch.
					val diff = Math.max(0f, initialListOffset - offset)
					if (diff > headerFadeOffsetDiff / 2 && !isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
						isAnimating = true
						mainUi.headerBackgroundView.animate().apply {
							cancel()
							duration = 300
							alpha(1f)
							setListener(object : Animator.AnimatorListener {
								override fun onAnimationRepeat(animation: Animator?) {}
								override fun onAnimationCancel(animation: Animator?) {}
								override fun onAnimationStart(animation: Animator?) {}
								override fun onAnimationEnd(animation: Animator?) {
									isAnimating = false
								}
							})
						}.start()
					} else if (diff < headerFadeOffsetDiff / 2 && !isAnimating && mainUi.headerBackgroundView.alpha != 0f) {
						// The list is back within 15dp of rest, so the header fades out to
						// transparent.
						isAnimating = true
						mainUi.headerBackgroundView.animate().apply {
							cancel()
							duration = 300
							alpha(0f)
							setListener(object : Animator.AnimatorListener {
								override fun onAnimationRepeat(animation: Animator?) {}
								override fun onAnimationCancel(animation: Animator?) {}
								override fun onAnimationStart(animation: Animator?) {}
								override fun onAnimationEnd(animation: Animator?) {
									isAnimating = false
								}
							})
						}.start()
					}
				}
			}
		})

		/**
		 * Setting isRefreshing goes through post so that it runs on the swipe layout's message
		 * queue.
		 */
		showLoaderRunnable = Runnable {
			mainUi.swipeRefreshLayout.post({ mainUi.swipeRefreshLayout.isRefreshing = true })
		}
		val manager = mainUi.membersView.layoutManager as LinearLayoutManager
		/**
		 * scrolls() emits page numbers, which are mapped into DataFlow pages below.
		 */
		val scrollListener = EndlessRecyclerOnScrollListener(manager, PER_PAGE, ITEM_COUNT_OFFSET)
		mainUi.membersView.addOnScrollListener(scrollListener)

		/**
		 * startWith(Unit) triggers a page-1 load as soon as the stream is subscribed, with no pull
		 * needed from the user.
		 */
		val swipeRefreshes: Observable<DataFlow> = mainUi.swipeRefreshLayout
			.refreshes()
			.startWith(Unit)
			.map { DataFlow(page = 1) }
		val scrollRefreshes: Observable<DataFlow> = scrollListener
			.scrolls()
			.map { DataFlow(page = it) }

		/**
		 * flatMap does not cancel earlier fetches when a newer event arrives, so each response is
		 * handled as it completes.
		 */
		val refreshes = Observable.merge(swipeRefreshes, scrollRefreshes).flatMap {
			mainUi.swipeRefreshLayout.postDelayed(showLoaderRunnable, 2000)
			var df: DataFlow = it
			// Any comp id other than -1 requests team members with PER_PAGE as the page size.
			// Otherwise league members are requested.
			if (compId == null || compId != -1) {
				// onErrorReturn turns a failed fetch into a message and a null result, so the
				// stream stays alive and renderLeaderboards skips the null list.
				Core.api.service.getAllTeamMembers(leagueId ?: -1, compId ?: -1, teamId ?: -1, df.page ?: 1, PER_PAGE)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.onErrorReturn { showRoveMessage(mainUi.coordinatorLayout, "An error occurred while fetching members!"); null }
					.map {
						df.data = it
						df
					}
					.bindUntilEvent(this@MemberListActivity, ActivityEvent.DESTROY)
			} else {
				Core.api.service.getLeagueMembers(leagueId ?: -1, df.page ?: 1)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.onErrorReturn { showRoveMessage(mainUi.coordinatorLayout, "An error occurred while fetching members!"); null }
					.map {
						// The league response is converted into the competition response type by
						// copying fields into LeaderboardMember, so both branches feed the same
						// renderer. A null response gives a null list.
						df.data = CompetitionMembersResponse(it?.members?.map { LeaderboardMember(name = it.name, id = it.id, avatar_uri = it.avatar_uri, avatar_url = it.avatar_url, api_uri = it.api_uri, pro = it.pro) }?.toMutableList())
						df
					}
					.bindUntilEvent(this@MemberListActivity, ActivityEvent.DESTROY)
			}
		}

		/**
		 * The list animates only the first time it becomes visible. Pages after the first are
		 * appended, and page 1 replaces the rows.
		 */
		refreshes.subscribe({
			mainUi.swipeRefreshLayout.removeCallbacks(showLoaderRunnable)
			mainUi.swipeRefreshLayout.isRefreshing = false
			renderLeaderboards(it?.data?.competition_members, mainUi.membersView.visibility != View.VISIBLE, it?.page != 1)
			// After a page-1 load, the scroll listener is reset so paging starts over after a
			// refresh.
			if (it?.page == 1)
				scrollListener.reset()
		}, {
			// An error reaching this handler ends the subscription, so no further refreshes or
			// pages load after it.
			mainUi.swipeRefreshLayout.removeCallbacks(showLoaderRunnable)
			mainUi.swipeRefreshLayout.isRefreshing = false
			Timber.w(it, "Error while requesting member list")
			showRoveMessage(mainUi.coordinatorLayout, "An error occurred while fetching members!")
		})
	}

	/**
	 * Every menu item, including home/up, acts as back.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		onBackPressed()
		return false
	}

	override fun onBackPressed() {
		finish()
		// Closes with custom slide animations in place of the default transition.
		overridePendingTransition(R.anim.slide_in_partial_left, R.anim.slide_out_right_faster)
	}

	companion object {

		const val EXTRA_LEAGUE_ID = "leagueId"
		const val EXTRA_COMP_ID = "compId"
		const val EXTRA_NAME = "name"
		const val EXTRA_MEMBER_COUNT = "memberCount"
		const val EXTRA_TEAM_NUMBER = "teamId"

		/**
		 * Page size used by the team-members request and the scroll listener. The league request
		 * is not passed this value.
		 */
		const val PER_PAGE = 20
		const val ITEM_COUNT_OFFSET = 2
	}
}
