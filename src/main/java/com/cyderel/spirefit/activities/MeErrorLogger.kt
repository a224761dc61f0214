/*
 * Logs, at warning level through Timber, a failure to fetch the current user.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

import timber.log.Timber

internal object MeErrorLogger : Action1<Throwable?> {
    override fun call(it: Throwable?) {
        Timber.w(it, "Error while getting 'Me' on Leagues activity")
    }
}
