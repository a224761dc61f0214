/*
 * Time units, each with a string value and its length in days.
 */
package com.cyderel.spirefit.components

enum class StatsUnitType(val value: String, val dayMultiplier: Float) {
    HOUR("hour", 1f / 24f),
    DAY("day", 1f),
    WEEK("week", 7f),
    MONTH("month", 30f),
    YEAR("year", 365f)
}
