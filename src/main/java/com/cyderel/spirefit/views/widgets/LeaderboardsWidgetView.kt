/*
 * Shows a league leaderboard widget. It loads data from the widget's API URI and pages through
 * dates using the adapter's arrow clicks. It starts with placeholder rows sized from a member
 * count cached per API root and league. initialize merges outside triggers with arrow clicks,
 * pairs each with the selected tab, and fetches when needed. The result is stored in a local
 * lastResponse so later triggers can reuse or page from it.
 */
package com.cyderel.spirefit.views.widgets

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.cyderel.spirefit.App
import com.cyderel.spirefit.WidgetViewFactory
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Widget
import com.cyderel.spirefit.components.LeaderboardsResponse
import com.cyderel.spirefit.components.leaderboardRecycler
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.withUriIncludes
import com.cyderel.spirefit.components.utilities.BackedInt
import com.cyderel.spirefit.views.LeaderboardRecycleView
import com.trello.rxlifecycle.kotlin.bindToLifecycle
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip
import org.jetbrains.anko.relativeLayout
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

class LeaderboardsWidgetView(context: Context, var widget: Widget) : WidgetViewFactory.WidgetView(context) {

    private var memberCount = 1

    /**
     * Set to -1 when the widget lists no "league" resource; init then skips the cached count.
     */
    private val leagueId = widget.resources?.find { it.resource_type == "league" }?.id ?: -1
    private val cachedMemberCount = BackedInt(leagueId.toLeagueKey(), App.current)

    // Views:
    private lateinit var leaderboardView: LeaderboardRecycleView

    /**
     * Builds the cache key from the API root and the league id, so different servers or leagues
     * never share a cached count.
     */
    fun Int.toLeagueKey(): String {
        val keyBase = Core.api.ROOT_URL.value?.replace("[a-z|0-9]^".toRegex(), "")
        return "league_memcount_${keyBase}_$this"
    }

    init {
        // Start from the cached member count so the placeholder rows match the last known league size
        if (leagueId != -1 && cachedMemberCount.value > -1) {
            memberCount = cachedMemberCount.value
        }

        layoutParams = LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dip(5)
            bottomMargin = dip(6)
            rightMargin = dip(1)
            leftMargin = dip(1)
        }

        relativeLayout() {
            leaderboardView = leaderboardRecycler {
                // Placeholders are capped at 5, matching the cap applied before caching in
                // initialize.
                leaderboardAdapter.setPlaceholderCount(Math.min(memberCount, 5))
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                enableContentWrapping()
            }
        }
    }

    override val widgetType get() = "leaderboards"

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The adapter gets the parent only here, once the view is attached.
        leaderboardView.leaderboardAdapter.parentView = parent as ViewGroup
    }

    /**
     * Bundles a trigger with the response it produced and the URI it came from, so paging and
     * refreshes can continue from that page.
     */
    data class TriggeredData(var triggerType: WidgetViewFactory.TriggerType?, var data: LeaderboardsResponse?, var apiUri: String?)

    override fun initialize(widget: Widget, sharedState: WidgetViewFactory.SharedState, triggerObservable: Observable<WidgetViewFactory.TriggerType>) {
        leaderboardView.leaderboardAdapter.viewsExcludedFromAnimation = sharedState.viewsExcludedFromAnimation

        val baseApiUri = widget.api_uri

        /**
         * The click listener is installed when this observable is subscribed. Publishing and
         * connecting right away installs it during initialize, before the merged chain below
         * subscribes.
         */
        val arrowClicksObserver = Observable.create<WidgetViewFactory.TriggerType> { obs ->
            leaderboardView.leaderboardAdapter.secondaryLabelClickListener = View.OnClickListener {
                if (!obs.isUnsubscribed) {
                    if (it.id == LeaderboardRecycleView.DATE_LEFT_ARROW_ID) {
                        obs.onNext(WidgetViewFactory.TriggerType.REQUEST_OLDER)
                    } else {
                        obs.onNext(WidgetViewFactory.TriggerType.REQUEST_NEWER)
                    }
                }
            }
        }
                .bindToLifecycle(this)
                .publish()

        arrowClicksObserver.connect()

        var lastResponse: TriggeredData? = null

        triggerObservable
                .mergeWith(arrowClicksObserver)
                .bindToLifecycle(this)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .withLatestFrom(Observable.merge(leaderboardView.leaderboardAdapter.tabSelectsObservable, Observable.just("day")), { t, s -> StatsWidgetView.TabSelectionFlowContainer(t, s) })
                .flatMap {
                    val (triggerType, selectedSlug) = it

                    // Only care about user-initiated events or data-update events
                    if (!(triggerType == WidgetViewFactory.TriggerType.STEPS || triggerType == WidgetViewFactory.TriggerType.REQUEST_OLDER || triggerType == WidgetViewFactory.TriggerType.REQUEST_NEWER)) {
                        // Other triggers re-emit the last data and URI without a request, so the
                        // adapter is handed the current leaderboards again.
                        return@flatMap Observable.just(TriggeredData(triggerType, lastResponse?.data, lastResponse?.apiUri))
                    }

                    // A STEPS refresh reloads the page last shown, not the base URI, so it keeps
                    // the date the user paged to.
                    var currentApiUri = lastResponse?.apiUri ?: baseApiUri

                    if (triggerType == WidgetViewFactory.TriggerType.REQUEST_OLDER) {
                        // Takes previous_uri from the selected tab's leaderboard and keeps the
                        // current URI when there is none, so a refetch of the same page happens
                        // instead.
                        currentApiUri = lastResponse?.data?.leaderboards?.getLeaderboard(selectedSlug)?.previous_uri ?: currentApiUri

                    } else if (triggerType == WidgetViewFactory.TriggerType.REQUEST_NEWER) {
                        currentApiUri = lastResponse?.data?.leaderboards?.getLeaderboard(selectedSlug)?.next_uri ?: currentApiUri
                    }

                    return@flatMap Core.api.service.loadLeagueLeaderboards(currentApiUri?.withUriIncludes())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .bindToLifecycle(this)
                            .timeout(8L, TimeUnit.SECONDS)
                            .onErrorReturnNull()
                            .map {
                                if (it == null) {
                                    this.showRoveMessage("Unable to load leaderboard! " + String(Character.toChars(0x1F61E)))
                                    // The user sees a message and the previous response, possibly
                                    // null, is emitted unchanged.
                                    lastResponse
                                } else {
                                    lastResponse = TriggeredData(triggerType, it, currentApiUri)
                                    lastResponse
                                }
                            }
                }
                .onErrorReturnNull()
                .bindToLifecycle(this)
                .subscribe({
                    // The league size is capped at 5. For example, a 12-member league gives 5. If
                    // the widget was built with the default 1, the cache is set to 5 and the next
                    // widget starts with 5 placeholders.
                    val displayMemberCount = Math.min(it?.data?.league?.member_count ?: memberCount, 5)
                    if (displayMemberCount != memberCount) {
                        cachedMemberCount.value = displayMemberCount
                    }

                    // A null result, such as no data yet, is passed through to the adapter as
                    // null.
                    leaderboardView.leaderboardAdapter.setLeaderboards(it?.data?.leaderboards)
                },
                        {
                            this.showRoveMessage("Error while loading leaderboards!", true)
                        })
    }
}
