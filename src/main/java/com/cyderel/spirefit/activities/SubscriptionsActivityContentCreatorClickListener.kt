/*
 * Opens TosActivity from the context of the TextView it was built with, whichever view is clicked.
 */
package com.cyderel.spirefit.activities

import android.content.Intent
import android.view.View
import android.widget.TextView

internal class SubscriptionsActivityContentCreatorClickListener(
    private val view: TextView
) : View.OnClickListener {

    override fun onClick(it: View) {
        view.context.startActivity(Intent(view.context, TosActivity::class.java))
    }

}
