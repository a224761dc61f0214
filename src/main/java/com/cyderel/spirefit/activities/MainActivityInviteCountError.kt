/*
 * Logs failures of the invitation count request as warnings and swallows them.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object MainActivityInviteCountError : Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.w(it, "Error while trying to get invitation count")
    }

}
