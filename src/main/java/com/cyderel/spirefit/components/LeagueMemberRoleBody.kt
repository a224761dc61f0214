/*
 * Request body with one nullable role string; role has no default, so it must be passed.
 */
package com.cyderel.spirefit.components

data class LeagueMemberRoleBody (
    var role: String?
)
