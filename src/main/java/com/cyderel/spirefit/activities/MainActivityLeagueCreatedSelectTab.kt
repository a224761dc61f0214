/*
 * Delayed task that selects the tab matching the given league slug, which may be null.
 */
package com.cyderel.spirefit.activities

internal class MainActivityLeagueCreatedSelectTab(private val owner: MainActivityLeagueCreated, private val leagueSlug: String?) : Runnable {
    override fun run() {
        owner.activity.mainUi.tabLayout.selectTab(leagueSlug)
    }

}
