// Stands in for Anko's layout DSL (org.jetbrains.anko.internals, not served by any registry): AnkoInternals.
package org.jetbrains.anko.internals

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext

object AnkoInternals {
    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        is AnkoContext<*> -> manager.ctx
        else -> throw IllegalArgumentException("$manager is not a ViewGroup or an AnkoContext")
    }

    fun <T : View> addView(manager: ViewManager, view: T) {
        if (manager is ViewGroup) manager.addView(view) else manager.addView(view, null)
    }

    // A view built on a plain Context has no parent: it stays the root of its own tree, and the
    // caller attaches it where it belongs (Activity builders set their content themselves).
    fun <T : View> addView(ctx: Context, view: T) {}

    // A theme of 0 or -1 means no theme: the context is used as it is.
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
            if (theme == 0 || theme == -1) ctx else ContextThemeWrapper(ctx, theme)

    fun <T : View> initiateView(ctx: Context, viewClass: Class<T>): T = try {
        viewClass.getConstructor(Context::class.java).newInstance(ctx)
    } catch (e: NoSuchMethodException) {
        viewClass.getConstructor(Context::class.java, AttributeSet::class.java).newInstance(ctx, null)
    }
}
