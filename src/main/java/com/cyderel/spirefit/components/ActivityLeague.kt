/*
 * Carries a league's numeric id and name, both nullable.
 */
package com.cyderel.spirefit.components

data class ActivityLeague(
    var id: Int? = null,
    var name: String? = null
)
