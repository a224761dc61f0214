/*
 * Error callback for invite permission updates; it ignores every error it receives.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

object InvitesSwitchErrorIgnorer: Action1<Throwable> {
    override fun call(it: Throwable) {

    }
}
