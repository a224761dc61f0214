/*
 * Serializes summaryView.currentComp to JSON with Moshi and starts CompetitionActivity with the
 * JSON as an extra, using a slide transition. Nothing happens when there is no current competition
 * or when the listener's context is not an Activity.
 */
package com.cyderel.spirefit.views

import android.app.Activity
import android.content.Intent
import com.cyderel.spirefit.R
import com.cyderel.spirefit.activities.CompetitionActivity
import com.cyderel.spirefit.components.Competition
import com.squareup.moshi.Moshi
import timber.log.Timber

/**
 * Opens the comp view as a runnable
 */
internal class OpenCompetitionRunnable(val listener: OpenCompetitionClickListener): Runnable {
    override fun run() {
        if (listener.summaryView.currentComp != null) {
            val moshi = Moshi.Builder().build()
            val compAdapter = moshi.adapter(Competition::class.java)

            // If serialization throws, a warning is logged and the intent is still sent with a
            // null JSON extra.
            var compJsonString: String? = null
            try {
                compJsonString = compAdapter.toJson(listener.summaryView.currentComp)
            } catch (e: Exception) {
                Timber.w(e, "Error converting competition object to JSON")
            }

            val compIntent = Intent(listener.context, CompetitionActivity::class.java)
            compIntent.putExtra(CompetitionActivity.EXTRA_COMP_JSON, compJsonString)

            // startActivity and overridePendingTransition are called here only on an Activity.
            // With any other context nothing is launched.
            if (listener.context is Activity) {
                listener.context.startActivity(compIntent)
                listener.context.overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_partial_left)
            }
        }
    }
}
