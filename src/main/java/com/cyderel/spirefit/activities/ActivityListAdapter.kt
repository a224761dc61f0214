/*
 * Feeds a list of Activity items into reusable ActivityView rows for a RecyclerView. Callers fill
 * the public activities list, and hasNewActivities and lastSeenPos decide where the "RECENT" and
 * "OLDER" section headers appear. Every row gets the same click listener.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.cyderel.spirefit.components.Activity
import com.cyderel.spirefit.views.ActivityView
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.topPadding

class ActivityListAdapter(val context: Context, private val clickListener: View.OnClickListener): RecyclerView.Adapter<ActivityView.ActivityViewHolder>() {
    val activities = mutableListOf<Activity>()
    var hasNewActivities = false
    /**
     * Index of the first already-seen row; -1 means none, so only "RECENT" can appear.
     */
    var lastSeenPos = -1

    override fun onBindViewHolder(holder: ActivityView.ActivityViewHolder, position: Int) {
        val activityView = holder?.activityView
        var showHeader: String? = null
        // With lastSeenPos = 3, row 0 gets "RECENT" and row 3 gets "OLDER"; with lastSeenPos = 0,
        // row 0 gets "OLDER".
        if (hasNewActivities) {
            if (position == 0 && lastSeenPos != 0) {
                showHeader = "RECENT"
            } else if (lastSeenPos == position) {
                showHeader = "OLDER"
            }
        }

        // getOrNull hands render a null instead of throwing if position falls outside the list.
        activityView?.render(activities.getOrNull(position), showHeader, clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityView.ActivityViewHolder {
        val activityView = ActivityView(context)
        activityView.topPadding = context.dip(10)
        activityView.bottomPadding = context.dip(10)

        return ActivityView.ActivityViewHolder(activityView)
    }

    override fun getItemCount() = activities.size
}
