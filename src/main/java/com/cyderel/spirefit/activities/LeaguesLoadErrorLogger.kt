/*
 * Logs, at error level through Timber, any failure that occurs while the leagues screen loads.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

import timber.log.Timber

internal object LeaguesLoadErrorLogger : Action1<Throwable?> {
    override fun call(it: Throwable?) {
        Timber.e(it, "Error while waiting for leagues screen load")
    }
}
