/*
 * Carries a new league's name and the minimum roles needed to invite members or start
 * competitions.
 */
package com.cyderel.spirefit.components

data class CreateLeagueBody(
    var league_name: String? = null,
    var min_role_to_invite: String? = null,
    var min_role_to_start_competition: String? = null,
)
