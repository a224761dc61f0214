/*
 * Streak span as nullable start and end date strings plus a day count.
 */
package com.cyderel.spirefit.components

data class Streak(
    var start_date: String?,
    var end_date: String?,
    var total_days: Int?)
