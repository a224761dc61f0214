/*
 * Error callback for start-competition permission updates; it ignores every error it gets.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

object StartSwitchErrorIgnorer: Action1<Throwable> {
    override fun call(it: Throwable) {

    }
}
