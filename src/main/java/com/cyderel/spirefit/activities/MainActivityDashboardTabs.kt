/*
 * Builds the main screen's tabs from a dashboards response, falling back to a single personal tab
 * when the list is empty. While fewer than two tabs exist, it shows a create action that opens the
 * league creation view.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.DashboardsResponse
import com.cyderel.spirefit.views.SlidingTabLayout
import java.lang.ref.WeakReference
import rx.functions.Action1

internal class MainActivityDashboardTabs(val activity: MainActivity) : Action1<DashboardsResponse?> {
    override fun call(it: DashboardsResponse?) {
        val tabs: MutableList<SlidingTabLayout.Tab> = it?.dashboards?.map { dash -> SlidingTabLayout.Tab(dash.label, dash.slug) }?.toMutableList()
                ?: mutableListOf()
        // A null dashboards list inside a non-null response adds no fallback tab, leaving zero
        // tabs and the create action shown.
        if (it == null || it.dashboards?.size == 0)
            tabs.add(SlidingTabLayout.Tab("For Me", "me"))
        if (tabs.size < 2) {
            this.activity.mainUi.tabLayout.actionButtonText = "Create"
            this.activity.mainUi.tabLayout.actionButtonClickListener = MainActivityDashboardTabsCreateClick(this)
        } else {
            this.activity.mainUi.tabLayout.actionButtonText = null
            this.activity.mainUi.tabLayout.actionButtonClickListener = null
        }
        this.activity.mainUi.tabLayout.tabs = tabs
        // The tab background is held weakly so animations skip it; nothing is added when the
        // shared exclusion collection is null.
        this.activity.widgetSharedState.viewsExcludedFromAnimation?.add(WeakReference(this.activity.mainUi.tabLayout.backgroundView))
    }

}
