/*
 * Logs errors raised during tab selection as warnings.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1
import timber.log.Timber

internal object MainActivityTabSelectError : Action1<Throwable> {
    override fun call(it: Throwable) {
        Timber.w(it, "Error selecting tab")
    }

}
