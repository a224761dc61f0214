/*
 * Filter predicate that passes only containers whose action type is LEAGUE_INVITE.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

internal object IsLeagueInvite : Func1<ActionFlowContainer, Boolean> {
    override fun call(it: ActionFlowContainer): Boolean {
        return it.actionType == ActionType.LEAGUE_INVITE
    }
}
