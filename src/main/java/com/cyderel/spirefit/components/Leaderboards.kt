package com.cyderel.spirefit.components

/**
 * Class represents all the leaderboards, one per timeframe
 *  (day, week, month and year)
 *
 */

data class Leaderboards(
    var day : Leaderboard? = null,
    var week : Leaderboard? = null,
    var month : Leaderboard? = null,
    var year : Leaderboard? = null
) {

    fun getLeaderboard(slug: String?) : Leaderboard? {
        // Any slug that is not day, week, month or year, null included, falls back to the day
        // leaderboard and never returns null by itself.
        when (slug) {
            "day" -> { return day }
            "week" -> { return week }
            "month" -> { return month }
            "year" -> { return year }
            else -> { return day }
        }
    }

}
