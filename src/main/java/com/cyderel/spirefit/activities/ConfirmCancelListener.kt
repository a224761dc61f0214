package com.cyderel.spirefit.activities

import android.content.DialogInterface

/**
 * When the dialog is cancelled, cancels the activity's current confirm sheet.
 */
internal class ConfirmCancelListener(private val confirm: ConfirmSubscribe) : DialogInterface.OnCancelListener {
    override fun onCancel(it: DialogInterface?) {
        this.confirm.activity.confirmBottomSheet?.cancel()
    }
}
