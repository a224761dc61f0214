/*
 * Handles a navigation tap by closing the drawers after 200 ms and then, at 470 ms, opening the
 * activity list screen with a fade.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import com.cyderel.spirefit.R
import rx.functions.Action1

class ActivityListNavAction(val activity: MainActivity, val ui: MainActivityUi) : Action1<Unit> {
    override fun call(it: Unit) {
        ui.drawerLayout.postDelayed({
            ui.drawerLayout.closeDrawers()
        }, 200L)

        // Both delays start from the same call, so the screen opens 270 ms after the drawers begin
        // closing.
        ui.drawerLayout.postDelayed({
            val activitiesIntent = Intent(activity, ActivityListActivity::class.java)
            activity.startActivity(activitiesIntent)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }, 470L)
    }

}
