/*
 * Turns a prompt response that passed the filter into the request that archives the current
 * competition. The button stays dimmed and disabled while that request runs.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.CompetitionBody
import com.cyderel.spirefit.components.CompetitionResponse
import com.cyderel.spirefit.components.utilities.FitHttpExceptionOperator
import com.cyderel.spirefit.views.PromptModalView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

class EndCompRequestFunc(private val setup: CompetitionResponseAction): Func1<PromptModalView.PromptResponse<Boolean>, Observable<CompetitionResponse>> {
    override fun call(it: PromptModalView.PromptResponse<Boolean>): Observable<CompetitionResponse> {
        val activity = setup.activity
        // The button stays dimmed and disabled until a result or error handler restores it or
        // hides it.
        activity.mainUi.endCompButton.alpha = .35F
        activity.mainUi.endCompButton.isEnabled = false

        var competition = activity.currentComp
        // competition refers to the same object as activity.currentComp, so the body built from
        // currentComp below carries the "archived" state.
        competition?.state = "archived"

        // A missing league id or competition id is sent as -1.
        return Core.api.service
            .updateCompetition(activity.league?.id ?: -1, competition?.id ?: -1, CompetitionBody(activity.currentComp))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .lift(FitHttpExceptionOperator(CompetitionResponse::class.java, "Uh Oh! Unable to end the current competition"))
    }
}
