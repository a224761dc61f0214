/*
 * Wraps an optional Stats payload, null by default, in a FitResponse.
 */
package com.cyderel.spirefit.components

data class StatsResponse(
    var stats: Stats? = null
) : FitResponse()
