/*
 * Logs step sync failures as warnings without rethrowing them.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object MainActivityStepSyncError : Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.w(it, "Unable to sync steps due to an error")
    }

}
