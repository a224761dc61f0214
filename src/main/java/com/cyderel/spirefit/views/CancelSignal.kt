package com.cyderel.spirefit.views

import android.content.DialogInterface

import rx.Subscriber

/**
 * Used to signal onNext when a dialog is canceled
 *
 * @property obs Subscriber<in Unit>
 */
internal class CancelSignal(private val obs: Subscriber<in Unit>) : DialogInterface.OnCancelListener {

    override fun onCancel(it: DialogInterface?) {
        // Skips emitting once the subscriber has unsubscribed, so a late cancel never reaches a
        // finished stream.
        if (!obs.isUnsubscribed) {
            obs.onNext(Unit)
        }
    }
}
