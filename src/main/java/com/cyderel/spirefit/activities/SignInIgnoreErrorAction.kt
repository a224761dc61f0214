/*
 * Swallows errors from the login animation's completion, so no navigation follows.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

internal object SignInIgnoreErrorAction : Action1<Throwable> {
    override fun call(it: Throwable?) {
        //no-op
    }

}
