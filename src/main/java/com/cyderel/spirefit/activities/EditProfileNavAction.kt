/*
 * Handles a navigation tap by closing the left drawer with animation after 200 ms, then at 470 ms
 * opening the profile editor with a fade.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import android.view.Gravity
import com.cyderel.spirefit.R
import rx.functions.Action1

class EditProfileNavAction(val activity: MainActivity, val ui: MainActivityUi) : Action1<Unit> {
    override fun call(it: Unit) {
        ui.drawerLayout.postDelayed({
            // Only the left drawer is closed here, unlike the closeDrawers call in the other
            // navigation actions.
            ui.drawerLayout.closeDrawer(Gravity.LEFT, true)
        }, 200L)

        ui.drawerLayout.postDelayed({
            val profileIntent = Intent(activity, EditProfileActivity::class.java)
            activity.startActivity(profileIntent)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }, 470L)
    }

}
