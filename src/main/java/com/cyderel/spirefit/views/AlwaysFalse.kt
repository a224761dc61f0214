package com.cyderel.spirefit.views

import kotlin.Unit

import rx.functions.Func1

/**
 * Maps every event to false
 */
internal object AlwaysFalse : Func1<Unit, Boolean> {

    /**
     * Ignores the event and always yields false, the counterpart of AlwaysTrue.
     */
    override fun call(e: Unit) = false
}
