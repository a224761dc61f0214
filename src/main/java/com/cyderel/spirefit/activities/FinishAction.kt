/*
 * Marks the activity's result as OK, then after 300 ms finishes it with a slide-out transition;
 * the incoming container is ignored.
 */
package com.cyderel.spirefit.activities

import android.app.Activity.RESULT_OK
import com.cyderel.spirefit.R
import rx.functions.Action1

internal class ActionResultAction(private val activity: LeagueSettingsActivity) : Action1<ActionFlowContainer> {
    override fun call(it: ActionFlowContainer?) {
        activity.setResult(RESULT_OK)
        activity.mainUi.coordinatorLayout.postDelayed({
            activity.finish()
            activity.overridePendingTransition(R.anim.slide_in_partial_left, R.anim.slide_out_right_faster)
        }, 300)
    }
}
