package com.cyderel.spirefit.components

/**
 * The time frame of a stats request; value is the name the server uses
 */
enum class TimeFrameType(val value: String) {
    YEAR("year")
}
