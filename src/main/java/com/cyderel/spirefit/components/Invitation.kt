/*
 * Holds one invitation's fields, all nullable and defaulting to null, so it can be built empty;
 * sender and league nest other types.
 */
package com.cyderel.spirefit.components

data class Invitation(
    var token: String? = null,
    var email: String? = null,
    var state: String? = null,
    var max_redemptions: Int? = null,
    var redemptions_count: Int? = null,
    var redeemable: Boolean? = null,
    var share_url: String? = null,
    var expires_at: String? = null,
    var created_at: String? = null,
    var sender: User? = null,
    var league: League? = null
)
