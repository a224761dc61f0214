/*
 * Logs, as a warning, any error raised while updating the user after a subscription update.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object SubscriptionsActivityUserUpdateError : Action1<Throwable> {

    override fun call(it: Throwable) {
        Timber.w(it, "Unable to update user after subscription update")
    }

}
