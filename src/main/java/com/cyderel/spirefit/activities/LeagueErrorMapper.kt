package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.LeagueResponse

import rx.functions.Func1

/**
 * Turns an error into a LeagueResponse carrying the raw throwable message.
 */
internal object LeagueErrorMapper : Func1<Throwable?, LeagueResponse> {
    override fun call(it: Throwable?): LeagueResponse {
        val failedResponse = LeagueResponse()
        // A missing message falls back to a description so the failure stays visible.
        failedResponse.responseError = it?.message ?: it?.toString() ?: "Unknown error"

        return failedResponse
    }
}
