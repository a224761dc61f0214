/*
 * Sends the user's response to a league invitation through the API and yields the original action
 * on success or a FAIL container on error.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.Core

import kotlin.jvm.functions.Function4

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal object InvitationUpdateFlow : Function4<ActionFlowContainer, Int?, String?, String?, Observable<ActionFlowContainer>> {
    override fun invoke(action: ActionFlowContainer, leagueId: Int?, token: String?, myResponse: String?): Observable<ActionFlowContainer> {
        // The request runs on the IO scheduler and its result arrives on the main thread;
        // onErrorReturn comes before map, so request errors also become FAIL containers.
        return Core.api.service.updateInvitation(leagueId, token, myResponse)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(InvitationErrorMapper)
                .map(InvitationFailureMapper(action))
    }
}
