/*
 * Lets through only leave and delete containers, the types that ConfirmedActionFlatMap turns into
 * server calls.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

internal object SecondActionFilter : Func1<ActionFlowContainer, Boolean> {
    override fun call(it: ActionFlowContainer?): Boolean? {
        return it?.actionType == ActionType.LEAGUE_LEAVE || it?.actionType == ActionType.LEAGUE_DELETE
    }
}
