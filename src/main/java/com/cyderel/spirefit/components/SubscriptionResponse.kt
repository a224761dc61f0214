/*
 * FitResponse carrying an optional Subscription, null when none is set.
 */
package com.cyderel.spirefit.components

data class SubscriptionResponse(
    var subscription: Subscription? = null
    ) : FitResponse()
