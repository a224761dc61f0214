/*
 * Fills the contentCreator hook of ScrollingSpireFitActivity with one tappable row per palette,
 * and sends each tap to pick, which ends the screen.
 */
package com.cyderel.spirefit.activities

import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout

import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.Theme
import com.cyderel.spirefit.components.themeColorView

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * Lists the colour palettes, each with its swatch. Picking one applies it, stores it as the
 * selected palette (so it is kept after a restart) and closes the screen with RESULT_OK.
 */
class ThemePickerActivity : ScrollingSpireFitActivity() {

    override val primaryHeaderText = "Themes"
    override val secondaryHeaderText = "Pick the colors you like best"

    /**
     * Rows appear in the order loadPalettes returns them, so an empty list leaves the scrolling
     * content blank.
     */
    override val contentCreator: _LinearLayout.() -> Unit = {
        Core.theme.loadPalettes().forEach { palette ->
            linearLayout {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                horizontalPadding = dip(7)
                backgroundResource = R.drawable.background_dark_ripple
                // Each listener captures its own row's palette, so a tap applies that row and not
                // the last one in the loop.
                setOnClickListener(ThemePickerOnClickListener { pick(palette) })

                themeColorView {
                    setPalette(palette)
                }.lparams(dip(74), dip(26))

                textView {
                    textSize = 17f
                    textColor = Core.theme.settingPrimaryLabel
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false
                    text = palette.name
                }.lparams(0, wrapContent) {
                    weight = 1f
                    leftMargin = dip(13)
                }

                // Compared once while the rows are built, so the SELECTED label only moves when
                // the content is built again.
                if (palette.uuid == Core.theme.currentPalette.uuid) {
                    textView {
                        textSize = 11f
                        textColor = Core.theme.settingSecondaryLabel
                        typeface = Typeface.DEFAULT_BOLD
                        text = "SELECTED"
                    }
                }
            }.lparams(matchParent, dip(58))
        }
    }

    private fun pick(palette: Theme.Palette) {
        Core.theme.applyPalette(palette)
        // If selectedPalette is null, the safe call skips the store, and the palette is applied
        // for this run only.
        Core.theme.selectedPalette?.value = palette.uuid
        // The result is set before onBackPressed, so the caller receives RESULT_OK when this
        // screen closes.
        setResult(RESULT_OK)
        onBackPressed()
    }
}
