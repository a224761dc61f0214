package com.cyderel.spirefit.views

import android.content.Context
import android.view.View

/**
 * A listener to respond to taps on comp cards
 */
internal class OpenCompetitionClickListener(val summaryView: CompetitionSummaryView,
                                            val context: Context): View.OnClickListener {
    /**
     * Responds to taps on comp cards, launches the appropriate competition activity
     */
    override fun onClick(it: View) {
        // Launch is delayed 200 ms, likely so the pressed overlay can show before the new screen
        // appears.
        summaryView.postDelayed(OpenCompetitionRunnable(this), (200).toLong())
    }
}
