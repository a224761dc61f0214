/*
 * Wraps a single Competition, which may be absent, in a container object.
 */
package com.cyderel.spirefit.components

data class CompetitionBody (
    val competition : Competition?
)
