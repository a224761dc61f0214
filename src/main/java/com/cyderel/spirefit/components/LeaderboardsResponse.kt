package com.cyderel.spirefit.components

/**
 * JSON model for a leaderboards response (all timeframes in one response).
 *
 */

data class LeaderboardsResponse(
    var leaderboards : Leaderboards? = null
) :
    FitResponse()
