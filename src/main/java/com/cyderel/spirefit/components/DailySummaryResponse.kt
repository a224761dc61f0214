/*
 * Wraps an optional daily summary as a FitResponse subtype.
 */
package com.cyderel.spirefit.components

data class DailySummaryResponse(
    var daily_summary: DailySummary? = null,
) : FitResponse()
