/*
 * Nullable subscription details, each defaulting to null so any may be absent.
 */
package com.cyderel.spirefit.components

data class Subscription(
    var billing: Billing? = null,
    var platform: String? = null,
    var state: String? = null,
    var product: String? = null,
    var token: String? = null
)
