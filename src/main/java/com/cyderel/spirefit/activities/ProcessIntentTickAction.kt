/*
 * Discards each Long tick it receives, null included, doing nothing.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

internal object ProcessIntentTickAction : Action1<Long> {
    override fun call(it: Long?) {
        //no-op
    }

}
