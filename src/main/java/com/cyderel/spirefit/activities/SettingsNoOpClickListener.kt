/*
 * Single shared click listener whose click does nothing.
 */
package com.cyderel.spirefit.activities

import android.view.View

internal object SettingsNoOpClickListener : View.OnClickListener {
    override fun onClick(it: View) {}
}
