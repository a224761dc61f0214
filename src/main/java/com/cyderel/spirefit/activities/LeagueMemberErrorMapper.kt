package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.LeagueMemberResponse

import rx.functions.Func1

/**
 * Turns an error into a LeagueMemberResponse carrying the raw throwable message.
 */
internal object LeagueMemberErrorMapper : Func1<Throwable?, LeagueMemberResponse> {
    override fun call(it: Throwable?): LeagueMemberResponse {
        val failedResponse = LeagueMemberResponse()
        // A null or message-less throwable gives null, which reads as success.
        failedResponse.responseError = it?.message

        return failedResponse
    }
}
