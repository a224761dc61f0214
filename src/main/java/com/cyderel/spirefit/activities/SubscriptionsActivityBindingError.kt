/*
 * Logs, as a warning, errors raised while listening for the billing service binding event.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object SubscriptionsActivityBindingError : Action1<Throwable> {

    override fun call(it: Throwable) {
        Timber.w(it, "Error while listening for billing service binding event")
    }

}
