package com.cyderel.spirefit.components

/**
 * SpireFit History Model
 * @property start_time History report start time, inclusive of report.
 * @property end_time History report end time, inclusive of report.
 * @property aggregates List of historic Aggregate models.
 */

data class History(
    var start_time: String? = null,
    var end_time: String? = null,
    var previous_uri: String? = null,
    var next_uri: String? = null,
    var aggregates: MutableList<Aggregate>? = null
) {
    /**
     * mergeRecords
     * Utility function that merges new Aggregate list with existing class aggregate list.
     * Updates History.aggregates property.
     *
     * @param records Historic records to be merged into the current history record instance.
     */
    fun mergeRecords(records: MutableList<Aggregate>?) {
        // A null records list leaves aggregates untouched, even when aggregates is null.
        if (null != records) {
            if (null == aggregates) {
                aggregates = mutableListOf()
            }

            records.forEach { newRecord: Aggregate ->
                val existingHistoryRecord =
                    aggregates?.findLast { historyRecord: Aggregate ->
                        historyRecord.let { record ->
                            val (label) = record
                            // Records with a null label never match, so each one is appended as a
                            // new entry.
                            label != null && label == newRecord.label
                        } ?: false
                    }

                // An existing match keeps its own start_time; only value and step_goal are
                // overwritten.
                existingHistoryRecord?.let { currentRecord ->
                    currentRecord.value = newRecord.value
                    currentRecord.step_goal = newRecord.step_goal
                } ?: run {
                    aggregates?.add(newRecord)
                }

            }

            // Sorting runs after every merge, so older records from earlier pages move behind
            // newer ones.
            if (aggregates != null && (aggregates?.count() ?: 0) > 1) {
                // start_time is compared as a string, so this ordering holds only if the strings
                // sort chronologically.
                aggregates?.sortByDescending { record -> record.start_time }
            }
        }
    }
}
