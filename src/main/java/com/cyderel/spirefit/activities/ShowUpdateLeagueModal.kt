/*
 * Shows the activity's update-league modal 200 ms after the trigger, and shows nothing if it is
 * null.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

internal class EditNameClickAction(private val activity: LeagueSettingsActivity) : Action1<Unit> {
    override fun call(it: Unit?) {
        activity.mainUi.leagueNameLabel.postDelayed({ activity.updateLeagueModal?.show() }, 200)
    }
}
