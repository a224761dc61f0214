/*
 * Logs a failure to retrieve Auth data as a Timber warning and does nothing else.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object StartNewSessionErrorLogger : Action1<Throwable> {
    override fun call(e : Throwable?) {
        Timber.w(e, "Error while retrieving Auth data")
    }
}
