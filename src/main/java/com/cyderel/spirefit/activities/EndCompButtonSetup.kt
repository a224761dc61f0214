/*
 * Shows the end-competition button only for an active competition and stores that competition on
 * the activity. It then chains button clicks through a prompt, a filter and an update request.
 */
package com.cyderel.spirefit.activities

import android.view.View
import com.jakewharton.rxbinding.view.clicks
import com.cyderel.spirefit.components.CompetitionResponse
import rx.functions.Action1

class CompetitionResponseAction(val activity: LeagueSettingsActivity): Action1<CompetitionResponse?> {
    override fun call(it: CompetitionResponse?) {
        val comp = it?.competition
        // A response error, a missing competition or any state other than "active" hides the
        // button and returns before clicks are wired.
        if(it?.responseError != null || comp == null || comp.state != "active") {
            activity.mainUi.endCompButton.visibility = View.GONE
            return
        } else {
            activity.currentComp = comp
            activity.mainUi.endCompButton.visibility = View.VISIBLE
        }

        // doOnError re-enables the button before retry resubscribes to clicks, so one failed
        // request does not end the chain.
        activity.mainUi.endCompButton.clicks()
            .flatMap(EndCompetitionPrompt(activity))
            .filter(ResponseExtractor)
            .flatMap(EndCompRequestFunc(this))
            .doOnError(EndCompErrorHandler(this))
            .retry()
            .subscribe(EndCompResultHandler(this), EndCompErrorHandler(this))
    }
}
