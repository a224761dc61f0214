/*
 * Starts the privacy policy activity from the given context on each click, building the intent
 * with the stored text view's context rather than the clicked one.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

internal class SettingsPrivacyPolicyClickListener(private val view: TextView, private val context: Context, private val ui: SettingsActivityUi) : View.OnClickListener {
    override fun onClick(it: View) {
        context.startActivity(Intent(view.context, PrivacyPolicyActivity::class.java))
    }
}
