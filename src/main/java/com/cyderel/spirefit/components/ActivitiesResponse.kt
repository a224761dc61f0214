/*
 * Holds a nullable list of Activity records as a FitResponse subtype.
 */
package com.cyderel.spirefit.components

data class ActivitiesResponse(
    var activities: List<Activity>? = null
) : FitResponse()
