/*
 * Filter predicate that passes only containers whose action type is FAIL.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

internal object IsFailure : Func1<ActionFlowContainer, Boolean> {
    override fun call(it: ActionFlowContainer): Boolean {
        return it.actionType == ActionType.FAIL
    }
}
