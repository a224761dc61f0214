/*
 * Opens the league creation view when the tab strip's create action is tapped.
 */
package com.cyderel.spirefit.activities

import android.view.View

internal class MainActivityDashboardTabsCreateClick(private val owner: MainActivityDashboardTabs) : View.OnClickListener {
    override fun onClick(it: View) {
        this.owner.activity.createLeagueView.show()
    }

}
