/*
 * Holds one labelled value over a start-to-end time range, with a step goal and timestamps stored
 * as text. The accessors parse those timestamps with Joda on each call and do not cache the
 * result.
 */
package com.cyderel.spirefit.components

import java.util.Date
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

data class Aggregate(
    var label: String? = null,
    var start_time: String? = null,
    var end_time: String? = null,
    var value: Int? = null,
    var step_goal: Int? = null
) {
    /**
     * Alias of getStartTime, so it shares the fallback to the current time.
     */
    val date: DateTime
        get() = getStartTime()

    fun getStartTime(): DateTime {
        return try {
            DateTime.parse(start_time)
        } catch (e: Exception) {
            DateTime()
        }
    }

    fun getEndTime(): DateTime {
        return try {
            DateTime.parse(end_time)
        } catch (e: Exception) {
            DateTime()
        }
    }

    fun getTzAdjustedStartDate(zone: DateTimeZone): Date? {
        return try {
            DateTime.parse(start_time).withZone(zone).toDate()
        } catch (e: Exception) {
            // Unlike getStartTime, a parse failure here yields null rather than the current time.
            null
        }
    }

    fun getTzAdjustedEndDate(zone: DateTimeZone): Date? {
        return try {
            DateTime.parse(end_time).withZone(zone).toDate()
        } catch (e: Exception) {
            null
        }
    }
}
