package com.cyderel.spirefit.activities

import rx.functions.Action1

/**
 * Accepts a Unit event and does nothing, for subscriptions that need a handler.
 */
object NoOpAction : Action1<Unit> {

    override fun call(t: Unit?) {
    }
}
