/*
 * Pairs each RSVP choice with its lowercase string form in value.
 */
package com.cyderel.spirefit.components

enum class InvitationRsvp(val value: String) {
    ACCEPT("accept"),
    DECLINE("decline")
}
