package com.cyderel.spirefit.activities

/**
 * Selects the tab matching the slug, which may be null.
 */
internal class MainActivityInitDataFlow15SelectTab(private val owner: MainActivityInitDataFlow15, private val leagueSlug: String?) : Runnable {
    override fun run() {
        owner.activity.mainUi.tabLayout.selectTab(leagueSlug)
    }

}
