package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.LeagueMemberResponse

import rx.functions.Func1

/**
 * Turns an error into a LeagueMemberResponse carrying the raw throwable message, or a description when it has none.
 */
internal object LeagueMemberErrorMapper : Func1<Throwable?, LeagueMemberResponse> {
    override fun call(it: Throwable?): LeagueMemberResponse {
        val failedResponse = LeagueMemberResponse()
        // A null or message-less throwable still gets a non-null error, so it never reads as success.
        failedResponse.responseError = it?.message ?: it?.toString() ?: "Unknown error"

        return failedResponse
    }
}
