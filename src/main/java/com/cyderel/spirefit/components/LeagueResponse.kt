/*
 * Response wrapping one optional League, extending FitBaseResponse rather than FitResponse.
 */
package com.cyderel.spirefit.components

data class LeagueResponse (
    var league: League? = null,
): FitBaseResponse()
