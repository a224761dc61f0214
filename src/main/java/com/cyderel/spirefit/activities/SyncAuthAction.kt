/*
 * Calls sync on the shared auth cache, ignoring its Unit input.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import rx.functions.Action1

internal object SyncAuthAction : Action1<Unit> {
    override fun call(it: Unit?) {
        App.authCache.sync()
    }

}
