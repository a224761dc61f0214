/*
 * Logs errors from the activity-event and timed-interval stream as warnings, without rethrowing.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object MainActivityEventIntervalError : Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.w(it, "Error while listening to event/interval observable")
    }

}
