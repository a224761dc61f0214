/*
 * Holds a competition team's fields, each nullable and null by default.
 */
package com.cyderel.spirefit.components

data class CompetitionTeam(
    var steps: Int? = null,
    var id: Int? = null,
    var team_number: Int? = null,
    var my_role: String? = null,
    var name: String? = null,
    var avatar_uri: String? = null,
) {
    /**
     * Reads a null step count as zero.
     */
    val stepCount: Int
        get() = steps ?: 0
}
