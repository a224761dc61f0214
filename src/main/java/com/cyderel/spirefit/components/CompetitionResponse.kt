/*
 * Extends FitResponse with one optional Competition, which is null by default.
 */
package com.cyderel.spirefit.components

data class CompetitionResponse(
    var competition: Competition? = null,
) : FitResponse()
