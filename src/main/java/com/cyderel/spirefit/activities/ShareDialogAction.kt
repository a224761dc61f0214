/*
 * Shows a full-screen share dialog 200 ms after the event. It is filled from the selected hex when
 * there is one, otherwise from the current user. Any exception while building or showing the
 * dialog is logged, and the user sees a message instead of a crash.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.views.ShareBitmapDialog
import org.joda.time.DateTime
import rx.functions.Action1
import timber.log.Timber

class ShareDialogAction(val activity: MainActivity,
                        val ui: MainActivityUi) : Action1<Unit> {

    override fun call(it: Unit) {
        ui.shareLayout.postDelayed({
            try {
                val selectedHex = activity.mainUi.hexViewCollection.getSelectedHex()
                // Each argument has a fallback. The date falls back to now in the user's timezone,
                // the goal to the user's step goal and then App.DEFAULT_STEP_GOAL, and the streak
                // to 0 when there is no user.
                val dialog = ShareBitmapDialog(
                        activity,
                        selectedHex?.tag_2
                                ?: DateTime.now().withZone(App.user?.parsedTimezone),
                        selectedHex?.goal ?: App.user?.step_goal ?: App.DEFAULT_STEP_GOAL,
                        App.user?.current_streak?.total_days ?: 0
                )
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                dialog.show()
                // Window changes come after show(). Clearing the background and sizing the window
                // to the full display lets the dialog cover the screen over a 0.87 dim.
                dialog.window.setBackgroundDrawable(null)
                dialog.window.setDimAmount(0.87f)
                dialog.window.setLayout(
                        App.current.resources.displayMetrics.widthPixels,
                        App.current.resources.displayMetrics.heightPixels)
            } catch (ex: Exception) {
                Timber.w(ex, "Error while trying to show share dialog")
                // The message is shown on the coordinator layout.
                activity.mainUi.coordinatorLayout.showRoveMessage("Unable to show Sharing options!", true)
            }
        }, 200L)
    }

}
