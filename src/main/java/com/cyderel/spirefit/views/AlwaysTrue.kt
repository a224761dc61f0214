package com.cyderel.spirefit.views

import kotlin.Unit

import rx.functions.Func1

/**
 * Maps every event to true
 */
internal object AlwaysTrue : Func1<Unit, Boolean> {

    /**
     * Ignores the event and always yields true, usable wherever a Unit-to-Boolean mapping is
     * expected.
     */
    override fun call(e: Unit) = true
}
