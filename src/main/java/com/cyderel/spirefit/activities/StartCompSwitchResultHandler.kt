/*
 * When a start-competition permission update returns a responseError, shows it over the
 * coordinator layout; any other response shows nothing.
 */
package com.cyderel.spirefit.activities

import android.view.ViewGroup
import com.cyderel.spirefit.components.LeagueResponse
import com.cyderel.spirefit.components.showRoveMessage
import rx.functions.Action1

class StartCompSwitchResultHandler(private val owner: StartCompSwitchAction) : Action1<LeagueResponse?> {
    override fun call(it: LeagueResponse?) {
        if(it?.responseError != null) {
            (owner.activity.mainUi.coordinatorLayout as ViewGroup).showRoveMessage(it.responseError ?: "Uh Oh! Something went wrong!", true)
        }
    }
}
