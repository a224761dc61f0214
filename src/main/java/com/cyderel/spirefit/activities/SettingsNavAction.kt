/*
 * Handles a navigation tap by closing the drawers after 200 ms, then at 470 ms opening settings
 * with a fade.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import com.cyderel.spirefit.R
import rx.functions.Action1

class SettingsNavAction(val activity: MainActivity, val ui: MainActivityUi) : Action1<Unit> {
    override fun call(it: Unit) {
        ui.drawerLayout.postDelayed({
            ui.drawerLayout.closeDrawers()
        }, 200L)

        // The 470 ms delay lets the drawer close before the new screen covers it.
        ui.drawerLayout.postDelayed({
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }, 470L)
    }

}
