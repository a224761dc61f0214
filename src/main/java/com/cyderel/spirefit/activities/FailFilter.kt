/*
 * Passes only containers whose type is FAIL; a null container is rejected.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

internal object FirstActionFilter : Func1<ActionFlowContainer, Boolean> {
    override fun call(it: ActionFlowContainer?): Boolean? {
        return it?.actionType == ActionType.FAIL
    }
}
