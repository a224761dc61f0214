/*
 * Anko builders that create a DoubleHexView inside a ViewManager and apply an optional setup
 * block.
 */
package com.cyderel.spirefit.components.views

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.doubleHexView() = doubleHexView {}
inline fun ViewManager.doubleHexView(init: DoubleHexView.() -> Unit): DoubleHexView {
    return ankoView({ DoubleHexView(it) }, theme = -1) {
        init()
    }
}
