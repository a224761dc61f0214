/*
 * Holds two nullable Boolean flags, invite and start_competition, both defaulting to null.
 */
package com.cyderel.spirefit.components

data class Permissions (
    var invite: Boolean? = null,
    var start_competition: Boolean? = null
)
