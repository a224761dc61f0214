// Stands in for Anko's layout DSL (org.jetbrains.anko.support.v4, not served by any registry): support-v4 builders.
package org.jetbrains.anko.support.v4

import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import org.jetbrains.anko.applyParams
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.custom.ankoView

/**
 * Unlike Anko's _DrawerLayout, this stub has no lparams helpers, so children get only the layout
 * params they set themselves.
 */
open class _DrawerLayout(ctx: Context) : DrawerLayout(ctx)

open class _NestedScrollView(ctx: Context) : NestedScrollView(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}) =
            applyParams(FrameLayout.LayoutParams(width, height), init)
}

inline fun ViewManager.drawerLayout(init: _DrawerLayout.() -> Unit = {}): _DrawerLayout = ankoView(::_DrawerLayout, 0, init)
inline fun ViewManager.swipeRefreshLayout(init: SwipeRefreshLayout.() -> Unit = {}): SwipeRefreshLayout = ankoView(::SwipeRefreshLayout, 0, init)
inline fun Context.swipeRefreshLayout(init: SwipeRefreshLayout.() -> Unit = {}): SwipeRefreshLayout = SwipeRefreshLayout(this).apply(init)
inline fun Context.nestedScrollView(init: _NestedScrollView.() -> Unit = {}): _NestedScrollView = _NestedScrollView(this).apply(init)
inline fun ViewManager.viewPager(init: ViewPager.() -> Unit = {}): ViewPager = ankoView(::ViewPager, 0, init)
