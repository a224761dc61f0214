/*
 * Memoises CornerPathEffect objects by radius, so views that share one cache reuse a single
 * instance for each distinct radius. It also holds an optional CheckmarkRenderer slot for callers
 * to set.
 */
package com.cyderel.spirefit.components.views

import android.graphics.CornerPathEffect
import com.cyderel.spirefit.components.utilities.CheckmarkRenderer

class SharedObjectCache {
    private val cornerPathEffects: HashMap<Float, CornerPathEffect> = kotlin.collections.HashMap()
    var checkmarkRenderer: CheckmarkRenderer? = null

    /**
     * Float keys match exactly, so two calls with 4f return the same object, while 4f and 4.0001f
     * get separate entries.
     */
    fun getPathEffect(radius: Float): CornerPathEffect {
        var pathEffect = cornerPathEffects[radius]
        if (pathEffect != null) {
            return pathEffect
        }

        pathEffect = CornerPathEffect(radius)
        cornerPathEffects[radius] = pathEffect

        return pathEffect
    }
}
