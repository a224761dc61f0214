// Stands in for Anko's layout DSL (org.jetbrains.anko, not served by any registry): AnkoComponent and AnkoContext.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T

    companion object {
        fun <T> create(ctx: Context, owner: T, setContentView: Boolean = false): AnkoContext<T> = AnkoContextImpl(ctx, owner, setContentView)
    }
}

open class AnkoContextImpl<T>(override val ctx: Context, override val owner: T, private val setContentView: Boolean) : AnkoContext<T> {
    /**
     * Accepts any number of views, unlike Anko, which throws on a second.
     */
    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        if (params != null) view.layoutParams = params
        if (setContentView) (ctx as? Activity)?.setContentView(view)
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) { view.layoutParams = params }

    /**
     * Does nothing, unlike Anko, which throws.
     */
    override fun removeView(view: View) {}
}

fun <T : Activity> AnkoComponent<T>.setContentView(activity: T): View = createView(AnkoContext.create(activity, activity, true))
