/*
 * Holds a leaderboard's date range, paging links and members; only members lacks a default.
 */
package com.cyderel.spirefit.components

data class Leaderboard(
    var start_date: String? = null,
    var end_date: String? = null,
    var next_uri: String? = null,
    var previous_uri: String? = null,
    var members: List<LeaderboardMember>
)
