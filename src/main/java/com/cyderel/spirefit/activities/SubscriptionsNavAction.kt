/*
 * Handles a navigation tap by closing the left drawer with animation after 200 ms, then at 470 ms
 * opening subscriptions with a fade.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import android.view.Gravity
import com.cyderel.spirefit.R
import rx.functions.Action1

class SubscriptionsNavAction(val activity: MainActivity, val ui: MainActivityUi) : Action1<Unit> {
    override fun call(it: Unit) {
        ui.drawerLayout.postDelayed({
            ui.drawerLayout.closeDrawer(Gravity.LEFT, true)
        }, 200L)

        // Both delays start from the same call, so the screen opens 270 ms after the drawer begins
        // closing.
        ui.drawerLayout.postDelayed({
            val subscriptionsIntent = Intent(activity, SubscriptionsActivity::class.java)
            activity.startActivity(subscriptionsIntent)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }, 470L)
    }
}
