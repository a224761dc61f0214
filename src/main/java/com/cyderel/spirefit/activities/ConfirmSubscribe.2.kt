/*
 * On each subscription, fills the activity's confirm title, description and accept label for the
 * action's type, wires the accept button and schedules the sheet to show. The resulting stream
 * emits the action once when accept is clicked and completes when the sheet is cancelled. All
 * state is shared through the activity's confirm views and its confirmBottomSheet field.
 */
package com.cyderel.spirefit.activities

import android.text.Html

import com.cyderel.spirefit.components.Invitation
import com.cyderel.spirefit.components.League

import rx.Observable
import rx.Subscriber

internal class ConfirmSubscribe(val activity: LeaguesActivity, val action: ActionFlowContainer) : Observable.OnSubscribe<ActionFlowContainer> {
    override fun call(obs: Subscriber<in ActionFlowContainer>) {
        // Only these four types set text; any other type keeps the labels from the previous
        // confirm but is still wired up and shown.
        when (this.action.actionType) {
            ActionType.INVITE_ACCEPT -> {
                // The data must be an Invitation or null here; any other type throws
                // ClassCastException.
                val invite = this.action.data as Invitation?

                this.activity.confirmTitleLabel?.text = "Accept Invitation?"
                // Html.fromHtml renders the bold tag, so the league name appears in bold.
                this.activity.confirmDescLabel?.text = Html.fromHtml("Accept invitation to join <b>${invite?.league?.name}</b>?")
                this.activity.confirmAcceptLabel?.text = "ACCEPT"
            }
            ActionType.INVITE_DECLINE -> {
                val invite = this.action.data as Invitation?

                this.activity.confirmTitleLabel?.text = "Decline Invitation?"
                this.activity.confirmDescLabel?.text = Html.fromHtml("Decline invitation to join <b>${invite?.league?.name}</b>?")
                this.activity.confirmAcceptLabel?.text = "DECLINE"
            }
            ActionType.LEAGUE_LEAVE -> {
                // For the league cases the data must be a League or null.
                val league = this.action.data as League?

                this.activity.confirmTitleLabel?.text = "Leave League?"
                this.activity.confirmDescLabel?.text = Html.fromHtml("Are you sure you want to leave <b>${league?.name}</b>?")
                this.activity.confirmAcceptLabel?.text = "LEAVE"
            }
            ActionType.LEAGUE_DELETE -> {
                val league = this.action.data as League?

                this.activity.confirmTitleLabel?.text = "Disband League?"
                this.activity.confirmDescLabel?.text = Html.fromHtml("Are you sure you want to disband <b>${league?.name}</b>?")
                this.activity.confirmAcceptLabel?.text = "DISBAND"
            }
            else -> {}
        }

        // The listener is replaced on each subscription, so a click emits only to the most recent
        // subscriber.
        this.activity.confirmAcceptLabel?.setOnClickListener(ConfirmAcceptListener(this, obs))

        // Showing is deferred by 100 ms through the layout's handler, so the sheet and its cancel
        // listener are created when the runnable runs, not here.
        this.activity.mainUi.coordinatorLayout.postDelayed(ConfirmShowRunnable(this, obs), 100)
    }
}
