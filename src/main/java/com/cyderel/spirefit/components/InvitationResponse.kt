/*
 * Wraps one optional Invitation in a FitResponse, null by default.
 */
package com.cyderel.spirefit.components

data class InvitationResponse(
    var invitation: Invitation? = null
) : FitResponse()
