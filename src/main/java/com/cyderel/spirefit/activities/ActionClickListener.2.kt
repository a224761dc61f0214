/*
 * Forwards a clicked view's tag to the subscriber when that tag is an ActionFlowContainer; any
 * other tag is dropped, and a null view throws.
 */
package com.cyderel.spirefit.activities

import android.view.View

import rx.Subscriber

internal class ActionClickListener(private val obs: Subscriber<in ActionFlowContainer>) : View.OnClickListener {
    override fun onClick(v: View?) {
        val container = v!!.tag

        if (container is ActionFlowContainer) {
            this.obs.onNext(container)
        }
    }
}
