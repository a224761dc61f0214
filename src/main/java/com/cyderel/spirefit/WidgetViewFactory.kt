/*
 * Turns a widget's type string into a concrete FrameLayout-based view and defines the contract
 * those views follow. Callers get a view from getInstance, then pass it the widget, a SharedState
 * and a stream of TriggerType events through renderWithData. SharedState is a mutable holder that
 * several views can share for animation exclusions and parent scrolling.
 */
package com.cyderel.spirefit

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.cyderel.spirefit.components.Widget
import com.cyderel.spirefit.components.utilities.ScrollCoordinator
import com.cyderel.spirefit.views.widgets.ActivitiesWidgetView
import com.cyderel.spirefit.views.widgets.CompetitionsWidgetView
import com.cyderel.spirefit.views.widgets.FullCompetitionWidgetView
import com.cyderel.spirefit.views.widgets.LeaderboardsWidgetView
import com.cyderel.spirefit.views.widgets.MembersWidgetView
import com.cyderel.spirefit.views.widgets.MilestonesWidgetView
import com.cyderel.spirefit.views.widgets.PlaceholderWidgetView
import com.cyderel.spirefit.views.widgets.StatsWidgetView

import java.lang.ref.WeakReference

import rx.Observable

class WidgetViewFactory {
    companion object {
        fun getInstance(context: Context, widget: Widget): WidgetView {
            // Matching is exact on the string, so any unknown or differently cased type falls back
            // to PlaceholderWidgetView. Only the leaderboards view gets the widget at
            // construction; the others receive it later through initialize.
            return when (widget.widget_type) {
                "competitions" -> CompetitionsWidgetView(context)
                "competition" -> FullCompetitionWidgetView(context)
                "leaderboards" -> LeaderboardsWidgetView(context, widget)
                "members" -> MembersWidgetView(context)
                "activities" -> ActivitiesWidgetView(context)
                "stats" -> StatsWidgetView(context)
                "milestones" -> MilestonesWidgetView(context)
                else -> PlaceholderWidgetView(context)
            }
        }
    }

    enum class TriggerType {
        STEPS,
        GOAL,
        DASH_SELECTION,
        // Requesting older data
        REQUEST_OLDER,
        // Requesting newer data
        REQUEST_NEWER
    }

    /**
     * The excluded views are held by weak reference, so they can still be garbage collected, and
     * get() on such an entry then returns null.
     */
    class SharedState(var viewsExcludedFromAnimation: MutableSet<WeakReference<View>>? = null, var parentScrolling: Boolean = false, var parentScrollCoordinator: ScrollCoordinator? = null)

    abstract class WidgetView(context: Context) : FrameLayout(context) {
        abstract val widgetType: String
        abstract fun initialize(widget: Widget, sharedState: SharedState = SharedState(), triggerObservable: Observable<TriggerType>)

        /**
         * startWith puts STEPS ahead of the caller's events, so if the stream later emits GOAL,
         * initialize's subscribers see STEPS and then GOAL.
         */
        fun renderWithData(widget: Widget, sharedState: SharedState, triggerObservable: Observable<TriggerType>) = initialize(widget, sharedState, triggerObservable.startWith(TriggerType.STEPS))
    }
}
