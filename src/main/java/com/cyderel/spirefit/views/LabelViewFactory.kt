/*
 * Builds a bold, centered, themed label and adds it to the wrapped Anko linear layout each time it
 * is invoked with a string, so it can be passed wherever a (String) -> TextView function is
 * expected.
 */
package com.cyderel.spirefit.views

import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView

import com.cyderel.spirefit.components.Core

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

/**
 * Adds a bold, centered label of fixed size to the container
 */
internal class LabelViewFactory(private val container: _LinearLayout) : (String) -> TextView {

    override fun invoke(label: String): TextView {
        return with(container) {
            textView {
                textSize = 16f
                textColor = Core.theme.modalTitleLabel
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                gravity = Gravity.CENTER
                text = label
            }.lparams {
                // dip converts these dp values to pixels using the container's display density, so
                // the 88 by 48 label and its right margin scale with the screen.
                rightMargin = container.dip(10)
                width = container.dip(88)
                height = container.dip(48)
            }
        }
    }
}
