// Stands in for Anko's layout DSL (org.jetbrains.anko, not served by any registry): the _Layout classes with lparams.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

internal inline fun <T : View, P : ViewGroup.LayoutParams> T.applyParams(params: P, init: P.() -> Unit): T {
    layoutParams = params.apply(init)
    return this
}

/**
 * Each layout here has a single lparams taking sizes and an init block, while Anko's layouts also
 * overload lparams to build params from a Context and AttributeSet or to copy a source
 * LayoutParams.
 */
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, weight: Float = 0f, init: LinearLayout.LayoutParams.() -> Unit = {}) =
            applyParams(LinearLayout.LayoutParams(width, height, weight), init)
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: RelativeLayout.LayoutParams.() -> Unit = {}) =
            applyParams(RelativeLayout.LayoutParams(width, height), init)
}

open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}) =
            applyParams(FrameLayout.LayoutParams(width, height), init)
}

open class _ScrollView(ctx: Context) : ScrollView(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}) =
            applyParams(FrameLayout.LayoutParams(width, height), init)
}

open class _HorizontalScrollView(ctx: Context) : HorizontalScrollView(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}) =
            applyParams(FrameLayout.LayoutParams(width, height), init)
}

open class _WebView(ctx: Context) : WebView(ctx)
