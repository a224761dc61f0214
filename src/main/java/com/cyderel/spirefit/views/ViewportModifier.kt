/*
 * Maps x positions from a narrowed viewport back onto the original wider one. A band four items
 * wide at the center is stretched, and magnification rises and falls across it as a sine curve.
 * prep must run first. Each getMagnifiedPosition call also overwrites magnification.
 */
package com.cyderel.spirefit.views

import android.graphics.Rect
import kotlin.math.sin

class ViewportModifier(val defaultScale: Float, val maxScale: Float) {

    private var visibleItems = 0
    private var itemWidth = 0
    private var stretchWidth = 0f
    private var startStretchRel = 0f
    private var startStretch = 0f
    private var endStretch = 0f
    private var multiplier = 1f

    private var originalRect = Rect()

    var magnification = 0.5f

    fun prep(rect: Rect, desiredItemWidth: Int, desiredVisibleItems: Int) {
        // Copied first because the caller's rect is narrowed in place below.
        originalRect = Rect(rect)

        itemWidth = desiredItemWidth
        visibleItems = desiredVisibleItems

        rect.right = rect.left + (itemWidth * desiredVisibleItems)

        stretchWidth = itemWidth * 4f

        startStretch = rect.left + ((rect.width() - stretchWidth) / 2f)
        endStretch = startStretch + stretchWidth
        startStretchRel = startStretch - rect.left

        // Example: original width 1000, items 100 wide, 5 visible: width 500, band 400, multiplier
        // (1000-100)/400 = 2.25.
        multiplier = (originalRect.width() - (rect.width() - stretchWidth)) / stretchWidth
    }

    // Maps a position into the stretched viewport and updates the magnification for it
    fun getMagnifiedPosition(x: Int) : Int {
        var newPosition = x

        if (x >= startStretchRel && x <= startStretchRel + stretchWidth) {
            // The sine is 0 at both band edges, giving defaultScale, and 1 at the band's middle,
            // giving maxScale.
            magnification = defaultScale + (maxScale - defaultScale) * sin((Math.PI * (x - startStretchRel)) / stretchWidth).toFloat()
            // Equals startStretchRel plus the scaled offset. With the numbers above, x=250 gives
            // 50+200×2.25 = 500.
            newPosition = (x - (x - startStretchRel) + ((x - startStretchRel) * multiplier)).toInt()
        } else if (x > startStretchRel + stretchWidth) {
            magnification = defaultScale
            // Shifts by the band's extra width. x=500 gives 900+500-400 = 1000.
            newPosition = (stretchWidth * multiplier).toInt() + x - stretchWidth.toInt()
        } else {
            magnification = defaultScale
        }

        return newPosition
    }

}
