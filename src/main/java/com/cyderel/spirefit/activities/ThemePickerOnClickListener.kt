/*
 * Adapts a Kotlin function to View.OnClickListener, passing the clicked view and discarding the
 * result.
 */
package com.cyderel.spirefit.activities

import android.view.View

internal class ThemePickerOnClickListener(private val function: (View) -> Any) : View.OnClickListener {

    override fun onClick(view: View) {
        function.invoke(view)
    }

}
