/*
 * Pairs a mutable rectangle with an optional HexView, both starting empty.
 */
package com.cyderel.spirefit.views

import android.graphics.RectF
import com.cyderel.spirefit.components.views.HexView

class TouchBox {
    var rect = RectF()
    var hexView: HexView? = null
}
