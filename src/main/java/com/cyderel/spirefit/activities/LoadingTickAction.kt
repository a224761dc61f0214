/*
 * Ignores each tick of the loading stream; only its completion matters.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

internal object LoadingTickAction : Action1<Long> {
    override fun call(it: Long?) {
        //no-op
    }

}
