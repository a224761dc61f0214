/*
 * Holds one fitness entry with all-nullable fields and lazily parses its timestamp with Joda,
 * caching the result in a transient field.
 */
package com.cyderel.spirefit.components

import org.joda.time.DateTime

data class FitnessRecord(
        var steps: Int? = null,
        var date: String? = null,
        var start_time: String? = null,
        var end_time: String? = null,
        var weekday: String? = null
) {
    
    @Transient
    private var _dateTime: DateTime? = null
    
    @Transient
    var dateTime: DateTime? = null
        get() {
            try {
                if (_dateTime == null) {
                    // start_time wins over date. A failed parse leaves the cache null, so the next
                    // read tries again.
                    if (start_time != null) _dateTime = DateTime.parse(start_time)
                    else _dateTime = DateTime.parse(date)
                }
            } catch (e: Exception) {
                // do nothing
            }
            
            return _dateTime
        }
}
