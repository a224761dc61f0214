/*
 * Ignores loading-stream errors, so LoadingDoneAction doesn't run after a failure.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

internal object LoadingErrorAction : Action1<Throwable> {
    override fun call(it: Throwable?) {
        //no-op
    }

}
