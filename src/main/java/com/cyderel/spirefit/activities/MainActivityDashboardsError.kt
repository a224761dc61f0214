/*
 * Logs errors from fetching and loading dashboards as warnings, swallowing them.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object MainActivityDashboardsError : Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.w(it, "Error while fetching and loading dashboards")
    }

}
