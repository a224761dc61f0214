/*
 * Wraps a nullable list of invitations in a FitResponse, null by default.
 */
package com.cyderel.spirefit.components

data class InvitationsResponse(
    var invitations: List<Invitation>? = null
) : FitResponse()
