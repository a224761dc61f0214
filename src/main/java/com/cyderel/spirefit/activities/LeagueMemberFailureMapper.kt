/*
 * Maps a league-member response to a FAIL container that carries its error text; a null response
 * or a null error passes the original action through unchanged.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.LeagueMemberResponse

import rx.functions.Func1

internal class LeagueMemberFailureMapper(private val action: ActionFlowContainer) : Func1<LeagueMemberResponse?, ActionFlowContainer> {
    override fun call(it: LeagueMemberResponse?): ActionFlowContainer {
        return if (it?.responseError != null) {
            ActionFlowContainer(ActionType.FAIL, it.responseError)
        } else {
            this.action
        }
    }
}
