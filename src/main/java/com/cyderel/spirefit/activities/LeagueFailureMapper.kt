/*
 * Maps a league response to a FAIL container that holds its error text; a null response or a null
 * error passes the original action through.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.LeagueResponse

import rx.functions.Func1

internal class LeagueFailureMapper(private val action: ActionFlowContainer) : Func1<LeagueResponse?, ActionFlowContainer> {
    override fun call(it: LeagueResponse?): ActionFlowContainer {
        return if (it?.responseError != null) {
            ActionFlowContainer(ActionType.FAIL, it.responseError)
        } else {
            this.action
        }
    }
}
