/*
 * Ignores the dashboards response and requests the invitation for the stored pending league id and
 * token. The request runs on an IO thread and delivers on the main thread. Failures become an
 * invitation response carrying an error message rather than an error.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.DashboardsResponse
import com.cyderel.spirefit.components.InvitationResponse
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

internal object MainActivityFetchPendingInvite : Func1<DashboardsResponse?, Observable<InvitationResponse>> {
    override fun call(it: DashboardsResponse?): Observable<InvitationResponse> {
        // The stored values are read when call runs, so each emission uses the pair current at
        // that moment.
        val token = App.pendingInviteToken.value
        val leagueId = App.pendingInviteLeagueId.value
        return Core.api.service.getInvitation(leagueId, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(MainActivityFetchPendingInviteError)
    }

}
