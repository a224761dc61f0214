/*
 * Response holding an optional list of User members, extending FitResponse.
 */
package com.cyderel.spirefit.components

data class LeagueMembersResponse (
    var members: List<User>? = null,
): FitResponse()
