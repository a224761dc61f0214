package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.DashboardsResponse
import rx.functions.Func1

/**
 * Checks the pending invite state held in App and ignores the dashboards response.
 */
internal object MainActivityHasPendingInvite : Func1<DashboardsResponse?, Boolean> {
    override fun call(it: DashboardsResponse?): Boolean {
        // Continue only when an invitation is waiting to be opened
        return App.pendingInviteToken.value != null && App.pendingInviteLeagueId.value != -1
    }

}
