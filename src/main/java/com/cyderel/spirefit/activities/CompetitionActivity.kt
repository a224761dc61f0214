/*
 * Shows one competition: it decodes the competition from an intent extra, fills a header status
 * line and summary card, and loads both teams' member leaderboards. The mutable comp field carries
 * data to the screen. onCreate decodes it, and pull-to-refresh and a ten-second polling loop in
 * onResume replace it from the API. After each replacement, renderSummary and then
 * requestTeamLeaderboards run. A scroll listener fades a header background in or out by comparing
 * the summary card's on-screen top with cardsInitialPosition.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.graphics.ColorUtils
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.SpireSwipeRefreshLayout
import com.cyderel.spirefit.components.Competition
import com.cyderel.spirefit.components.CompetitionMembersResponse
import com.cyderel.spirefit.components.CompetitionResponse
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.LeaderboardMember
import com.cyderel.spirefit.components.getStatusBarHeight
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.views.CompetitionSummaryView
import com.cyderel.spirefit.views.OpenScrollView
import com.squareup.moshi.Moshi
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindToLifecycle
import com.trello.rxlifecycle.kotlin.bindUntilEvent
import org.jetbrains.anko.dip
import org.jetbrains.anko.setContentView
import org.joda.time.DateTime
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

class CompetitionActivity : SpireFitActivity() {
    companion object {
        /**
         * Intent extra key holding the competition as JSON; onCreate reads it once, and if it is
         * absent or fails to parse, comp stays null.
         */
        val EXTRA_COMP_JSON = "extraCompJson"
    }

    /**
     * Bundles both teams' member lists so combineLatest can deliver them as one value; either list
     * is null when its response, or that response's member field, was null.
     */
    data class PairedMemberResponse(
            var team1Members: List<LeaderboardMember>?,
            var team2Members: List<LeaderboardMember>?)

    /**
     * Current competition, replaced whole by every API response; null when the extra was missing,
     * unparsable, or a response carried no competition.
     */
    var comp: Competition? = null
    lateinit var mainUi: CompetitionActivityUi
    /**
     * Built on the first polling tick and reused on every later tick, including after the loop
     * restarts on a new resume.
     */
    private var mGfit: Gfit? = null
    /**
     * Screen Y where the summary card's top rests before any scroll: status bar height plus 71dp,
     * e.g. 24px + 142px at density 2 = 166px.
     */
    var cardsInitialPosition: Int = 0


    @SuppressLint("SetTextI18n", "CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        this.window.setStatusBarColor(Color.TRANSPARENT)
        super.onCreate(savedInstanceState)
        setScreenName(EventType.SCREEN_COMPETITION)

        mainUi = CompetitionActivityUi()
        mainUi.setContentView(this)
        val contentLayout = mainUi.contentLayout
        // The content is added to contentLayout, which renderLeaderboards later uses as the root
        // of its fade transition.
        contentLayout.addView(mainUi.createContentView(this))

        cardsInitialPosition = getStatusBarHeight() + dip(71)

        // Toolbar
        setActionBar(mainUi.toolbar)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Depends on the up arrow enabled just above; the !! throws if the toolbar has no
        // navigation icon.
        mainUi.toolbar.navigationIcon!!.setTint(Core.theme.actionBarIcon)

        val compJson = intent.getStringExtra(EXTRA_COMP_JSON)

        if (compJson != null) {
            val moshi = Moshi.Builder().build()
            val moshiAdapter = moshi.adapter(Competition::class.java)
            try {
                // Lenient parsing; on any exception comp is reset to null and the screen carries
                // on, so later code must tolerate a null competition.
                comp = moshiAdapter.lenient().fromJson(compJson)
                setStatus()
            } catch (ex: Exception) {
                comp = null
                Timber.w(ex, "Error converting competition JSON back to object")
            }
        }

        // One Rect reused by every scroll callback; getGlobalVisibleRect overwrites it each time.
        val compSummaryRect = Rect()
        // Shared by all three fade branches so a fade is not restarted while one runs; only
        // onAnimationEnd clears it.
        var isAnimating: Boolean = false

        mainUi.mainScrollView.scrollListener = object : OpenScrollView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                val isVisible = mainUi.compSummaryView.getGlobalVisibleRect(compSummaryRect)

                // Card scrolled above its rest position by more than 1dp: with
                // cardsInitialPosition 166 and dip(1) = 2, a top of 160 gives -6 < -2 and fades
                // in, while a top of 165 gives -1 and falls to the last branch.
                if (isVisible && compSummaryRect.top - cardsInitialPosition < -dip(1)) {
                    // The alpha check skips starting a fade when the background is already at the
                    // target, so repeated scroll events do nothing.
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
                        isAnimating = true
                        val animator = mainUi.headerBackgroundView.animate()
                        // Stops any running fade on this view before setting the new target;
                        // setListener replaces the previous listener on the shared animator.
                        animator.cancel()
                        animator.duration = 300
                        animator.alpha(1f)
                        animator.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(p0: Animator?) {
                            }
                            override fun onAnimationEnd(p0: Animator?) {
                                isAnimating = false
                            }
                            override fun onAnimationCancel(p0: Animator?) {}
                            override fun onAnimationStart(p0: Animator?) {}

                        })
                        animator.start()
                    }
                }
                else if (!isVisible) {
                    // getGlobalVisibleRect returned false, meaning the card is fully off screen,
                    // so the background is shown as in the branch above.
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 1f) {
                        isAnimating = true
                        val animator = mainUi.headerBackgroundView.animate()
                        animator.cancel()
                        animator.duration = 300
                        animator.alpha(1f)
                        animator.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(p0: Animator?) {
                            }
                            override fun onAnimationEnd(p0: Animator?) {
                                isAnimating = false
                            }
                            override fun onAnimationCancel(p0: Animator?) {}
                            override fun onAnimationStart(p0: Animator?) {}

                        })
                        animator.start()
                    }
                }
                else {
                    // Card visible and within 1dp of, or below, its rest position, so the
                    // background fades out.
                    if (!isAnimating && mainUi.headerBackgroundView.alpha != 0f) {
                        isAnimating = true
                        val animator = mainUi.headerBackgroundView.animate()
                        animator.cancel()
                        animator.duration = 300
                        animator.alpha(0f)
                        animator.setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(p0: Animator?) {
                            }
                            override fun onAnimationEnd(p0: Animator?) {
                                isAnimating = false
                            }
                            override fun onAnimationCancel(p0: Animator?) {}
                            override fun onAnimationStart(p0: Animator?) {}

                        })
                        animator.start()
                    }
                }
            }
        }

        // Pull-to-refresh
        mainUi.swipeRefreshLayout
            .setOnRefreshListener(SpireSwipeRefreshLayout.OnRefreshListener {
                // Request parent competition info in order to get summary info
                Core.api.service
                    .getCompetition(
                        leagueId = comp?.league_id ?: -1,
                        compId = comp?.id ?: -1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { comp_response: CompetitionResponse? ->
                            val oldLeagueId = comp?.league_id
                            // The previous league_id is written onto the new object and overrides
                            // the response's value; if the response has no competition, comp
                            // becomes null and the copy is skipped.
                            comp = comp_response?.competition
                            comp?.league_id = oldLeagueId
                            renderSummary()
                            // The refreshing indicator is cleared in requestTeamLeaderboards'
                            // callbacks, not here.
                            requestTeamLeaderboards()
                        },
                        { error ->
                            mainUi.swipeRefreshLayout.isRefreshing = false
                            Timber.w(error, "Error while requesting competition")
                        }
                    )
            })

        // Render the summary right away and load the team leaderboards a bit later
        mainUi.compSummaryView.postDelayed({
            // Posting with zero delay runs this from the view's message queue after onCreate
            // returns.
            renderSummary()
        }, 0)

        mainUi.compSummaryView.postDelayed({
            // Runs 1.2 seconds later, in addition to any refresh or polling that has already
            // fetched the leaderboards.
            requestTeamLeaderboards()
        }, 1200)
    }

    /**
     * Every menu item, including the up arrow, is treated as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return false
    }

    override fun onBackPressed() {
        finish()
        // Called after finish so this pair of animations plays as the screen closes.
        overridePendingTransition(R.anim.slide_in_partial_left, R.anim.slide_out_right_faster)
    }

    override fun onResume() {
        super.onResume()

        // Polling runs only for competitions that have not ended. bindToLifecycle, subscribed here
        // in onResume, ends the loop on pause, so each resume starts a fresh loop whose first tick
        // comes 10 seconds later. Each tick reads steps, syncs them, and refetches the
        // competition. flatMap does not wait for earlier ticks to finish. Any error ends the loop
        // until the next resume.
        if (comp != null && !comp!!.isEnded()) {
            // Update step info from GoogleFit every 10 seconds
            Observable
                .interval(10, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .map {
                    // Gfit is constructed on the main thread, because interval emits on
                    // AndroidSchedulers.mainThread().
                    if (mGfit == null) {
                        mGfit = Gfit(this, false)
                    }
                    mGfit
                }
                .flatMap {
                    // Both step calls use the signed-in user's parsed timezone; App.user may be
                    // null here.
                    mGfit?.getSteps(App.user?.parsedTimezone)
                }
                .flatMap { sensor_update ->
                    mGfit?.syncSteps(sensor_update, App.user?.parsedTimezone)
                }
                .flatMap { sync_response ->
                    Core.api.service
                        .getCompetition(
                            leagueId = comp?.league_id ?: -1,
                            compId = comp?.id ?: -1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .subscribe(
                    { response: CompetitionResponse? ->
                        val oldLeagueId = comp?.league_id
                        // Same league_id carry-over as pull-to-refresh, then the same re-render
                        // sequence.
                        comp = response?.competition
                        comp?.league_id = oldLeagueId
                        renderSummary()
                        requestTeamLeaderboards()
                    },
                    { error ->
                        Timber.w(error, "Error syncing steps and data on competition view")
                    }
                )
         }
    }

    /**
     * Fetches both teams' members in parallel and renders them together. Team numbers fall back to
     * 1 and 2 when getTeam returns null. combineLatest emits only after both requests have
     * emitted, and an error from either one goes to the error branch. Earlier calls are not
     * cancelled by later ones, and results are dropped after the activity is destroyed.
     */
    fun requestTeamLeaderboards() {
        if (comp != null) {
            val team1obs = Core.api.service
                .getSummaryTeamMembers(
                    leagueId = comp?.league_id ?: -1,
                    compId = comp?.id ?: -1,
                    teamNumber = comp?.getTeam(0)?.team_number ?: 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

            val team2obs = Core.api.service
                .getSummaryTeamMembers(
                    leagueId = comp?.league_id ?: -1,
                    compId = comp?.id ?: -1,
                    teamNumber = comp?.getTeam(1)?.team_number ?: 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

            val teamObs = Observable.combineLatest(
                    team1obs, team2obs,
                    { team1: CompetitionMembersResponse?, team2: CompetitionMembersResponse? ->
                        PairedMemberResponse(team1?.competition_members, team2?.competition_members)
                    })

            teamObs
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribe(
                    { response: PairedMemberResponse ->
                        mainUi.swipeRefreshLayout.isRefreshing = false
                        // Animates only while team one's board is not yet visible, so the first
                        // display fades in and later updates replace the content in place.
                        renderLeaderboards(response.team1Members, response.team2Members, mainUi.team1LeaderboardView.visibility != View.VISIBLE)
                    },
                    { error ->
                        mainUi.swipeRefreshLayout.isRefreshing = false
                        Timber.w(error, "Error while requesting individual team member lists")
                        (mainUi.coordinatorLayout as ViewGroup).showRoveMessage("An error occurred while fetching teams!", true)
                    }
                )
        }
    }

    /**
     * Does nothing unless both lists are present. Otherwise it fills both boards, names them from
     * the competition's teams with "Team One" or "Team Two" as fallbacks, and re-binds the "View
     * All" listeners to this call's team objects.
     */
    private fun renderLeaderboards(team1Members: List<LeaderboardMember>?, team2Members: List<LeaderboardMember>?, animate: Boolean = true) {
        if (team1Members != null && team2Members != null) {
            val team1Obj = comp?.getTeam(0)
            val team2Obj = comp?.getTeam(1)

            mainUi.team1LeaderboardView.leaderboardAdapter.setLeaderboardItems(team1Members, false)
            mainUi.team2LeaderboardView.leaderboardAdapter.setLeaderboardItems(team2Members, false)

            mainUi.team1LeaderboardView.leaderboardAdapter.setPrimaryText(team1Obj?.name ?: "Team One")
            mainUi.team2LeaderboardView.leaderboardAdapter.setPrimaryText(team2Obj?.name ?: "Team Two")

            mainUi.team1LeaderboardView.leaderboardAdapter.setSecondaryText("View All")
            mainUi.team2LeaderboardView.leaderboardAdapter.setSecondaryText("View All")

            mainUi.team1LeaderboardView.leaderboardAdapter.setSecondaryLabelClickListener {
                val memberListIntent = Intent(this, MemberListActivity::class.java)
                memberListIntent.putExtra("name", team1Obj?.name)
                // MemberListActivity receives the team's team_number under the "teamId" key.
                memberListIntent.putExtra("teamId", team1Obj?.team_number)
                memberListIntent.putExtra("leagueId", comp?.league_id)
                memberListIntent.putExtra("compId", comp?.id)
                startActivity(memberListIntent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
            }

            mainUi.team2LeaderboardView.leaderboardAdapter.setSecondaryLabelClickListener {
                val memberListIntent = Intent(this, MemberListActivity::class.java)
                memberListIntent.putExtra("name", team2Obj?.name)
                memberListIntent.putExtra("teamId", team2Obj?.team_number)
                memberListIntent.putExtra("leagueId", comp?.league_id)
                memberListIntent.putExtra("compId", comp?.id)
                startActivity(memberListIntent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
            }

            // Both branches end with the boards visible; beginDelayedTransition makes the
            // visibility change under contentLayout play as a 120ms fade.
            if (animate) {
                val transSet = TransitionSet()
                transSet.addTransition(Fade())
                transSet.duration = 120
                TransitionManager.beginDelayedTransition(mainUi.contentLayout as ViewGroup, transSet)

                mainUi.team1LeaderboardView.visibility = View.VISIBLE
                mainUi.team2LeaderboardView.visibility = View.VISIBLE
            } else {
                mainUi.team1LeaderboardView.visibility = View.VISIBLE
                mainUi.team2LeaderboardView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Refreshes the status line before the summary card, so both reflect the same comp.
     */
    fun renderSummary() {
        setStatus()
        mainUi.compSummaryView.updateCompetition(comp, CompetitionSummaryView.HeaderState.WINNER_ONLY)
    }

    /**
     * Builds the status line from the competition's start and end, shifted into the user's
     * timezone; either time falls back to the current moment when missing. In the same month it
     * prints "March 3 - 10", or "March 3" when the days match. Across months it prints "March 30 -
     * April 2". It then appends a bullet and "Ends at" or "Ended at" with the rounded end hour.
     */
    private fun setStatus() {
        val startDate = comp?.getStartTime()?.withZone(App.user?.parsedTimezone) ?: DateTime()
        val endDate = comp?.getEndTime()?.withZone(App.user?.parsedTimezone) ?: DateTime()

        var status = StringBuilder()
        if (startDate.monthOfYear == endDate.monthOfYear) {
            status.append(startDate.withZone(App.user?.parsedTimezone).toString("MMMM"))
            status.append(" ")
            val startDay = startDate.dayOfMonth
            val endDay = endDate.dayOfMonth
            if (startDay == endDay) {
                status.append(startDate.dayOfMonth)
            } else {
                status.append(startDate.dayOfMonth)
                status.append(" - ")
                status.append(endDate.dayOfMonth)
            }

        } else {
            status.append(startDate.toString("MMMM"))
            status.append(" ")
            status.append(startDate.dayOfMonth)

            status.append(" - ")

            status.append(endDate.toString("MMMM"))
            status.append(" ")
            status.append(endDate.dayOfMonth)
        }
        status.append(" \u2022 ")
        // Compared with the current instant, so the same competition reads "Ends" before its end
        // and "Ended" after.
        if (endDate.isAfterNow) {
            status.append("Ends at ")
        } else {
            status.append("Ended at ")
        }
        // Rounds to the nearest hour before formatting: an end of 17:40 becomes 18:00 and prints
        // as "6PM".
        status.append(endDate.hourOfDay().roundHalfEvenCopy().toString("ha"))

        mainUi.headerSecondaryLabel.setText(status.toString())
    }

    /**
     * Sets the status bar to the theme's gradient end colour with alpha round(255 * fadePercent),
     * e.g. 0.5 gives 128 and 1 gives full opacity.
     */
    private fun setStatusBarOpacity(fadePercent: Float) {
        this.window.setStatusBarColor(
                ColorUtils.setAlphaComponent(
                        Core.theme.backgroundGradientEnd,
                        Math.round(255 * fadePercent)))
    }
}
