/*
 * Holds a nullable TimeFrame list and previous and next URI strings, all null by default.
 */
package com.cyderel.spirefit.components

import androidx.annotation.Keep

@Keep
data class Stats (
    var previous_uri: String? = null,
    var next_uri: String? = null,
    var time_frames: List<TimeFrame>? = null
)
