/*
 * Adds one horizontal, 50dp-high menu row to the wrapped Anko layout and returns it, with every
 * color taken from the UI's roveTheme. The class is a function from an icon resource and a label,
 * so callers invoke it once per menu entry and each call appends another child to the same layout.
 */
package com.cyderel.spirefit.activities

import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout

import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

// Builds one side menu row (tinted icon plus label) inside the given layout.
private class SideMenuItemCreator(private val layout: _LinearLayout, private val context: AnkoContext<MainActivity>, private val ui: MainActivityUi) : (Int, String) -> LinearLayout {

    override operator fun invoke(icon: Int, label: String): LinearLayout {
        return with(layout) {
            linearLayout {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL

                // The pressable background is built from theme colors, with sideMenuBackground
                // passed twice and sideMenuItemHighlight as the last color.
                backgroundDrawable = OpaqueButtonDrawable.generateStatefulDrawable(ui.roveTheme.sideMenuBackground, ui.roveTheme.sideMenuBackground, 0, 0, ui.roveTheme.sideMenuItemHighlight)

                // The icon is a drawable resource tinted with sideMenuItemIcon and sized to a
                // fixed 24dp square with weight 0, so icons line up across rows whatever the label
                // length.
                imageView {
                    setImageDrawable(DrawableGenerator.getTintedDrawable(context, icon, ui.roveTheme.sideMenuItemIcon))
                }.lparams(height = dip(24), width = dip(24)) { weight = 0f; leftMargin = dip(15); rightMargin = dip(30) }

                // With width 0 and weight 1, the label takes all the space left after the icon and
                // its 45dp of margins.
                textView {
                    textSize = 14f
                    textColor = ui.roveTheme.sideMenuItemLabel
                    // Without font padding, the text centers on its glyphs inside the row.
                    includeFontPadding = false
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    text = label
                }.lparams(width = 0, height = wrapContent) { weight = 1f }
            }.lparams(width = matchParent, height = dip(50)) {}
        }
    }

}
