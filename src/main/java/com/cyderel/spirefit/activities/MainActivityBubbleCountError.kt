/*
 * Logs errors from the live bubble-count updates as warnings, without rethrowing them.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object MainActivityBubbleCountError : Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.w(it, "Error while live-updating bubble count")
    }

}
