/*
 * When accept is clicked, emits the pending confirm action to the subscriber, then cancels the
 * activity's current confirm sheet.
 */
package com.cyderel.spirefit.activities

import android.view.View

import rx.Subscriber

internal class ConfirmAcceptListener(private val confirm: ConfirmSubscribe, private val obs: Subscriber<in ActionFlowContainer>) : View.OnClickListener {
    override fun onClick(it: View?) {
        // Emitting first means the action reaches the subscriber before cancelling the sheet leads
        // ConfirmCancelListener to complete the stream.
        this.obs.onNext(this.confirm.action)
        this.confirm.activity.confirmBottomSheet?.cancel()
    }
}
