/*
 * Discards any throwable it receives, with no logging.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

internal object MainActivityIgnoreError : Action1<Throwable> {
    override fun call(it: Throwable) {
    }

}
