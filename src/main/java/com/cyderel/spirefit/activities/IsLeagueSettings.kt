/*
 * Filter predicate that passes only containers whose action type is LEAGUE_SHOW_SETTINGS.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

internal object IsLeagueSettings : Func1<ActionFlowContainer, Boolean> {
    override fun call(it: ActionFlowContainer): Boolean {
        return it.actionType == ActionType.LEAGUE_SHOW_SETTINGS
    }
}
