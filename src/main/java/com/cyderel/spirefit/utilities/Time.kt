package com.cyderel.spirefit.utilities

import com.cyderel.spirefit.components.Aggregate
import org.joda.time.DateTime

object Time {
    /**
     * Seven zero-step daily aggregates, Monday first, for the week that contains center.
     */
    fun generateEmptyWeek(center: DateTime): MutableList<Aggregate> {
        val monday = center.withTimeAtStartOfDay().minusDays(center.dayOfWeek - 1)
        return (0..6).map {
            val day = monday.plusDays(it)
            Aggregate(day.toString("EEE"), day.toString(), day.plusDays(1).minusMillis(1).toString(), 0)
        }.toMutableList()
    }
}
