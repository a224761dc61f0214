/*
 * Shows the leave or delete confirmation sheet and emits the action once the user accepts. It
 * fills the activity's shared confirm icon, description and accept label for the action type. It
 * then wires the accept click to push the action to the subscriber and close the sheet. After a
 * 100 ms delay it builds a fresh BottomSheetDialog around the confirm layout and shows it.
 * onCompleted is not called here, so the subscription stays open after an accept.
 */
package com.cyderel.spirefit.activities

import android.support.design.widget.BottomSheetDialog
import android.view.ViewGroup
import android.view.WindowManager
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import rx.Observable
import rx.Subscriber

internal class ConfirmAction(private val activity: LeagueSettingsActivity, private val action: ActionFlowContainer) : Observable.OnSubscribe<ActionFlowContainer> {
    override fun call(obs: Subscriber<in ActionFlowContainer>) {
        when(action.actionType) {
            ActionType.LEAGUE_LEAVE -> {
                activity.confirmIcon?.setImageDrawable(DrawableGenerator.getTintedDrawable(activity, R.drawable.league_leave_icon, Core.theme.modalIcon))
                activity.confirmDescLabel?.text = "Your data will be removed from this league. This action cannot be undone."
                activity.confirmAcceptLabel?.text = "LEAVE LEAGUE"
            }
            ActionType.LEAGUE_DELETE -> {
                activity.confirmIcon?.setImageDrawable(DrawableGenerator.getTintedDrawable(activity, R.drawable.delete_icon, Core.theme.modalIcon))
                activity.confirmDescLabel?.text = "Remember that all league data will be \u2028removed. This action cannot be undone."
                activity.confirmAcceptLabel?.text = "DELETE LEAGUE"
            }
            else -> {}
        }

        activity.confirmBottomSheet
                ?.setOnCancelListener { activity.confirmBottomSheet?.cancel()
        }

        // Accept emits the action, then cancels whichever sheet the activity holds at click time.
        // If the label is null, this subscription can emit nothing.
        activity.confirmAcceptLabel
                ?.setOnClickListener {
            obs.onNext(action)
            activity.confirmBottomSheet
                    ?.cancel()
        }

        activity.mainUi
                .coordinatorLayout
                .postDelayed({
            (activity.confirmBottomLayout
                    ?.parent as? ViewGroup)
                    ?.removeAllViews()

            activity.confirmBottomSheet = BottomSheetDialog(activity, R.style.BottomSheetDialog)
            activity.confirmBottomSheet
                    ?.window
                    ?.setWindowAnimations(R.style.BottomSheetAnimations)
            activity.confirmBottomSheet
                    ?.window
                    ?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.confirmBottomSheet
                    ?.setContentView(activity.confirmBottomLayout)
            activity.confirmBottomSheet
                    ?.setCancelable(true)
            activity.confirmBottomSheet
                    ?.show()
        }, 100)
    }
}
