package com.cyderel.spirefit.activities

import android.content.DialogInterface

import rx.Subscriber

/**
 * When the dialog is cancelled, cancels the activity's current confirm sheet and completes the
 * confirm stream, so no subscription waits on a sheet that is gone.
 */
internal class ConfirmCancelListener(private val confirm: ConfirmSubscribe, private val obs: Subscriber<in ActionFlowContainer>) : DialogInterface.OnCancelListener {
    override fun onCancel(it: DialogInterface?) {
        this.confirm.activity.confirmBottomSheet?.cancel()
        this.obs.onCompleted()
    }
}
