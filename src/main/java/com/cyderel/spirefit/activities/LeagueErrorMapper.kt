package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.LeagueResponse

import rx.functions.Func1

/**
 * Turns an error into a LeagueResponse carrying the raw throwable message.
 */
internal object LeagueErrorMapper : Func1<Throwable?, LeagueResponse> {
    override fun call(it: Throwable?): LeagueResponse {
        val failedResponse = LeagueResponse()
        // A null message leaves responseError null, so failure goes undetected.
        failedResponse.responseError = it?.message

        return failedResponse
    }
}
