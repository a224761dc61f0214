/*
 * Carries a nullable email that must be passed explicitly, having no default.
 */
package com.cyderel.spirefit.components

data class InvitationRequestBody(
    var email: String?
)
