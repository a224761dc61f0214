/*
 * Drops the activity result from each combined pair and returns the invitation count unchanged.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func2

internal object MainActivityLatestInviteCount : Func2<SpireFitActivity.ActivityResult, Int, Int> {
    override fun call(activityResult: SpireFitActivity.ActivityResult, inviteCount: Int): Int {
        return inviteCount
    }

}
