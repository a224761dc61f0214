/*
 * Handles the archive request's result. A responseError restores the button and shows its message
 * over the coordinator layout; any other result hides the button.
 */
package com.cyderel.spirefit.activities

import android.view.View
import android.view.ViewGroup
import com.cyderel.spirefit.components.CompetitionResponse
import com.cyderel.spirefit.components.showRoveMessage
import rx.functions.Action1

class EndCompResultHandler(private val setup: CompetitionResponseAction) : Action1<CompetitionResponse?> {
    override fun call(it: CompetitionResponse?) {
        // A null response counts as success here, because it?.responseError is then null and the
        // button gets hidden.
        if(it?.responseError != null) {
            val activity = setup.activity
            activity.mainUi.endCompButton.alpha = 1F
            activity.mainUi.endCompButton.isEnabled = true

            (activity.mainUi.coordinatorLayout as ViewGroup).showRoveMessage(it.responseError ?: "Uh Oh! Something went wrong!", true)
        } else {
            setup.activity.mainUi.endCompButton.visibility = View.GONE
        }
    }
}
