/*
 * Holds a nullable list of FitnessRecord entries.
 */
package com.cyderel.spirefit.components

data class FitnessRecordsBody (
        var fitness_records: List<FitnessRecord>? = null
)
