/*
 * Shows one competition widget: the constructor builds a relative layout that holds a single
 * FullCompetitionSummaryView, and initialize wires two Rx pipelines to it. Trigger events reload
 * the competition from the API and render it. Clicks on the start area open a modal, then either
 * start a competition through the API or open the invite-friends screen. The two pipelines share
 * the local league variable, which only the load pipeline writes. Until the first load delivers,
 * league stays null, so a start attempt before then takes the invite path.
 */
package com.cyderel.spirefit.views.widgets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.LinearLayout
import com.jakewharton.rxbinding.view.clicks
import com.cyderel.spirefit.R
import com.cyderel.spirefit.WidgetViewFactory.SharedState
import com.cyderel.spirefit.WidgetViewFactory.TriggerType
import com.cyderel.spirefit.WidgetViewFactory.WidgetView
import com.cyderel.spirefit.activities.InviteFriendsActivity
import com.cyderel.spirefit.activities.SpireFitActivity
import com.cyderel.spirefit.components.CompetitionBody
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.League
import com.cyderel.spirefit.components.Widget
import com.cyderel.spirefit.components.fullCompetitionSummary
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventResult
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.components.withUriIncludes
import com.cyderel.spirefit.views.CompetitionSummaryView
import com.cyderel.spirefit.views.FullCompetitionSummaryView
import com.cyderel.spirefit.views.StartCompetitionModalView
import com.trello.rxlifecycle.kotlin.bindToLifecycle
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip
import org.jetbrains.anko.relativeLayout
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FullCompetitionWidgetView(context: Context) : WidgetView(context) {

    /**
     * Assigned inside the relativeLayout block in init, so it is set before onAttachedToWindow or
     * initialize can read it.
     */
    private lateinit var competitionView: FullCompetitionSummaryView

    init {
        clipChildren = false
        clipToPadding = false

        // Full width and content height, with 5dp above and 6dp below in density-independent
        // pixels.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dip(5)
            bottomMargin = context.dip(6)
            leftMargin = context.dip(0)
            rightMargin = context.dip(0)
        }

        relativeLayout {
            clipChildren = false
            clipToPadding = false
            competitionView = fullCompetitionSummary {
                speedMultiplier = .6
                clipToPadding = false
                clipChildren = false
            }.lparams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reads the parent here because the view has no parent during init. The cast fails if the
        // parent is not a ViewGroup.
        competitionView.parentView = getParent() as ViewGroup
    }

    override val widgetType: String get() {
        return "competition"
    }

    override fun initialize(widget: Widget, sharedState: SharedState, triggerObservable: Observable<TriggerType>) {
        competitionView.widgetSharedState = sharedState
        // Captured by both subscribers below. A load response overwrites it, and each start
        // attempt reads whatever value it holds at that moment.
        var league: League? = null

        // If startCompetitionLayout is null, every later ?. step yields null and no start pipeline
        // exists. throttleFirst passes the first click in each 500 ms window: clicks at 0, 200 and
        // 600 ms let through 0 and 600. publish holds emissions until connect is called.
        val startCompetitionObservable = competitionView.startCompetitionLayout?.let {
            it.clicks()
                    .bindToLifecycle(this)
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .publish()
        }
        val showErrorSnack = {
            showRoveMessage("Unable to start competition! ${String(Character.toChars(0x1F61E))}")
        }
        startCompetitionObservable?.bindToLifecycle(this)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.flatMap {
                    // Each click that passes the throttle builds a new modal, and the flatMap
                    // forwards the result of its prompt.
                    val modal = StartCompetitionModalView(context)
                    modal.league = league
                    modal.prompt()
                }
                ?.subscribe({
                    // A dismissed modal, where proceed is false, does nothing.
                    if (it.proceed) {
                        // A competition needs at least two league members; otherwise invite friends first
                        if ((league?.member_count ?: 0) >= 2) {
                            Core.api.service.startCompetition(league?.id ?: -1, CompetitionBody(it.response))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        // Sets the league fields on the returned competition from
                                        // the locally held league before rendering it.
                                        it?.competition?.league = league
                                        it?.competition?.league_id = it?.competition?.league?.id
                                        it?.competition?.league_name = it?.competition?.league?.name
                                        // Clears the view's requesting state before showing the
                                        // new competition.
                                        competitionView.setRequestingState(CompetitionSummaryView.RequestState.NONE)
                                        competitionView.updateCompetition(it?.competition)
                                        if (context is SpireFitActivity) {
                                            (context as SpireFitActivity).trackEvent(EventType.EVENT_START_COMPETITION, EventResult.SUCCESS)
                                        }
                                    }, {
                                        if (context is SpireFitActivity) {
                                            (context as SpireFitActivity).trackEvent(EventType.EVENT_START_COMPETITION, EventResult.FAILURE)
                                        }
                                        // On failure, marks the request canceled so the view
                                        // leaves its requesting state, then shows the error
                                        // message.
                                        competitionView.setRequestingState(CompetitionSummaryView.RequestState.CANCELED)
                                        showErrorSnack()
                                    })
                        } else if (context is Activity) {
                            postDelayed({
                                val intent = Intent(context, InviteFriendsActivity::class.java)
                                // Falls back to a fixed name and id -1 when league is null.
                                intent.putExtra(InviteFriendsActivity.EXTRA_LEAGUE_NAME, league?.name ?: "Your League")
                                intent.putExtra(InviteFriendsActivity.EXTRA_LEAGUE_ID, league?.id ?: -1)
                                context.startActivity(intent)
                                (context as Activity).overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }, 300)
                        }
                    }
                }, {
                    competitionView.setRequestingState(CompetitionSummaryView.RequestState.CANCELED)
                    showErrorSnack()
                })
        // Starts click delivery only now that the subscriber above is attached.
        startCompetitionObservable?.connect()

        // switchMap drops the previous load when a new trigger arrives, so a slower earlier
        // response cannot overwrite a newer one.
        triggerObservable.bindToLifecycle(this).switchMap {
            // Each load error shows a message and is swapped for an empty stream. This keeps the
            // outer trigger subscription alive for later triggers.
            Core.api.service.loadCompetition(widget.api_uri?.withUriIncludes())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { showRoveMessage("Unable to load competition data! ${String(Character.toChars(0x1F61E))}") }
                    .onErrorResumeNext { Observable.empty() }
        }.subscribe({
            // Stores the league so later start attempts see its member count and id.
            league = it?.league
            it?.competition?.league_id = league?.id
            it?.competition?.league_name = league?.name
            // Defaults to allowing starts when the membership or permission data is absent.
            competitionView.canStartComps = it?.league?.my_membership?.permissions?.start_competition ?: true
            competitionView.updateCompetition(it?.competition)
        }, {
            showRoveMessage("Unable to load competition data! ${String(Character.toChars(0x1F61E))}")
        })
    }

}
