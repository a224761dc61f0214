/*
 * Response holding an optional list of Milestone entries, extending FitResponse.
 */
package com.cyderel.spirefit.components

data class MilestonesResponse (
    var milestones: List<Milestone>? = null,
): FitResponse()
