/*
 * Pairs a league name with today's leaderboard and a competition.
 */
package com.cyderel.spirefit.components

data class DailySummaryLeague(
    var name: String? = null,
    var today_leaderboard: Leaderboard? = null,
    var competition: Competition? = null,
)
