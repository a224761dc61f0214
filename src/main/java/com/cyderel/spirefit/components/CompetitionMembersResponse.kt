/*
 * Extends FitResponse with an optional list of competition members.
 */
package com.cyderel.spirefit.components

data class CompetitionMembersResponse(
    var competition_members: List<LeaderboardMember>? = null,
) : FitResponse()
