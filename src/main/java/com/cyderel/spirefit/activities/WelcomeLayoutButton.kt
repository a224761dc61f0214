/*
 * Builds one welcome-screen button row inside an Anko _LinearLayout and returns the created view.
 * The row is a fixed 220×48 dp horizontal layout on a dark opaque background. It holds a tinted 48
 * dp icon followed by a text label. The class is a function type, so a caller holding an instance
 * invokes it as button(icon, text, margin).
 */
package com.cyderel.spirefit.activities

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.cyderel.spirefit.components.MEDIUM_TYPEFACE
import com.cyderel.spirefit.components.utilities.DrawableGenerator
import com.cyderel.spirefit.components.utilities.OpaqueButtonDrawable
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

internal class WelcomeLayoutButton(val receiver: _LinearLayout, val ui : WelcomeActivityUi) : (Int, String, Int) -> View {
    /**
     * icon is a drawable resource tinted with the theme's commonButtonLabel colour.
     * buttonTopMargin is in dp, for example 12 becomes dip(12), which is 36 px at density 3.0.
     */
    override fun invoke(icon: Int, buttonText: String, buttonTopMargin: Int): View = with(receiver) {
        linearLayout {
            orientation = LinearLayout.HORIZONTAL

            backgroundDrawable = OpaqueButtonDrawable.generateDarkCommonButton()

            imageView {
                // CENTER draws the icon unscaled in the middle of its 48 dp square.
                scaleType = ImageView.ScaleType.CENTER
                setImageDrawable(DrawableGenerator.getTintedDrawable(context, icon, ui.roveTheme.commonButtonLabel))
            }.lparams {
                width = dip(48);
                height = dip(48)
            }

            textView(buttonText) {
                textColor = ui.roveTheme.commonButtonLabel
                textSize = 14f
                typeface = MEDIUM_TYPEFACE
                // Without font padding, together with CENTER_VERTICAL and matchParent height, the
                // label sits centred in the 48 dp row.
                includeFontPadding = false
                gravity = Gravity.CENTER_VERTICAL
            }.lparams {
                width = wrapContent
                height = matchParent
            }
        }.lparams {
            // The row's size is fixed, and the label only wraps its width, so it takes whatever
            // space the icon leaves.
            width = dip(220)
            height = dip(48)
            topMargin = dip(buttonTopMargin)
        }
    }
}
