/*
 * Logs dashboard fetch-and-load errors as warnings; its message matches the other dashboards
 * handler.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object MainActivityDashboardsLoadError : Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.w(it, "Error while fetching and loading dashboards")
    }

}
