/*
 * Names five invitation states, each paired with its lowercase string value.
 */
package com.cyderel.spirefit.components

enum class InvitationState(val value: String) {
    PENDING("pending"),
    ACCEPTED("accepted"),
    REJECTED("rejected"),
    OPEN("open"),
    REVOKED("revoked")
}
