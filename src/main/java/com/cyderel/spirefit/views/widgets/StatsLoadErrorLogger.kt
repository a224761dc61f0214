/*
 * Error callback that logs any Throwable through Timber with a fixed stats-display message.
 */
package com.cyderel.spirefit.views.widgets

import rx.functions.Action1
import timber.log.Timber

internal object StatsLoadErrorLogger : Action1<Throwable?> {
    override fun call(it: Throwable?) {
        Timber.e(it, "Error displaying stats data")
    }
}
