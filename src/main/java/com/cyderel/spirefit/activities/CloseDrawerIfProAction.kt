/*
 * Closes the drawers 200 ms after the event, but only when the current user is pro.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App
import rx.functions.Action1

class CloseDrawerIfProAction(val ui: MainActivityUi) : Action1<Unit> {

    override fun call(it: Unit) {
        // A null user counts as not pro.
        if (App.user?.pro == true) {
            ui.drawerLayout.postDelayed({
                ui.drawerLayout.closeDrawers()
            }, 200L)
        }
    }

}
