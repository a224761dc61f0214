package com.cyderel.spirefit.activities

import android.view.View

/**
 * Opens the create-league view.
 */
internal class MainActivityInitDataFlow26CreateClick(private val owner: MainActivityInitDataFlow26) : View.OnClickListener {
    override fun onClick(it: View) {
        this.owner.activity.createLeagueView.show()
    }

}
