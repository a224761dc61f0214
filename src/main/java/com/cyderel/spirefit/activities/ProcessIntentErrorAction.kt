/*
 * Discards any Throwable it receives, null included; it has no side effects.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

internal object ProcessIntentErrorAction : Action1<Throwable> {
    override fun call(it: Throwable?) {
        //no-op
    }

}
