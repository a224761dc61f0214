/*
 * Discards every Long it receives; its call has no effect.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

internal object StartSessionTickAction : Action1<Long> {
    override fun call(it: Long?) {
        //no-op
    }

}
