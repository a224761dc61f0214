/*
 * Emits a clicked view's tag to the subscriber when it is an ActionFlowContainer; other clicks
 * emit nothing.
 */
package com.cyderel.spirefit.activities

import android.view.View
import rx.Subscriber

internal class ActionClickListener(private val obs: Subscriber<in ActionFlowContainer>) : View.OnClickListener {
    override fun onClick(v: View?) {
        val tag = v?.tag
        if(tag is ActionFlowContainer) {
            obs.onNext(tag)
        }
    }
}
