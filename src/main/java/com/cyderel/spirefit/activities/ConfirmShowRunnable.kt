/*
 * Builds and shows a new bottom-sheet dialog around the activity's shared confirm layout, after
 * ConfirmSubscribe has filled in its labels. It first clears the layout's previous parent, because
 * Android does not allow a view that still has a parent to be set as a dialog's content.
 */
package com.cyderel.spirefit.activities

import android.view.ViewGroup
import android.view.WindowManager

import com.cyderel.spirefit.R
import com.cyderel.spirefit.RoveBottomSheetDialog

import rx.Subscriber

internal class ConfirmShowRunnable(private val confirm: ConfirmSubscribe, private val obs: Subscriber<in ActionFlowContainer>) : Runnable {
    override fun run() {
        (this.confirm.activity.confirmBottomLayout?.parent as ViewGroup?)?.removeAllViews()

        // Replaces the activity's sheet reference; the accept and cancel listeners both act on
        // whichever sheet this field holds when they run.
        this.confirm.activity.confirmBottomSheet = RoveBottomSheetDialog(this.confirm.activity, R.style.BottomSheetDialog)
        this.confirm.activity.confirmBottomSheet?.window?.setWindowAnimations(R.style.BottomSheetAnimations)
        this.confirm.activity.confirmBottomSheet?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        this.confirm.activity.confirmBottomSheet?.setContentView(this.confirm.activity.confirmBottomLayout)
        this.confirm.activity.confirmBottomSheet?.setCancelable(true)
        // A back press cancels the sheet, and the cancel listener then completes the confirm
        // stream.
        this.confirm.activity.confirmBottomSheet?.setOnCancelListener(ConfirmCancelListener(this.confirm, obs))
        this.confirm.activity.confirmBottomSheet?.show()
    }
}
