/*
 * Shows a paged feed of the user's activities, loading the first page at once and further pages as
 * the list is scrolled or pulled to refresh. onCreate builds the UI and an adapter whose item
 * clicks open a profile modal. It then merges refresh and endless-scroll events into page numbers,
 * requests each page from Core.api.service and passes the result to renderActivities. That method
 * replaces or appends items, marks the first item older than the user's last read time, and
 * reveals the list. A second scroll listener fades a header background in and out as the list
 * moves away from its starting offset.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import com.jakewharton.rxbinding.support.v4.widget.refreshes
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.ActivitiesResponse
import com.cyderel.spirefit.components.Activity
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.getStatusBarHeight
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.utilities.FitHttpExceptionOperator
import com.cyderel.spirefit.transitions.SlideDistance
import com.cyderel.spirefit.utilities.EndlessRecyclerOnScrollListener
import com.cyderel.spirefit.views.ProfileModalView
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindUntilEvent
import org.jetbrains.anko.dip
import org.jetbrains.anko.setContentView
import org.joda.time.DateTime
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ActivityListActivity : SpireFitActivity() {
    companion object {
        /**
         * Forty items per page, used both as the API page size and by the endless scroll listener
         * to compute page numbers.
         */
        const val PER_PAGE: Int = 20 * 2
        const val ITEM_COUNT_OFFSET = 0
    }

    private lateinit var mainUi: ActivityListActivityUi
    private lateinit var activitiesAdapter: ActivityListAdapter

    private var initialListOffset: Int = 0
    private var headerFadeOffsetDiff: Int = 0
    private var showLoaderRunnable: Runnable? = null
    /**
     * Defaults to now, so without a stored last read time only items created before this screen
     * opened count as already seen.
     */
    private var lastRead = DateTime.now()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Made fully transparent before super.onCreate so the header can draw under the status
        // bar.
        window.statusBarColor = 0x00000000;
        setScreenName(EventType.SCREEN_ACTIVITY_FEED)
        super.onCreate(savedInstanceState)
        setResult(android.app.Activity.RESULT_OK)

        mainUi = ActivityListActivityUi().apply {
            setContentView(this@ActivityListActivity)
            contentLayout.apply {
                addView(createContentView(this@ActivityListActivity))
            }
        }

        if (App.user?.last_read_activities != null) {
            // An unparsable stored value falls back to now instead of failing the screen.
            lastRead = try {
                    DateTime.parse(App.user?.last_read_activities)
                } catch (e: Exception) {
                    DateTime.now()
                }
        }

        // prepare profile modal
        val profileModal = ProfileModalView(this, mainUi.coordinatorLayout as ViewGroup)

        // create activities adapter
        activitiesAdapter = ActivityListAdapter(this, object : View.OnClickListener {
            override fun onClick(v: View) {
                // A null tag still opens the modal with null name, avatar and uri; a tag of any
                // other type returns without showing it.
                val pos = if (v.tag == null || v.tag is Activity) { v.tag as Activity? } else { return }
                profileModal.populate(pos?.sender?.name, pos?.sender?.avatar_url, pos?.api_uri)
                profileModal.show()
            }
        })
        mainUi.activitiesRecyclerView.adapter = activitiesAdapter

        // The list's starting offset: the status bar height plus 82dp. currentY begins here, and
        // the header fade is measured from it.
        initialListOffset = getStatusBarHeight() + dip(82)
        // The header fades once the scroll distance passes half of this value, i.e. 15dp.
        headerFadeOffsetDiff = dip(30)

        // add toolbar
        setActionBar(mainUi.toolbar)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        mainUi.toolbar.navigationIcon.setTint(Core.theme.actionBarIcon)

        mainUi.primaryLabel.text = "Activity"
        mainUi.secondaryLabel.text = "Keep up with what's going on"

        // add pull to refresh indicator
        showLoaderRunnable = Runnable {
            // The spinner is set only on SDK levels above 22; on older levels nothing is shown
            // while loading.
            if (Build.VERSION.SDK_INT > 22) mainUi.swipeRefreshLayout.isRefreshing = true
        }

        // add scroll listener to get lazy load trigger
        val manager = mainUi.activitiesRecyclerView.layoutManager as LinearLayoutManager
        val endlessScrollListener = EndlessRecyclerOnScrollListener(manager, PER_PAGE, ITEM_COUNT_OFFSET)
        // Ten items from the end of the list, the listener asks for the next page.
        endlessScrollListener.visibleThreshold = 10
        mainUi.activitiesRecyclerView.addOnScrollListener(endlessScrollListener)

        // Captured locals that the scroll listener below changes on every scroll event.
        var isAnimating = false
        var currentY = initialListOffset
        mainUi.activitiesRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // currentY accumulates the scroll, and diff is how far the list has moved past its
                // start, never negative. Example: offset 300px, scrolled down 20px, so currentY
                // 280 and diff 20.
                currentY -= dy
                val diff = Math.max(0, initialListOffset - currentY)
                // The flag stops a new fade from starting while one runs, and the alpha check
                // skips a fade when the header is already there. A diff of exactly half the
                // threshold matches neither branch.
                if (diff > headerFadeOffsetDiff / 2 && !isAnimating &&
                        mainUi.headerBackgroundView.alpha != 1f) {
                    isAnimating = true
                    mainUi.headerBackgroundView.animate().apply {
                        cancel()
                        duration = 150
                        alpha(1f)
                        setListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator?) {
                                // Clears the flag so the next scroll event can start a fade in the
                                // other direction.
                                isAnimating = false
                            }

                            override fun onAnimationRepeat(animation: Animator?) {}
                            override fun onAnimationCancel(animation: Animator?) {}
                            override fun onAnimationStart(animation: Animator?) {}
                        })
                    }.start()
                } else if (diff < headerFadeOffsetDiff / 2 && !isAnimating &&
                        mainUi.headerBackgroundView.alpha != 0f) {
                    isAnimating = true
                    mainUi.headerBackgroundView.animate().apply {
                        cancel()
                        duration = 150
                        alpha(0f)
                        setListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator?) {
                                isAnimating = false
                            }

                            override fun onAnimationRepeat(animation: Animator?) {}
                            override fun onAnimationCancel(animation: Animator?) {}
                            override fun onAnimationStart(animation: Animator?) {}
                        })
                    }.start()
                }
            }
        })

        // register for lazy load and pull to refresh events to get the page number
        val onSwipeRefreshSubject = mainUi.swipeRefreshLayout.refreshes()
        // Refreshes map to page 1, and startWith(Unit) adds one page-1 load on subscribe. Scroll
        // events carry the page number to fetch.
        val onScrollSubject = endlessScrollListener.scrolls()

        // merge events to page seed
        Observable.merge(
                onSwipeRefreshSubject.startWith(Unit).map { DataFlow(page = 1) },
                onScrollSubject.map { DataFlow(page = it) }
        )
                .flatMap { df ->
                    // start animating load indicator
                    mainUi.swipeRefreshLayout?.postDelayed(showLoaderRunnable, 2000)

                    // The spinner appears only if this request is still running after 2 seconds.
                    // Both subscribe handlers remove that pending callback. The request is bound
                    // to DESTROY, so it stops when the activity is destroyed.
                    Core.api.service
                            .getMyActivities(PER_PAGE, df.page ?: 1)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .lift(FitHttpExceptionOperator(ActivitiesResponse::class.java,
                                    "Unable to load activity feed!"))
                            .map {
                                // Stores the response on the same DataFlow that carries the
                                // requested page, so the page number reaches the subscriber with
                                // its data.
                                df.data = it
                                df
                            }
                            .bindUntilEvent(this, ActivityEvent.DESTROY)
                }
                .subscribe({

                    // Cancels the delayed spinner if it has not fired yet, and hides it if it has.
                    mainUi.swipeRefreshLayout?.removeCallbacks(showLoaderRunnable);
                    mainUi.swipeRefreshLayout.isRefreshing = false

                    // Animates only on the first render, while the list is still hidden. Any page
                    // other than 1 is appended, and a null page is appended too, although the
                    // request sends it as page 1.
                    renderActivities(it.data?.activities,
                            mainUi.activitiesRecyclerView.visibility != View.VISIBLE,
                            it.page == null || it.page != 1
                    )

                    // reset lazy loading on first page
                    if (it.page != null && it.page == 1)
                        // After page 1 has replaced the list, the scroll listener is reset so it
                        // counts pages from the start again.
                        endlessScrollListener.reset()

                }, {

                    mainUi.swipeRefreshLayout?.removeCallbacks(showLoaderRunnable);
                    mainUi.swipeRefreshLayout.isRefreshing = false
                    // Logs the error, then reports it to the user in the coordinator layout.
                    Timber.w(it, "Error while requesting activity feed!")
                    (mainUi.coordinatorLayout as ViewGroup).showRoveMessage("An error occurred while fetching activities!")

                })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, the home arrow included, acts as back.
        onBackPressed()
        return false
    }

    override fun onBackPressed() {
        finish()
        // Applies the custom exit slide right after finishing.
        overridePendingTransition(R.anim.slide_in_partial_left, R.anim.slide_out_right_faster)
    }

    private fun renderActivities(activities: List<Activity>?, animate: Boolean = true, additive: Boolean = false) {
        // A null list leaves the adapter and the empty label as they were.
        if (activities == null) return

        if (!additive) {
            // Only a replacing load clears the unread count and syncs the auth cache, and only
            // then is the empty label updated.
            App.user?.unread_activities_count = 0;
            App.authCache.sync()

            activitiesAdapter.activities.clear()

            if (activities.isEmpty())
                mainUi.emptyLabel.visibility = View.VISIBLE
            else
                mainUi.emptyLabel.visibility = View.GONE
        }

        activitiesAdapter.activities.addAll(activities)
        // Recomputed across the whole list after every load, appended pages included.
        activitiesAdapter.lastSeenPos = -1

        // find last seen position
        if (activitiesAdapter.activities.size > 0 ) {
            (0..activitiesAdapter.activities.size-1).firstOrNull {
                // Takes the first index whose createdAt is before lastRead. Example: lastRead
                // 10:00 and items created at 10:30, 10:10 and 9:50 give lastSeenPos 2. Items with
                // no createdAt are skipped.
                val createdAt = activitiesAdapter.activities[it].createdAt;
                if (createdAt != null && createdAt.isBefore(lastRead.millis)) {
                    activitiesAdapter.lastSeenPos = it;
                    true
                } else false
            }

            if (activitiesAdapter.lastSeenPos == -1)
                // 9999 marks that no loaded item is older than lastRead. An empty list keeps -1.
                activitiesAdapter.lastSeenPos = 9999 // no activity older than the last read time
        }

        // True when the first older item is not at index 0, which includes the 9999 case.
        activitiesAdapter.hasNewActivities = activitiesAdapter.lastSeenPos > 0

        activitiesAdapter.notifyDataSetChanged()
        // On first reveal the list fades in and slides 30dp from the bottom over 120ms.
        if (animate) {
            TransitionSet().apply {
                addTransition(Fade())
                addTransition(SlideDistance(Gravity.BOTTOM, dip(30)))
                duration = 120
                interpolator = DecelerateInterpolator()
                TransitionManager.beginDelayedTransition(mainUi.contentLayout as ViewGroup, this)
                mainUi.activitiesRecyclerView.visibility = View.VISIBLE
            }
        } else {
            mainUi.activitiesRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Carries the requested page and, once loaded, its response through the stream. Both fields
     * are mutable because the response is set after the request.
     */
    data class DataFlow(public var data: ActivitiesResponse? = null,
                        public var page: Int? = null)
}
