/*
 * Response holding an optional list of League objects, extending FitResponse.
 */
package com.cyderel.spirefit.components

data class LeaguesResponse (
    var leagues: List<League>? = null,
): FitResponse()
