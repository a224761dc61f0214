/*
 * Response carrying one league member as a User, extending FitResponse.
 */
package com.cyderel.spirefit.components

data class LeagueMemberResponse(
    var member: User? = null
) : FitResponse()
