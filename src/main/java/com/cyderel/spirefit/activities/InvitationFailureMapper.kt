/*
 * Maps an invitation response to a FAIL container that carries its error text; a null response or
 * a null error passes the original action through.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.InvitationResponse

import rx.functions.Func1

internal class InvitationFailureMapper(private val action: ActionFlowContainer) : Func1<InvitationResponse?, ActionFlowContainer> {
    override fun call(it: InvitationResponse?): ActionFlowContainer {
        return if (it?.responseError != null) {
            ActionFlowContainer(ActionType.FAIL, it.responseError)
        } else {
            this.action
        }
    }
}
