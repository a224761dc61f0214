/*
 * Starts the developer options activity on a long click and returns true, which marks the long
 * click as consumed so no normal click follows it.
 */
package com.cyderel.spirefit.activities

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

internal class SettingsDevOptionsLongClickListener(private val view: TextView, private val context: Context, private val ui: SettingsActivityUi) : View.OnLongClickListener {
    override fun onLongClick(it: View): Boolean {
        context.startActivity(Intent(view.context, DevOptionsActivity::class.java))
        return true
    }
}
