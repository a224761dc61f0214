/*
 * Closes the league creation view, then after 1000 ms selects the created league's tab by its
 * slug, which is null when no league arrived.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.League
import rx.functions.Action1

internal class MainActivityLeagueCreated(val activity: MainActivity) : Action1<League?> {
    override fun call(it: League?) {
        activity.createLeagueView.cancel()
        activity.mainUi.coordinatorLayout.postDelayed(MainActivityLeagueCreatedSelectTab(this, it?.slug), 1000)
    }

}
