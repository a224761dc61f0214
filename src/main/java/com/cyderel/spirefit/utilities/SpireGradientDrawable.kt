package com.cyderel.spirefit.utilities

import android.content.Context
import android.graphics.drawable.GradientDrawable

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.getDisplaySize

/**
 * Centres the gradient on the screen and takes its colours from Core.theme.
 */
class SpireGradientDrawable(ctx: Context) : GradientDrawable() {
    init {
        // Core is constructed before Core.theme is read.
        Core() // Created before Core.theme is read below

        val screenSize = ctx.getDisplaySize()
        this.setGradientCenter(screenSize.x / 2f, screenSize.y / 2f)
        this.colors = intArrayOf(Core.theme.backgroundGradientStart, Core.theme.backgroundGradientEnd)
    }
}
