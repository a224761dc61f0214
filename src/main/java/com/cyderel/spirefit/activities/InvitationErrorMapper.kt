/*
 * Turns a stream error into an InvitationResponse whose responseError is parsed from the
 * throwable, with a fixed fallback text, so the update stream emits a value instead of failing.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.InvitationResponse
import com.cyderel.spirefit.components.parseResponseMessage

import rx.functions.Func1

internal object InvitationErrorMapper : Func1<Throwable?, InvitationResponse> {
    override fun call(it: Throwable?): InvitationResponse {
        val failedResponse = InvitationResponse()
        failedResponse.responseError = it?.parseResponseMessage("Unable to update invitation")

        return failedResponse
    }
}
