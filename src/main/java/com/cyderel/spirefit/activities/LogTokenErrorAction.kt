/*
 * Logs a warning with the error when fetching the registration token at startup fails.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

object LogTokenErrorAction : Action1<Throwable> {

    override fun call(it: Throwable?) {
        Timber.w(it, "Error while trying to get registration token upon startup")
    }
}
