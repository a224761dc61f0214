/*
 * Logs a warning with the failure and the registration token that could not be subscribed.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import rx.functions.Action1
import timber.log.Timber

object LogSubscribeErrorAction : Action1<Throwable> {
    override fun call(it: Throwable?) {
        Timber.w(it, "Unable to subscribe registration token: ${App.regToken.value}")
    }
}
