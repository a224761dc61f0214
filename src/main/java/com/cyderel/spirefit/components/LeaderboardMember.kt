/*
 * Holds one leaderboard entry, and every field is nullable.
 */
package com.cyderel.spirefit.components

data class LeaderboardMember(
    var steps : Int? = null,
    var name : String? = null,
    var id : Int? = null,
    var avatar_uri : String? = null,
    var avatar_url : String? = null,
    val api_uri : String? = null,
    var rank : Int? = null,
    var pro : Boolean? = null
) {
    /**
     * A null rank reads as 99999, so callers always get an Int.
     */
    fun getRank() : Int {
        return rank ?: 99999
    }
}
