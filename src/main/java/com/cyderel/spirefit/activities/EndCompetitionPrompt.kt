/*
 * Maps each trigger to a yes/no confirmation modal that asks to end the current competition early.
 * It returns the modal's prompt observable, so the caller can flat-map over the user's answer.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.views.ConfirmModalView
import com.cyderel.spirefit.views.PromptModalView
import rx.Observable
import rx.functions.Func1

internal class EndCompetitionPrompt(private val activity: LeagueSettingsActivity) : Func1<Unit, Observable<PromptModalView.PromptResponse<Boolean>>> {
    override fun call(it: Unit?): Observable<PromptModalView.PromptResponse<Boolean>> {
        return ConfirmModalView(activity).apply {
            title = "End Current Competition?"
            description = "This will end the current competition early"
            acceptText = "END COMPETITION"
        }.prompt()
    }
}
