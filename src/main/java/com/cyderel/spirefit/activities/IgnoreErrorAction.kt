/*
 * Swallows any throwable from the stream without reacting to it.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

internal object ActionErrorAction : Action1<Throwable> {
    override fun call(it: Throwable?) {}
}
