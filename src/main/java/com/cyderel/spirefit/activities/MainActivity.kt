/*
 * Hosts the home screen: a step-count hex timeline, a side drawer menu and a set of dashboard
 * widgets, all kept current by one reactive pipeline built in initDataFlow. onCreate builds the UI
 * and wires clicks, then starts the pipeline. In the pipeline, lifecycle, refresh, modal and timer
 * events trigger a Google Fit step read. The steps are uploaded, and the resulting history and
 * dashboards drive the timeline, tabs and widgets. Shared state (App.user, the App preference
 * values, suppressResumeLoad and the goal listener) links activity callbacks to the pipeline, so
 * onActivityResult and onResume affect what the streams emit.
 */
package com.cyderel.spirefit.activities

import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.graphics.ColorUtils
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.View
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.view.longClicks
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.SpireSwipeRefreshLayout
import com.cyderel.spirefit.WearCommunication
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.components.Aggregate
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Dash
import com.cyderel.spirefit.components.DashboardsResponse
import com.cyderel.spirefit.components.FitDataFlowContainer
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.History
import com.cyderel.spirefit.components.InvitationResponse
import com.cyderel.spirefit.components.InvitationsResponse
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.getStatusBarHeight
import com.cyderel.spirefit.components.pluralize
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.utilities.BackedBoolean
import com.cyderel.spirefit.services.SyncReceiver
import com.cyderel.spirefit.transitions.SlideDistance
import com.cyderel.spirefit.utilities.Time
import com.cyderel.spirefit.views.CreateLeagueModalView
import com.cyderel.spirefit.views.InvitationModalView
import com.cyderel.spirefit.views.OnCenterHexListener
import com.cyderel.spirefit.views.OpenScrollView
import com.cyderel.spirefit.views.ProErrorModalView
import com.trello.rxlifecycle.android.ActivityEvent

import org.jetbrains.anko.dip
import org.jetbrains.anko.setContentView
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Period

import kotlin.jvm.internal.Ref

import retrofit2.HttpException

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onErrorReturnNull
import rx.observables.ConnectableObservable
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import java.util.concurrent.TimeUnit

/**
 * Main screen activity; mainUi must be assigned in onCreate before any other callback touches it,
 * since it is lateinit.
 */
class MainActivity : SpireFitActivity() {

    /**
     * Bridge from onActivityResult into the reactive pipeline: initDataFlow installs the only
     * implementation, which forwards each new goal to goalChangedObservable subscribers.
     */
    interface OnGoalChangedListener {
        fun onGoalChanged(goal: Int)
    }

    // Status bar management
    private var currentThemePalette: Theme.Palette? = null

    // Goal changed management
    private var goalChangedListener: OnGoalChangedListener? = null

    /**
     * Layout holder assigned once in onCreate; every click, scroll and render method reads views
     * through it.
     */
    internal lateinit var mainUi: MainActivityUi
    internal lateinit var createLeagueView: CreateLeagueModalView
    private lateinit var invitationModalView: InvitationModalView
    /**
     * Set after a goal is chosen so that the next onResume skips its profile reload and the
     * pipeline drops that RESUME event; onResume clears it again, so it suppresses exactly one
     * resume.
     */
    private var suppressResumeLoad = false

    /**
     * Preference key backing isGoalTapped; it must be initialised before isGoalTapped, which reads
     * it during construction.
     */
    private var TAPPED_GOAL_KEY = "tappedGoal"

    // Activity feed
    private var ACTIVITY_FEED_REQUEST_CODE = 6893
    /**
     * Google Fit wrapper created in onCreate; it is enabled only when the user did not skip Google
     * sign-in and has not disabled fitness sync.
     */
    private lateinit var gFit: Gfit

    // Scroll listener
    private lateinit var scrollStatusResetter: Runnable

    /**
     * Date of the hex last reported by the center-hex listener, used so timeline tracking events
     * fire once per newly centered day rather than on every scroll callback.
     */
    private var lastSelectedHexDay: DateTime? = DateTime.now()
    /**
     * Persisted flag that decides whether the goal header reads "MY GOAL" or "TAP TO SET GOAL"; it
     * becomes true after the first accepted goal change.
     */
    private val isGoalTapped: BackedBoolean = BackedBoolean(TAPPED_GOAL_KEY, App.current)
    // Cached history used to build weekly aggregates
    internal val cachedHistory: History = History(aggregates = mutableListOf())

    /**
     * Published stream of step-upload results; it is null until initDataFlow assigns it, and then
     * it feeds the hex timeline and the dashboards fetch.
     */
    private var historyObservable: ConnectableObservable<History>? = null

    // Connections of the published streams, released when the activity is destroyed
    private val connections = CompositeSubscription()

    /**
     * Shared with every widget rendered by loadDash; initScrollListener toggles its
     * parentScrolling flag, and onCreate hands it the scroll coordinator.
     */
    val widgetSharedState = WidgetViewFactory.SharedState(mutableSetOf())

    /**
     * Reasons a data refresh was triggered; these tag eventObservable emissions, although
     * downstream code mostly ignores which reason it was.
     */
    enum class DataFlowTypes {
        ACTIVITY_RESUME,
        TIMED_INTERVAL,
        REFRESH,
        CREATE_LEAGUE
    }

    /**
     * Builds the UI, wires every click and listener, renders cached state, then starts the
     * pipeline. startLoading comes last so the refresh spinner is shown only after initDataFlow
     * has subscribed everything that will later call stopLoading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreenName(EventType.SCREEN_HOME)

        // Kept as a local first so the listener lambdas below capture it; the field is assigned a
        // few lines later.
        val mainUi = MainActivityUi(Core.theme)
        mainUi.setContentView(this)
        mainUi.scrollLayout.addView(mainUi.createContentView(this))

        // Finish when the session is killed
        LocalBroadcastManager.getInstance(this).registerReceiver(
                killReceiver, IntentFilter(StarterActivity.ACTION_KILL_SESSION))

        // Must be set before configureStatusBarBehavior, initScrollListener and initDataFlow,
        // which all read the field.
        this.mainUi = mainUi
        createLeagueView = CreateLeagueModalView(this, Core.theme)
        invitationModalView = InvitationModalView(this)

        widgetSharedState.parentScrollCoordinator = mainUi.scrollCoordinator
        // Passing false yields a Gfit that still exists but is told Fit is unavailable, so the
        // rest of the pipeline can call it unconditionally.
        gFit = Gfit(this, (!App.skippedGoogle && !App.gfitDisabled.value))

        // Shows the feature intro once per feature-set value. The stored value is updated
        // immediately, so a restart before the one-second delay elapses does not show it again.
        if (App.featureSetSeen.value != App.CURENT_FEATURE_SET) {
            App.featureSetSeen.value = App.CURENT_FEATURE_SET
            mainUi.coordinatorLayout.postDelayed({
                startActivity(Intent(this, FeatureIntroActivity::class.java))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }, 1000)
        }

        // - Swipe refresh layout

        mainUi.swipeRefreshLayout.setOnRefreshListener(object : SpireSwipeRefreshLayout.OnRefreshListener {
            // Manual pulls are only tracked here; the refresh itself reaches the pipeline through
            // swipeRefreshLayout.refreshes() as a REFRESH event.
            override fun onRefresh() {
                trackEvent(EventType.EVENT_START_REFRESH_MANUAL)
            }
        })

        // The stock spinner is turned off because startLoading and stopLoading pair the refreshing
        // state with dataRainView as the loading indicator.
        mainUi.swipeRefreshLayout.setUseDefaultSpinner(false)

        // Leave the overlay state when a swipe starts
        val swipeListener = MainActivitySwipeListener(mainUi)
        mainUi.swipeRefreshLayout.setSwipeEventListener(object : SpireSwipeRefreshLayout.SwipeEventListener {
            override fun onStartSwiping() {
                if (mainUi.hexViewCollection.isInOverlayState) {
                    mainUi.hexViewCollection.stopOverlayState()
                }
            }

            override fun onDrag(loadPercent: Float, distance: Float, originalDistance: Float) =
                    swipeListener.onDrag(loadPercent, distance, originalDistance)
        })

        // Show the cached step count until the first sync completes
        if (App.lastStepSyncEpoch.value > -1) {
            // The user's own timezone is preferred so that "same day" is judged as the user sees
            // it, falling back to the device zone when no user is loaded.
            val timezone = App.user?.parsedTimezone ?: DateTimeZone.getDefault()

            val lastSyncDate = DateTime(App.lastStepSyncEpoch.value).withZone(timezone)
            val nowDate = DateTime().withZone(timezone)

            // Worked example: a cached count of 4000 with a 10000 goal gives a first hex at 0.4. A
            // cache from another day is ignored so yesterday's total never shows as today's.
            if (lastSyncDate.dayOfYear == nowDate.dayOfYear) {
                val stepGoal = App.user?.step_goal ?: App.DEFAULT_STEP_GOAL
                val stepPercentage: Float = App.lastStepCount.value.toFloat() / stepGoal
                mainUi.hexViewCollection.createFirstHex(App.lastStepCount.value.toLong(), stepGoal, stepPercentage)
            }
        }

        // Fall back to an empty hex for today
        if (mainUi.hexViewCollection.hexViews.size == 0) {
            // Guarantees the timeline holds at least one hex before the first sync, which the goal
            // click's averaging and the center-hex listener rely on.
            mainUi.hexViewCollection.createFirstHex(0, App.DEFAULT_STEP_GOAL, 0.toFloat())
        }

        // Track timeline scrolling and show the selected date
        mainUi.hexViewCollection.isClickable = true
        mainUi.hexViewCollection.setCenterHexListener(object : OnCenterHexListener {
            // Called as the timeline scrolls; index is checked against hexViews so a stale index
            // after setData shrinks the list cannot throw an out-of-range error.
            override fun onCenterHex(sides: Int, percentage: Float, index: Int) {
                var dateString: String? = null
                if (index < mainUi.hexViewCollection.hexViews.size) {
                    try {
                        val hexViewCollection = mainUi.hexViewCollection
                        val hexViews = hexViewCollection.hexViews
                        val hexView = hexViews[index]
                        val parsedDate: DateTime? = hexView.tag_2
                        val period = Period(parsedDate, DateTime.now())
                        // Fires a scroll tracking event when the centered day is a nonzero
                        // multiple of 5 days back (5, 10, and so on), and only once per newly
                        // centered date thanks to lastSelectedHexDay.
                        if (period.days % 5 == 0 && period.days != 0 && lastSelectedHexDay != parsedDate) {
                            trackEvent(EventType.EVENT_SCROLL_TIMELINE_VIEW, period.days.toLong())
                        }
                        if (period.days == 0 && lastSelectedHexDay != parsedDate) {
                            trackEvent(EventType.EVENT_RETURN_TO_TIMELINE_FRONT)
                        }
                        // Updated after both tracking checks, so the comparisons above always see
                        // the previous selection.
                        lastSelectedHexDay = parsedDate
                        // A hex with no date gives a null label text; any exception while reading
                        // the date clears the label instead of crashing the scroll.
                        dateString = parsedDate?.toString("EEE, MMMM d")?.uppercase()
                        // Skips redundant setText calls, since this runs on every scroll step.
                        if (mainUi.dateLabel.text.toString() != dateString) {
                            mainUi.dateLabel.text = dateString
                        }
                    } catch (e: Exception) {
                        mainUi.dateLabel.text = ""
                    }
                }
            }
        })

        // - Buttons

        // Hamburger buttons from bubble or nav icon
        Observable.merge(
                mainUi.hamburger.clicks(),
                mainUi.unreadCountDashLabel.clicks()).subscribe {
            // Both the plain hamburger and the unread-count bubble open the same left drawer;
            // renderBubbleCount shows only one of them at a time.
            mainUi.drawerLayout.openDrawer(GravityCompat.START)
        }

        // Switch days button
        mainUi.dateLabel.clicks().subscribe {
            // Tapping the date toggles the timeline overlay; swipe start and back press only ever
            // leave it.
            if (mainUi.hexViewCollection.isInOverlayState) {
                mainUi.hexViewCollection.stopOverlayState()
            } else {
                mainUi.hexViewCollection.startOverlayState()
            }
        }

        // My profile button
        Observable.merge(
                mainUi.menuProfileImage.clicks(),
                mainUi.menuNameLabel.clicks()).subscribe {
            trackEvent(EventType.EVENT_EDIT_PROFILE)
            // The profile image and name label share one handler, so both open the same screen
            // with the same transition.
            startActivity(Intent(this, EditProfileActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out)
        }

        // Settings
        mainUi.settingsLayout.clicks().subscribe {
            trackEvent(EventType.EVENT_OPEN_SETTINGS)
            startActivity(
                    Intent(this, SettingsActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
        }

        // Activity feed
        mainUi.activityLayout.clicks().subscribe {
            // Started for a result so activityFeedObservable can re-render the bubble with the
            // unread activity count dropped when the feed returns.
            startActivityForResult(
                    Intent(this, ActivityListActivity::class.java),
                    ACTIVITY_FEED_REQUEST_CODE)
            mainUi.drawerLayout.closeDrawer(GravityCompat.START)
        }

        // Leagues
        mainUi.leaguesLayout.clicks().subscribe {
            trackEvent(EventType.EVENT_OPEN_LEAGUES)
            startActivity(
                    Intent(this, LeaguesActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
        }

        // Sign out button
        mainUi.signOutLayout.clicks().subscribe {
            signOut()
        }

        // Share app
        mainUi.shareAppButton.clicks().subscribe {
            trackEvent(EventType.EVENT_SHARE_APP)
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out Rove!")
            sendIntent.putExtra(Intent.EXTRA_TEXT, "You should check out Rove! Download it here so we can do " +
                    "step tracking and competitions together. #RoveWithMe \n" +
                    "Android App: https://download.example/android\n" +
                    "iOS App: https://download.example/ios")
            // The chooser lets the user pick any app that handles plain-text sends.
            startActivity(Intent.createChooser(sendIntent, "Share Rove with Friends"))
        }

        // Leave review
        mainUi.leaveReviewButton.clicks().subscribe {
            trackEvent(EventType.EVENT_LEAVE_REVIEW)
            // Opens the store listing through the market URI for this app's own package name.
            val url = "market://details?id=$packageName"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // These flags open the store page as a separate, non-retained document so returning
            // leaves no store entry in this task's back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            startActivity(intent)
        }

        // Ad button
        mainUi.menuAdComposite.clicks().subscribe {
            // The upgrade screen opens only for users who are not pro; a null user counts as not
            // pro.
            if (App.user?.pro != true) {
                trackEvent(EventType.EVENT_TAP_UPGRADE)
                startActivity(Intent(this, SubscriptionsActivity::class.java))
                overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out)
            }
        }

        // Cycle the theme palette on long press
        mainUi.menuAdComposite.longClicks().subscribe {
            // Pull-to-refresh is disabled while the palette changes; onResume turns it back on and
            // also restarts the activity if the palette differs from the one it last loaded.
            mainUi.swipeRefreshLayout.isEnabled = false

            Core.theme.cyclePalette(App.current)
            Core.theme.loadTheme()
        }

        // Streak
        // Merge taps for streak header and count label
        Observable.merge(
                mainUi.streakHeaderLabel.clicks(),
                mainUi.streakLabel.clicks()).subscribe {
            trackEvent(EventType.EVENT_TAP_STREAK)
            // In DEV mode, tapping the streak reopens the feature intro; in other modes the tap is
            // only tracked.
            if (App.current.mode == App.Modes.DEV) {
                startActivity(Intent(this, FeatureIntroActivity::class.java))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        // - Goal

        // Setup on click handler
        mainUi.goalLayout.clicks().subscribe {
            val intent = Intent(this@MainActivity, ChooseGoalActivity::class.java)
            var sum = 0.0
            // Worked example: hex values 4000, 6000 and 8000 sum to 18000, and 18000 / 3 rounds to
            // 6000, which is passed as the step average for the goal picker.
            for (hexView in mainUi.hexViewCollection.hexViews) {
                sum += hexView.value.toDouble()
            }
            val averageSteps = Math.round(sum / mainUi.hexViewCollection.hexViews.size).toInt()
            intent.putExtra(ChooseGoalActivity.EXTRA_STEP_AVERAGE, averageSteps)
            intent.putExtra(ChooseGoalActivity.EXTRA_STEP_GOAL,
                    App.user?.step_goal ?: App.DEFAULT_STEP_GOAL)
            // The result comes back through onActivityResult under REQUEST_STEP_GOAL.
            this@MainActivity.startActivityForResult(intent, ChooseGoalActivity.REQUEST_STEP_GOAL)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_partial_left)
        }

        // Ensure correct label
        if (isGoalTapped.value) {
            // Restores the header wording from the persisted flag, since onActivityResult sets it
            // only when a goal is chosen.
            mainUi.goalHeaderLabel.text = "MY GOAL"
        } else {
            mainUi.goalHeaderLabel.text = "TAP TO SET GOAL"
        }

        // - Footer

        mainUi.shareLayout.clicks().subscribe(ShareDialogAction(this, mainUi))

        mainUi.shareLayout.longClicks().subscribe {
            // Three cases: a stored share code is sent at once; if only the user record has a
            // code, it is copied into storage so the next tap can share it; otherwise the user is
            // told to retry.
            if (!App.uniqueShareCode.value.isNullOrEmpty()) {
                try {
                    trackEvent(EventType.EVENT_SHARE_PROFILE)
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Join me on Rove!")
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey, let's Rove together. My profile code: "
                            + App.uniqueShareCode.value)
                    startActivity(Intent.createChooser(sendIntent, "Share Rove with Friends"))
                } catch (t: Throwable) {
                    // Any failure to launch the chooser is logged and shown as a message, so the
                    // tap never crashes the activity.
                    Timber.e(t, "Error when sending share intent for profile")
                    mainUi.coordinatorLayout.showRoveMessage("Unable to share right now :(", true)
                }
            } else if (!App.user?.uniqueShareCode.isNullOrEmpty()) {
                App.uniqueShareCode.value = App.user?.uniqueShareCode
            } else {
                mainUi.coordinatorLayout.showRoveMessage("Generating profile code, try again!", true)
            }
        }

        // Ensure we have token on watch
        WearCommunication(this).syncTokenToWear()

        // Load profile data
        updateProfileData()

        // Register this device for push notifications
        subscribeDevice()

        configureStatusBarBehavior()
        initScrollListener()
        initDataFlow()

        // Shows the spinner and rain animation; the dashboards subscription in initDataFlow calls
        // stopLoading when tabs are first rendered.
        startLoading()
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; any kill-session broadcast simply
     * finishes this screen.
     */
    val killReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    /**
     * Reapplies the theme and reloads the profile on each resume, except when the palette changed
     * since the last resume, in which case the activity restarts itself instead.
     */
    override fun onResume() {
        super.onResume()

        // Restart the activity if the theme palette has changed
        if (currentThemePalette != null && currentThemePalette != Core.theme.currentPalette) {
            val intent = Intent(this@MainActivity, MainActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finishAfterTransition()
            return
        }

        Core.theme.initializeCurrentPalette(App.current)

        Core.theme.loadTheme()
        // Recorded after loading so the next resume compares against the palette actually applied
        // now.
        currentThemePalette = Core.theme.currentPalette
        mainUi.swipeRefreshLayout.isEnabled = true
        // The goal flow sets suppressResumeLoad before returning here, so this resume skips the
        // network reload and clears the flag for next time.
        if (!suppressResumeLoad) {
            // Load profile again
            updateProfileData()
        } else {
            suppressResumeLoad = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the local broadcast manager keeps no
        // reference to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver)
        connections.unsubscribe()
    }

    override fun onBackPressed() {
        // Shift out of overlay state if necessary
        if (mainUi.hexViewCollection.isInOverlayState) {
            mainUi.hexViewCollection.stopOverlayState()
        } else {
            super.onBackPressed()
            // The activity is finished explicitly after the default back handling.
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only goal-picker results with RESULT_OK are handled here; other request codes reach
        // SpireFitActivity's handling through super, which runs first.
        if (resultCode == RESULT_OK && requestCode == ChooseGoalActivity.REQUEST_STEP_GOAL) {
            // A missing intent or extra falls back to the default goal instead of null.
            val newStepGoal = data?.getIntExtra(ChooseGoalActivity.RESULT_STEP_GOAL, App.DEFAULT_STEP_GOAL)
                    ?: App.DEFAULT_STEP_GOAL

            // Validate
            if (newStepGoal < 100) {
                // Worked example: a goal of 50 shows this message and changes nothing; 100 and
                // above is accepted.
                mainUi.coordinatorLayout.showRoveMessage("Your goal must be at least 100 steps!")
                return
            }

            // Guard for tracking
            if (App.user?.step_goal == null || newStepGoal != App.user?.step_goal) {
                trackEvent(EventType.EVENT_SET_STEP_GOAL)
            }
            // The UI, in-memory user and auth cache are updated before the server call, so the new
            // goal shows at once even if the request later fails; a failure is only logged.
            isGoalTapped.value = true
            mainUi.goalHeaderLabel.text = "MY GOAL"
            // "%,d" groups digits with the default locale's separator, for example 12000 becomes
            // "12,000" in an English locale.
            mainUi.goalLabel.text = String.format("%,d", newStepGoal)
            App.user?.step_goal = newStepGoal
            App.authCache.sync()
            Core.api.service.updateStepGoal(User(step_goal = newStepGoal))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ userResponse ->
                        renderStreak()
                        Timber.i("Updating step goal to $newStepGoal")
                    }, { t -> Timber.w(t, "Error while updating step goal") })

            // Feeds goalChangedObservable, which re-emits the selected dash slug and a GOAL widget
            // trigger, so dashboards and widgets refresh with the new goal.
            goalChangedListener?.onGoalChanged(newStepGoal)

            // Update hex progress view
            suppressResumeLoad = true
            // The 600 ms delay lets the return transition settle before the hex progress animates.
            mainUi.hexViewCollection.postDelayed({
                mainUi.hexViewCollection.animateHexProgress()
            }, 600)
        }
    }

    /**
     * Hands step syncing back to the background receiver, then opens the welcome screen in
     * logging-out mode and finishes after the shared transition.
     */
    private fun signOut() {
        // Spawn background service for sync if necessary
        gFit.configureBackgroundSync(true,
                Intent(this@MainActivity, SyncReceiver::class.java))

        // Logout with activity transition
        val options = ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
        val intent = Intent(this@MainActivity, WelcomeActivity::class.java)
        intent.putExtra(WelcomeActivity.EXTRA_LOGGING_OUT, true)
        // The transition options bundle is merged into the intent extras, and the same bundle is
        // not passed to startActivity.
        intent.putExtras(options)
        startActivity(intent)
        finishAfterTransition()
    }

    /**
     * Drives status-bar opacity from two sources: drawer slide progress, and how far the lower
     * card layout has scrolled up under the status bar.
     */
    private fun configureStatusBarBehavior() {
        // Initialize status bar management for drawer layout
        mainUi.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // The slide offset runs from 0 when closed to 1 when open, so the status bar
                // darkens fully only with the drawer fully open.
                setStatusBarOpacity(slideOffset)
            }

            override fun onDrawerOpened(drawerView: View) {}

            override fun onDrawerClosed(drawerView: View) {}

            override fun onDrawerStateChanged(newState: Int) {}
        })

        // Status bar management for main layout
        var statusBarTransparent = false

        val compSummaryRect = Rect()

        // The lower layout's top in window coordinates when unscrolled; scrolling above it counts
        // as the cards moving under the status bar.
        val cardsInitialPosition = dip(295) + getStatusBarHeight()

        mainUi.scrollLayout.viewTreeObserver.addOnScrollChangedListener {
            // Reads the visible on-screen bounds of the lower layout into a reused Rect on every
            // scroll change, avoiding a new allocation each time.
            mainUi.lowerLayout.getGlobalVisibleRect(compSummaryRect)

            // The boolean is a hysteresis flag: it flips only when the top crosses the threshold,
            // so repeated scrolls on the same side change nothing.
            if (!statusBarTransparent && compSummaryRect.top < cardsInitialPosition) {
                statusBarTransparent = true
            } else if (statusBarTransparent && compSummaryRect.top >= cardsInitialPosition) {
                statusBarTransparent = false
            }

            // Darken the status bar as the cards scroll beneath it
            if (statusBarTransparent) {
                // Worked example: with a threshold of 800 px and a top at 400 px, percentage is
                // 0.5, and opacity becomes 1 - 0.5 = 0.5. A top at or above the threshold clamps
                // to 1 and yields 0.
                var percentage = (compSummaryRect.top.toFloat() / cardsInitialPosition.toFloat())
                if (percentage > 1.0f) {
                    percentage = 1.0f
                }
                setStatusBarOpacity(1f - percentage)
            } else {
                setStatusBarOpacity(0f)
            }
        }

        // Fade the header bar in once the cards scroll under it
        mainUi.scrollLayout.viewTreeObserver.addOnScrollChangedListener(
                MainActivityHeaderFadeOnScroll(this, Rect(), cardsInitialPosition, Ref.BooleanRef()))
    }

    /**
     * Colour 0 is fully transparent black, so only the alpha changes: fadePercent 1 gives black at
     * alpha 70 of 255, and 0.5 gives round(35) = 35.
     */
    private fun setStatusBarOpacity(fadePercent: Float) {
        window.statusBarColor = ColorUtils.setAlphaComponent(
                0, Math.round(70 * fadePercent))
    }

    /**
     * Returns the aggregates of the week containing the provided date, taken from the cached history
     * around the provided index.
     *
     * @param center date within the week
     * @param centerIndex index of that date in the cached aggregates
     * @return complete list of aggregates for the week
     */
    private fun getCurrentWeek(center: DateTime, centerIndex: Int): List<Aggregate> {
        // dayOfWeek is Joda's ISO day, Monday = 1 through Sunday = 7; leftPadding counts the days
        // from Monday to center, and rightPadding counts the days from center to Sunday.
        val leftPadding = center.dayOfWeek - 1
        val rightPadding = 6 - leftPadding
        val start = centerIndex - rightPadding
        val end = centerIndex + leftPadding
        val newWeekAggs = Time.generateEmptyWeek(center)
        // Worked example: a Wednesday center (leftPadding 2, rightPadding 4) at index 10 gives
        // indices 6..12, paired as (0,6) through (6,12). Index 12 lands in slot 6 - 6 = 0, index
        // 10 in slot 2 and index 6 in slot 6.
        val filteredRange = (start..end).toList().mapIndexed { idx, localIdx ->
            Pair(idx, localIdx)
        }
        // getOrNull skips indices outside cachedHistory, leaving the entry from
        // Time.generateEmptyWeek in that slot.
        filteredRange.forEach { (adjustedIdx, index) ->
            cachedHistory.aggregates?.getOrNull(index)?.let { agg ->
                newWeekAggs[6 - adjustedIdx] = agg
            }
        }
        return newWeekAggs
    }

    /**
     * Registers this device's push token with the API
     */
    private fun subscribeDevice() {
        // Reads the cached token synchronously; when one exists it is sent to the API right away,
        // with failures only logged.
        App.regToken.value = FirebaseInstanceId.getInstance().token
        if (App.regToken.value != null) {
            Core.api.service.subscribeDevice(App.regToken.value as String)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Timber.i("Device subscribed successfully")
                    }, { t -> Timber.w(t, "Error while subscribing device") })
        } else {
            // When no token is cached yet, the lookup is retried off the main thread and only
            // stored in App.regToken; it is not sent to the API on this path.
            Observable.fromCallable { FirebaseInstanceId.getInstance().token }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ token ->
                        App.regToken.value = token
                    }, { t -> Timber.w(t, "Error while fetching push token") })
        }
    }

    /**
     * Renders every menu and header field that comes from App.user, so it is safe to call both
     * before and after getMe returns.
     */
    fun renderCurrentProfile() {
        // The placeholder is used when the URL is null, empty or contains "missing"; a null URL
        // makes the contains check null, which also compares unequal to false.
        if (App.user?.avatar_url.isNullOrEmpty()||
                App.user?.avatar_url?.contains("missing") != false) {
            Glide.with(this)
                    .load(R.drawable.missing_avatar)
                    .into(mainUi.menuProfileImage)
        } else {
            // Requests a 500x500 image URL, caches the fetched data on disk, and falls back to the
            // placeholder if the load fails.
            val glideUrl = GlideUrl(Core.api.getImageUrl(App.user?.avatar_url, 500, 500))
            Glide.with(this)
                    .setDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                            .error(R.drawable.missing_avatar))
                    .load(glideUrl)
                    .into(mainUi.menuProfileImage)
        }

        // Show unread activity count in the menu
        val unreadActivityCount = App.user?.unread_activities_count ?: 0
        if (unreadActivityCount > 0) {
            // Worked example: 7 unread shows "7" and 12 shows "9+", so the badge never exceeds two
            // characters.
            mainUi.activityCountMenuLabel.text = if (unreadActivityCount < 10) "$unreadActivityCount"
            else
                "9+"
            mainUi.activityCountMenuLabel.visibility = View.VISIBLE
        } else {
            mainUi.activityCountMenuLabel.visibility = View.GONE
        }

        // Rove Pro state
        mainUi.menuAvatarProBadge.visibility =
                if (App.user?.pro == true) View.VISIBLE else View.GONE
        mainUi.menuAdLabel.text = if (App.user?.pro == true) "Thanks for being a Rove Pro!" else "Upgrade to Rove Pro!"
        // The "since" label replaces the ad divider only for pro users with a known start date;
        // otherwise the divider is shown.
        if (App.user?.pro == true && App.user?.pro_member_since != null) {
            mainUi.menuProSinceLabel.text = "Rove Pro since " + App.user?.proMemberSince?.toString("MMM d, YYYY")
            mainUi.menuProSinceLabel.visibility = View.VISIBLE
            mainUi.menuAdLine.visibility = View.GONE
        } else {
            mainUi.menuProSinceLabel.visibility = View.GONE
            mainUi.menuAdLine.visibility = View.VISIBLE
        }

        // Render proper user name
        mainUi.menuNameLabel.text = App.user?.name
        mainUi.goalLabel.text = String.format("%,d", App.user?.step_goal ?: App.DEFAULT_STEP_GOAL)

        // Render streak
        renderStreak()
    }

    /**
     * With preRender, cached user data is drawn immediately before the network call returns; the
     * pipeline's periodic refresh passes false to skip that extra render.
     */
    private fun updateProfileData(preRender: Boolean = true) {
        if (preRender) {
            renderCurrentProfile()
        }

        // Load current profile
        Core.api.service.getMe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    App.authCache.value?.user = response?.user
                    renderCurrentProfile()
                    App.authCache.sync()
                }, { t: Throwable ->
                    if (t is HttpException && t.code() == 401) {
                        Toast.makeText(this, "Your session has expired. Please log in again!", Toast.LENGTH_LONG).show()
                        signOut()
                    } else {
                        mainUi.coordinatorLayout.showRoveMessage("Unable to get profile data!", true)
                    }
                })
    }

    private fun renderStreak() {
        // Displays a pluralized day count from the user's current streak, showing zero when there
        // is no user or streak.
        mainUi.streakLabel.text = pluralize("Day",
                App.user?.current_streak?.total_days ?: 0)
    }

    private fun startLoading() {
        // Posted to the layout's queue so the refresh state changes on the UI thread after the
        // view is ready, whichever thread calls this.
        mainUi.swipeRefreshLayout.post {
            mainUi.swipeRefreshLayout
                    .isRefreshing = true
            mainUi.dataRainView.startRaining()
        }
    }

    internal fun stopLoading() {
        // Posted like startLoading so the two stay ordered on the same view queue.
        mainUi.swipeRefreshLayout.post {
            mainUi.swipeRefreshLayout
                    .isRefreshing = false
            mainUi.dataRainView.stopRaining()
        }
    }

    private fun initScrollListener() {
        // Create runnable that slightly delays scroll toggle to prevent elastic effect blocking inner vertical scrolling
        scrollStatusResetter = Runnable {
            widgetSharedState.parentScrolling = false
        }

        mainUi.scrollLayout.setScrollListener(object : OpenScrollView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                widgetSharedState.parentScrolling = true
                // Removing the pending reset first keeps a single timer alive; without it, an
                // earlier reset could clear the flag mid-scroll.
                mainUi.lowerLayout.removeCallbacks(scrollStatusResetter)
                mainUi.lowerLayout.postDelayed(scrollStatusResetter, 50)
            }
        })
    }

    /**
     * Builds the data pipeline. Triggers (resume, refresh, modal success, a 10 s timer) start a
     * step read and upload, whose history drives a dashboards fetch; tab choice plus dashboards
     * select the dash to render. The published streams are connected together near the end, and
     * the remaining subscriptions attach afterwards.
     */
    private fun initDataFlow() {
        val goalChangedObservable =
                Observable.unsafeCreate<Int?> { subscriber ->
                    this.goalChangedListener = object : OnGoalChangedListener {
                        override fun onGoalChanged(goal: Int) {
                            if (!subscriber.isUnsubscribed) {
                                subscriber.onNext(goal)
                            }
                        }
                    }

                    // Provide initial value
                    if (!subscriber.isUnsubscribed) {
                        subscriber.onNext(App.user?.step_goal)
                    }
                }
                        .publish()

        // Only successful league creations become triggers; errors and nulls are dropped here, and
        // the failure message is shown by a separate subscription below.
        val createLeagueObservable = createLeagueView.createLeagueObservable
                .onErrorReturnNull()
                .filter {
                    // Filter successful league creations
                    it != null
                }
                .map { DataFlowTypes.CREATE_LEAGUE }

        val updateInvitationObservable = invitationModalView.updateInvitationObservable
                .filter {
                    // Filter successful updates on invitation
                    it != null && it.responseError == null
                }.map { DataFlowTypes.REFRESH }

        // All user- and lifecycle-driven refresh triggers; a RESUME is ignored while
        // suppressResumeLoad is set, so returning from the goal picker does not force a sync.
        val eventObservable = Observable.merge(
                createLeagueObservable,
                updateInvitationObservable,
                lifecycle().filter { event -> event == ActivityEvent.RESUME && !suppressResumeLoad }.map { DataFlowTypes.ACTIVITY_RESUME },
                mainUi.swipeRefreshLayout.refreshes().map { DataFlowTypes.REFRESH })
                .publish()

        // Ticks every 10 seconds while the activity is resumed
        val intervalObservable = Observable.interval(10, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .withLatestFrom(lifecycle()) { interval: Long, activityEvent: ActivityEvent -> Pair(interval, activityEvent) }
                .filter { pair -> pair.second == ActivityEvent.RESUME }
                .publish()

        // GFit sync
        // Read steps from Google Fit on each event, guarding against null results and timeouts, then sync them
        val stepSyncObservable = Observable.merge(Observable.just(this), eventObservable, intervalObservable)
                .throttleFirst(100, TimeUnit.MILLISECONDS).switchMap {
                    gFit.getSteps(App.user?.parsedTimezone)
                            .timeout(20, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).onErrorReturnNull()
                }.flatMap { o -> gFit.syncSteps(o ?: FitDataFlowContainer(), App.user?.parsedTimezone) }.publish()

        // Push synced steps and receive the resulting history
        historyObservable =
                stepSyncObservable.flatMap { localSteps ->
                    MainActivityFetchHistory(this).call(localSteps)
                }.publish()

        // Fetch dashboards after each history update
        val dashboardsObservable = historyObservable
                ?.withLatestFrom(eventObservable) { history: History?, dataFlow: DataFlowTypes? -> Pair(history, dataFlow) }
                ?.flatMap {
                    Core.api.service.getDashboards()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .onErrorReturn { t: Throwable ->
                                Timber.w(t, "Error while fetching dashboards")
                                null
                            }
                }
                ?.publish()

        // Currently selected dashboard slug, starting with the user's own
        val tabSelectionObservable = Observable.merge(mainUi.tabLayout.tabSelects(), Observable.just("me")).distinctUntilChanged()
        // Track
        mainUi.tabLayout.tabSelects().distinctUntilChanged().subscribe({ slug ->
            trackEvent(EventType.EVENT_CHANGE_DASHBOARD)
        }) { t -> Timber.w(t, "Tap tab failed") }
        // Buffer tab selection so we have time to load dash
        val intervalTabObservable = tabSelectionObservable.delay(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
        val tabGoalObservable =
                goalChangedObservable.withLatestFrom(tabSelectionObservable) { goal: Int?, slug: String ->
                    slug
                }
        // Delay the first dashboards load as well
        val loadFirstDashboardObservable =
                dashboardsObservable?.delay(700, TimeUnit.MILLISECONDS)
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.withLatestFrom(tabSelectionObservable) { dashboardsResponse: DashboardsResponse?, slug: String ->
                            slug
                        }
        val loadSelectedDashObservable =
                Observable.merge(intervalTabObservable, tabGoalObservable, loadFirstDashboardObservable)
                        .withLatestFrom(dashboardsObservable) { slug: String?, dashboardsResponse: DashboardsResponse? ->
                            // Find the selected dash
                            dashboardsResponse?.dashboards?.firstOrNull { dash -> dash.slug == slug }
                        }

        val dashIntervalLoadObservable = Observable.combineLatest(loadSelectedDashObservable,
                stepSyncObservable.throttleFirst(15, TimeUnit.SECONDS)) { dash: Dash?, stepSync: Any? ->
                    dash
                }.filter { dash -> dash != null }.publish()

        // Triggers that refresh widget contents
        val widgetTriggerObservable = Observable.merge(
                goalChangedObservable.map { WidgetViewFactory.TriggerType.GOAL },
                stepSyncObservable.throttleFirst(15, TimeUnit.SECONDS).map { WidgetViewFactory.TriggerType.STEPS })
                .publish()

        // Every tab change, including the initial "me", first empties the widget area so stale
        // widgets do not linger during the delayed load.
        tabSelectionObservable.subscribe({
            clearDash()
        }) { t -> Timber.w(t, "Error while clearing dash") }

        val dashRenderObservable = eventObservable
                .mergeWith(intervalObservable.map { DataFlowTypes.TIMED_INTERVAL })

        // Profile data is refreshed on every trigger and timer tick without pre-rendering, which
        // keeps unread counts and streak current.
        dashRenderObservable.subscribe({
            // Update profile data
            updateProfileData(false)
        }) { t -> Timber.w(t, "Error listening to dashobservable observable") }

        val invitationCountObservable = eventObservable.mergeWith(
                intervalObservable.map { DataFlowTypes.TIMED_INTERVAL })
                .flatMap { Core.api.service.getInvitations("received", "pending").subscribeOn(Schedulers.io()).onErrorResumeNext(Observable.empty()) }
                .map { invitationResponse: InvitationsResponse -> invitationResponse.invitations?.size ?: 0 }
                .observeOn(AndroidSchedulers.mainThread())
                .publish()

        invitationCountObservable.subscribe({ invitationCount ->
            val profileCount = App.user?.unread_activities_count ?: 0
            // The bubble combines pending invitations with the user's unread activity count from
            // the latest loaded profile.
            renderBubbleCount(invitationCount, profileCount)
        }) { t -> Timber.w(t, "Error loading number of outstanding invitations") }

        // Refetch invitation count when returning from the activity feed and push result into bubble view
        val activityFeedObservable = activityResultSubject.filter { activityResult -> activityResult.requestCode == ACTIVITY_FEED_REQUEST_CODE }
                .withLatestFrom(invitationCountObservable) { activityResult: SpireFitActivity.ActivityResult, invitationCount: Int -> invitationCount }

        activityFeedObservable.subscribe({ invitationCount ->
            // Render new count
            renderBubbleCount(invitationCount, 0)
        }) { t -> Timber.w(t, "Error fetching new invite count via activity result") }

        // Connecting activates each shared upstream once; subscribers added after this point
        // receive only later emissions.
        connections.add(goalChangedObservable.connect())
        connections.add(eventObservable.connect())
        connections.add(intervalObservable.connect())
        connections.add(stepSyncObservable.connect())
        historyObservable?.let { connections.add(it.connect()) }
        dashboardsObservable?.let { connections.add(it.connect()) }
        connections.add(invitationCountObservable.connect())
        connections.add(dashIntervalLoadObservable.connect())
        connections.add(widgetTriggerObservable.connect())

        // This separate subscription shows a message for failed creations, the null values the
        // trigger stream above filters out.
        createLeagueView.createLeagueObservable.subscribe { response ->
            if (response == null) {
                mainUi.coordinatorLayout.showRoveMessage("Uh oh! Something went wrong!")
            }
        }
        createLeagueView.createLeagueObservable.subscribe(MainActivityLeagueCreated(this))

        invitationModalView.updateInvitationObservable.subscribe({ invitationResponse ->
            if (invitationResponse?.responseError != null) {
                mainUi.coordinatorLayout.showRoveMessage(invitationResponse.responseError ?: "Uh oh! Something went wrong!")
            }
        }) { t ->
            mainUi.coordinatorLayout.showRoveMessage("Uh oh! Something went wrong!")
            Timber.w(t, "Error while accepting invitation via modal")
        }

        // Cache the latest step count and render the hex timeline
        historyObservable?.subscribe({ history ->
            val latestAggregate = history?.aggregates?.sortedByDescending { aggregate -> aggregate.date }?.firstOrNull()

            if (latestAggregate != null) {
                // The cached count and epoch change only when the newest value differs. onCreate
                // reads them to draw today's hex before the first sync, for example 5200 replacing
                // 5000 and stamping the current time.
                if (App.lastStepCount.value != latestAggregate.value) {
                    Timber.d("Setting last step count: " + latestAggregate.value)
                    App.lastStepSyncEpoch.value = DateTime.now().millis
                    App.lastStepCount.value = latestAggregate.value ?: 0
                }
            }

            // A null history, such as a failed upload, is passed through as null data.
            mainUi.hexViewCollection.setData(history?.aggregates?.toMutableList())
        }) { t ->
            Timber.e(t, "Error performing initial load")
            mainUi.coordinatorLayout.showRoveMessage("There was an error syncing your steps!")
        }

        // Start live and background sync after the first dashboards load
        dashboardsObservable?.first()?.subscribe({
            gFit.getLiveUpdates()

            // Spawn background service for sync if necessary
            gFit.configureBackgroundSync(false,
                    Intent(this@MainActivity, SyncReceiver::class.java))
        }) { t -> Timber.w(t, "Error loading dashboards initially") }

        // Show a pending league invitation once dashboards load
        dashboardsObservable
                ?.filter(MainActivityHasPendingInvite)
                ?.flatMap(MainActivityFetchPendingInvite)
                ?.subscribe({ invitationResponse: InvitationResponse ->
                    // Clear pending invite, we just want to show once
                    App.pendingInviteLeagueId.value = -1
                    App.pendingInviteToken.value = null

                    // Guard against joining more leagues than is allowed
                    if (invitationResponse.responseError == null) {
                        // A null remaining count is treated as zero, so unknown users see the
                        // league-limit prompt instead of the invitation.
                        if ((App.user?.remaining_free_leagues ?: 0) == 0) {
                            val errorView = ProErrorModalView(this, ProErrorModalView.MessageType.LEAGUE_LIMIT)
                            errorView.prompt()
                        } else {
                            val invitation = invitationResponse.invitation
                            if (invitation != null) {
                                invitationModalView.invitation = invitation
                                invitationModalView.show()
                            }
                        }
                    } else {
                        mainUi.coordinatorLayout.showRoveMessage("Error: " + invitationResponse.responseError)
                    }
                }, { t -> Timber.w(t, "Error while loading pending invitation") })

        // Render tabs for dashboard updates
        dashboardsObservable?.distinctUntilChanged()?.subscribe({ dashboardsResponse ->
            stopLoading()
            MainActivityDashboardTabs(this).call(dashboardsResponse)
        }) { t ->
            Timber.w(t, "An error occurred while trying to listen to dashboard updates")
            mainUi.coordinatorLayout.showRoveMessage("Uh oh! An error occurred!", true)
        }

        // Animate only when the selected dash changes
        var currentDashSlug: String? = null
        // Animation runs only when the slug differs from the last loaded dash; the first load
        // counts as different because currentDashSlug starts null.
        dashIntervalLoadObservable.subscribe({ dash ->
            loadDash(dash, currentDashSlug != dash?.slug, widgetTriggerObservable)
            currentDashSlug = dash?.slug
        }) { t -> Timber.w(t, "An error occurred while loading the relevant dashboard") }
    }

    private fun clearDash() {
        // Keeps child 0 and removes the rest from the end; for example, with 4 children it removes
        // indices 3, 2 and 1.
        for (i in mainUi.lowerLayout.childCount downTo 2) {
            mainUi.lowerLayout.removeViewAt(i - 1)
        }
    }

    /**
     * Renders a dash's widgets into lowerLayout below its first child, reusing widget views of
     * matching type when the same dash is shown again, and removing leftovers.
     */
    private fun loadDash(dash: Dash?, animate: Boolean,
                         widgetTriggerObservable: ConnectableObservable<WidgetViewFactory.TriggerType>) {
        if (dash == null) {
            return
        }

        // Reuse widgets already shown for this dash
        val floatingWidgets = mutableListOf<WidgetViewFactory.WidgetView>()
        // A different dash with widgets showing clears them all; for the same dash, or an empty
        // layout, existing WidgetViews become candidates for reuse.
        if (mainUi.lowerLayout.childCount > 1 && dash.slug != mainUi.lowerLayout.tag) {
            clearDash()
        } else {
            var i = mainUi.lowerLayout.childCount
            // Scans children from last to first, so candidates are collected in reverse layout
            // order.
            while (i >= 1) {
                val temp = mainUi.lowerLayout.getChildAt(i - 1)
                if (temp is WidgetViewFactory.WidgetView) {
                    floatingWidgets.add(temp)
                }
                i--
            }
        }

        // Transition layout changes for all widgets at once
        if (animate) {
            val transSet = TransitionSet()
            transSet.addTransition(SlideDistance(80, dip(30)))
            transSet.addTransition(Fade())
            transSet.setDuration(200)
            // One delayed transition covers every add and remove below, so they animate together
            // as a slide plus fade over 200 ms.
            TransitionManager.beginDelayedTransition(mainUi.lowerLayout, transSet)
        }

        // The layout tag records which dash it holds, and the check above reads it on the next
        // load.
        mainUi.lowerLayout.tag = dash.slug

        // Generate id for this sequence
        val id = SystemClock.currentThreadTimeMillis()

        dash.widgets?.forEachIndexed { idx, widget ->
            try {
                // Widget creation and reuse
                var widgetView =
                        floatingWidgets.firstOrNull { oldWidget -> oldWidget.widgetType == widget.widget_type }
                widgetView = widgetView
                        ?: WidgetViewFactory.getInstance(this@MainActivity, widget)

                // Only detached views are inserted and rendered; a reused, still-attached view
                // keeps its place and its earlier rendering.
                if (widgetView.parent == null) {
                    // Worked example: with 3 children, widget 0 goes to index 1 and widget 4 is
                    // clamped to index 3, keeping child 0 first.
                    val childWidgetOffset = if (idx + 1 <= mainUi.lowerLayout.childCount) idx + 1 else mainUi.lowerLayout.childCount
                    mainUi.lowerLayout.addView(widgetView, childWidgetOffset)
                    mainUi.lowerLayout.postDelayed({
                        // Only render widgets still shown: a later load of the same dash keeps
                        // and retags them without rendering them again
                        if (widgetView.parent != null) {
                            widgetView.renderWithData(widget, widgetSharedState, widgetTriggerObservable)
                        }
                    }, 200)
                }

                // Tag with id to mark widget as part of this load
                widgetView.tag = id

            } catch (e: Exception) {
                Timber.w(e, "Error while adding widget")
            }
        }

        // Remove unused floating widgets
        for (oldWidget in floatingWidgets) {
            // Candidates not claimed by this load still carry an older tag and are removed;
            // claimed ones were just retagged with id.
            if (oldWidget.tag != id) {
                mainUi.lowerLayout.removeView(oldWidget)
            }
        }
    }

    /**
     * Handle invitation icon/dialog visibility
     *
     * @param inviteCount invite count
     * @param activityCount unread activity count
     */
    private fun renderBubbleCount(inviteCount: Int, activityCount: Int) {
        // Render badge and hamburger icon
        val totalCount = inviteCount + activityCount
        // Worked example: 3 invites and 8 activities total 11, so the hamburger hides and the
        // bubble shows "9+".
        if (totalCount > 0) {
            val countStr = if (totalCount < 10) "$totalCount" else "9+"
            mainUi.hamburger.visibility = View.GONE
            mainUi.unreadCountDashLabel.visibility = View.VISIBLE
            mainUi.unreadCountDashLabel.text = countStr
        } else {
            mainUi.hamburger.visibility = View.VISIBLE
            mainUi.unreadCountDashLabel.visibility = View.GONE
        }

        // Render menu count if there are invites
        if (inviteCount > 0) {
            // The drawer's invitation label counts invites alone, with the same "9+" cap as the
            // bubble.
            val inviteStr = if (inviteCount < 10) "$inviteCount" else "9+"
            mainUi.inviteCountMenuLabel.visibility = View.VISIBLE
            mainUi.inviteCountMenuLabel.text = inviteStr
        } else {
            mainUi.inviteCountMenuLabel.visibility = View.GONE
        }
    }

}
