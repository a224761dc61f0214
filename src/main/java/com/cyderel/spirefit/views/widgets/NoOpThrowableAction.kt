/*
 * Error callback that accepts any Throwable, including null, and ignores it.
 */
package com.cyderel.spirefit.views.widgets

import rx.functions.Action1

internal object NoOpThrowableAction : Action1<Throwable?> {
    override fun call(it: Throwable?) {
        return;
    }
}
