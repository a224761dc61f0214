package com.cyderel.spirefit.components

import android.app.Activity
import android.content.Context
import android.support.annotation.StyleRes
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.DrawerLayout
import android.support.v7.view.ContextThemeWrapper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import org.jetbrains.anko.internals.AnkoInternals

/**
 * Wraps the context in the given theme, unless no theme is given or the context already uses it
 */
fun wrapContextIfNeeded(ctx: Context, @StyleRes theme: Int): Context {
    // A theme id of 0 means no theme, so the context is returned unwrapped; it is also returned as
    // is when it already wraps this exact theme.
    return if (theme != 0 && (ctx !is ContextThemeWrapper || ctx.getThemeResId() != theme)) {
        ContextThemeWrapper(ctx, theme)
    } else ctx
}

inline fun <T : View> ViewManager.ankoView(@StyleRes theme: Int = 0, factory: (Context) -> T, init: (T) -> Unit): T {
    val ctx = wrapContextIfNeeded(AnkoInternals.getContext(this), theme)
    // The view is built with the themed context, so style attributes of the theme apply to it.
    val view = factory(ctx)
    init(view)
    // The view is added to its parent only after init has configured it.
    AnkoInternals.addView(this, view)
    return view
}

inline fun <T : View> Context.ankoView(@StyleRes theme: Int, factory: (Context) -> T, init: (T) -> Unit): T {
    val ctx = wrapContextIfNeeded(this, theme)
    val view = factory(ctx)
    init(view)
    // With a plain Context there is no parent view, so the view is handed over as the root
    // content.
    AnkoInternals.addView(this, view)
    return view
}

inline fun <reified T : View> ViewManager.customView(@StyleRes theme: Int = 0, init: T.() -> Unit): T {
    val ctx = wrapContextIfNeeded(AnkoInternals.getContext(this), theme)
    // The view class is instantiated through its (Context) constructor, so T must provide one.
    val view = AnkoInternals.initiateView(ctx, T::class.java)
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

inline fun <reified T : View> Context.customView(@StyleRes theme: Int = 0, init: T.() -> Unit): T {
    val ctx = wrapContextIfNeeded(this, theme)
    val view = AnkoInternals.initiateView(ctx, T::class.java)
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

inline fun <reified T : View> Activity.customView(@StyleRes theme: Int = 0, init: T.() -> Unit): T {
    val ctx = wrapContextIfNeeded(this, theme)
    val view = AnkoInternals.initiateView(ctx, T::class.java)
    init(view)
    // The cast picks the Context overload of addView, which sets the view as the activity's
    // content.
    AnkoInternals.addView(this as Context, view)
    return view
}

private inline fun <reified T : View> ViewManager.inflatedView(layoutRes: Int, init: (T) -> Unit): T {
    // A theme of -1 is passed to Anko's own wrapping, not to wrapContextIfNeeded above.
    val theme = -1
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)
    // Inflating with a null root means layout params from the XML root are not applied here.
    val view = LayoutInflater.from(ctx).inflate(layoutRes, null) as T
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Layout params for a child of any parent: the RelativeLayout rules, plus the weight and gravity
 * that the other parents read. A gravity of -1 means none was given.
 */
class LParam(width: Int, height: Int) : RelativeLayout.LayoutParams(width, height) {
    var weight = 0f
    var gravity = -1
}

/**
 * Sets layout params on a view already added to its parent, converted to the parent's own type
 */
fun <T : View> T.lparam(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, init: LParam.() -> Unit): T {
    val lp = LParam(width, height).apply(init)
    // The copies keep size and margins; the RelativeLayout rules only apply under a RelativeLayout.
    layoutParams = when (parent) {
        is RelativeLayout -> lp
        is LinearLayout -> LinearLayout.LayoutParams(lp).apply { weight = lp.weight; gravity = lp.gravity }
        is FrameLayout -> FrameLayout.LayoutParams(lp).apply { gravity = lp.gravity }
        is DrawerLayout -> DrawerLayout.LayoutParams(lp).apply { if (lp.gravity != -1) gravity = lp.gravity }
        is CoordinatorLayout -> CoordinatorLayout.LayoutParams(lp).apply { if (lp.gravity != -1) gravity = lp.gravity }
        else -> ViewGroup.MarginLayoutParams(lp)
    }
    return this
}

/**
 * Aligns the top edge with the given view's top edge; the view needs an id
 */
fun RelativeLayout.LayoutParams.alignTop(view: View) = addRule(RelativeLayout.ALIGN_TOP, view.id)

/**
 * Aligns the bottom edge with the given view's bottom edge; the view needs an id
 */
fun RelativeLayout.LayoutParams.alignBottom(view: View) = addRule(RelativeLayout.ALIGN_BOTTOM, view.id)

/**
 * Get the attribute from the context
 *
 * @param value the id of the attribute
 */
public fun Context.attribute(value: Int): TypedValue {
    val ret = TypedValue()
    // Passing true resolves references, so the result holds the final value rather than another
    // attribute id.
    theme.resolveAttribute(value, ret, true)
    return ret
}

/**
 * Get dimension attribute value in Pixels
 *
 * @param value the id of the attribute
 */
public fun Context.attrAsDimen(value: Int): Int {
    // The data field is read as a complex dimension; the result is rounded to whole pixels for the
    // current display density.
    return TypedValue.complexToDimensionPixelSize(attribute(value).data, getResources().getDisplayMetrics())
}

/**
 * Get color from context
 *
 * @param value the resource id of the color
 */
public fun View.getColor(value: Int): Int {
    return resources.getColor(value)
}

/**
 * General method for generating a new id, only for new things
 */
public fun genId(): Int {
    return View.generateViewId()
}
