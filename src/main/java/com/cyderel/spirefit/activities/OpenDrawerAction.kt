/*
 * Opens the left navigation drawer immediately, with no delay, each time the event fires.
 */
package com.cyderel.spirefit.activities

import android.view.Gravity
import rx.functions.Action1

class OpenDrawerAction(val ui: MainActivityUi) : Action1<Unit> {

    override fun call(it: Unit?) {
        ui.drawerLayout.openDrawer(Gravity.LEFT)
    }

}
