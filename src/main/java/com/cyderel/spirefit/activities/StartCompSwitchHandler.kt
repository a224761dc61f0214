/*
 * Recolors the start-competition switch for its new state. From the second call on, it also sends
 * the league the matching minimum role for starting competitions.
 */
package com.cyderel.spirefit.activities

import android.graphics.PorterDuff
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.CreateLeagueBody
import com.cyderel.spirefit.components.LeagueResponse
import com.cyderel.spirefit.components.utilities.FitHttpExceptionOperator
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class StartCompSwitchAction (val activity: LeagueSettingsActivity): Action1<Boolean> {
    override fun call(switched: Boolean) {
        if(switched) {
            // The thumb color follows the switch state, while the track gets the same filter in
            // both branches.
            activity.mainUi.startCompSwitch.thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOn, PorterDuff.Mode.MULTIPLY);
            activity.mainUi.startCompSwitch.trackDrawable.setColorFilter(Core.theme.settingSliderTrack, PorterDuff.Mode.MULTIPLY);
        } else {
            activity.mainUi.startCompSwitch.thumbDrawable.setColorFilter(Core.theme.settingSliderThumbIconOff, PorterDuff.Mode.MULTIPLY);
            activity.mainUi.startCompSwitch.trackDrawable.setColorFilter(Core.theme.settingSliderTrack, PorterDuff.Mode.MULTIPLY);
        }
        // A null tag marks the first call, which only recolors. The tag set below makes each later
        // call send an update.
        if(activity.mainUi.startCompSwitch.tag != null) {
            // For example, switching on sends "member" and switching off sends "owner".
            val role = if(switched) "member" else "owner"
            // Thrown errors go to StartSwitchErrorIgnorer and are dropped. A responseError in the
            // result is shown by StartCompSwitchResultHandler.
            Core.api.service
                .updateLeague(activity.league?.id ?: -1, CreateLeagueBody(
                    min_role_to_start_competition = role
                ))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .lift(FitHttpExceptionOperator(LeagueResponse::class.java, "Uh Oh! Unable to change permissions"))
                .subscribe(StartCompSwitchResultHandler(this), StartSwitchErrorIgnorer)
        }
        // The tag is set after the check, so it takes effect only from the next call.
        activity.mainUi.startCompSwitch.tag = "initialized"
    }
}
