/*
 * Builds a two-colour gradient drawable centred in the middle, with start and end colours read
 * from Core.theme.
 */
package com.cyderel.spirefit.utilities

import android.content.Context
import android.graphics.drawable.GradientDrawable

import com.cyderel.spirefit.components.Core

class SpireGradientDrawable(ctx: Context) : GradientDrawable() {
    init {
        Core()

        this.setGradientCenter(0.5f, 0.5f)
        this.colors = intArrayOf(Core.theme.backgroundGradientStart, Core.theme.backgroundGradientEnd)
    }
}
