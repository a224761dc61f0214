/*
 * Describes a time window with its aggregates and highlights, and exposes its start and end
 * strings as Joda DateTime values.
 */
package com.cyderel.spirefit.components

import org.joda.time.DateTime

data class TimeFrame(
    var label: String? = null,
    var frame_type: String? = null,
    var start_time: String? = null,
    var end_time: String? = null,
    var previous_uri: String? = null,
    var next_uri: String? = null,
    var aggregates: List<Aggregate>? = null,
    var highlights: Highlights? = null
) {
    val startTime: DateTime
        get() {
            return try {
                DateTime.parse(start_time)
            } catch (e: Exception) {
                // Any parse failure yields the current time, and the getter reruns on every read,
                // so repeated reads of a bad value differ.
                DateTime()
            }
        }

    val endTime: DateTime
        get() {
            return try {
                DateTime.parse(end_time)
            } catch (e: Exception) {
                DateTime()
            }
        }
}
