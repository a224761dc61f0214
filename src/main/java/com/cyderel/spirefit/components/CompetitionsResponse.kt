/*
 * Wraps an optional list of competitions as a FitResponse subtype.
 */
package com.cyderel.spirefit.components

data class CompetitionsResponse(
    var competitions: List<Competition>? = null,
) : FitResponse()
