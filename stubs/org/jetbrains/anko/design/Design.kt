// Stands in for Anko's layout DSL (org.jetbrains.anko.design, not served by any registry): coordinatorLayout.
package org.jetbrains.anko.design

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.wrapContent

open class _CoordinatorLayout(ctx: Context) : CoordinatorLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: CoordinatorLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = CoordinatorLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/**
 * Anko also offers themedCoordinatorLayout, which takes a theme; this stub always passes theme 0.
 */
inline fun ViewManager.coordinatorLayout(init: _CoordinatorLayout.() -> Unit = {}): _CoordinatorLayout = ankoView(::_CoordinatorLayout, 0, init)
