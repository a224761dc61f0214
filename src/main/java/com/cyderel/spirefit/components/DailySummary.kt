/*
 * Groups the user, the hourly step time frame and the league for one day.
 */
package com.cyderel.spirefit.components

data class DailySummary(
    var me: User? = null,
    var hourly_steps: TimeFrame? = null,
    var league: DailySummaryLeague? = null,
)
