/*
 * Converts a failed invitation request into a new invitation response whose error field holds the
 * message parseResponseMessage derives from the throwable. A null throwable leaves that field
 * null.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.InvitationResponse
import com.cyderel.spirefit.components.parseResponseMessage
import rx.functions.Func1

internal object MainActivityFetchPendingInviteError : Func1<Throwable?, InvitationResponse> {
    override fun call(it: Throwable?): InvitationResponse {
        val failedResponse = InvitationResponse()
        failedResponse.responseError = it?.parseResponseMessage("Uh oh! Unable open this invitation!")
        return failedResponse
    }

}
