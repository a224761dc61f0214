/*
 * An Action1 that discards any Throwable it receives, with no effect.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

object CompetitionErrorAction: Action1<Throwable> {
    override fun call(it: Throwable) {

    }
}
