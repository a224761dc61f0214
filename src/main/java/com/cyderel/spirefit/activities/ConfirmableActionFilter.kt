/*
 * Predicate that passes an ActionFlowContainer only when its actionType is in confirmableActions;
 * an empty array passes nothing.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

class ConfirmableActionFilter(private val confirmableActions: Array<ActionType>): Func1<ActionFlowContainer, Boolean> {
    override fun call(it: ActionFlowContainer): Boolean {
        return confirmableActions.contains(it.actionType)
    }
}
