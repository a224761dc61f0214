/*
 * Restores the end-competition button to full opacity and re-enables it after the end request
 * fails.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

class EndCompErrorHandler(private val setup: CompetitionResponseAction) : Action1<Throwable> {
    override fun call(it: Throwable) {
        val activity = setup.activity
        activity.mainUi.endCompButton.alpha = 1F
        activity.mainUi.endCompButton.isEnabled = true
    }
}
