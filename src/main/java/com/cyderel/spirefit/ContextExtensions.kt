/*
 * Extensions on Context that read the default display's size and show or hide the soft keyboard
 * for a view. Each keyboard call is posted to the view's message queue after an optional delay.
 */
package com.cyderel.spirefit

import android.content.Context
import android.graphics.Point
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

fun Context.getDefaultDisplay(): Display {
    val winManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return winManager.defaultDisplay
}

fun Context.getDisplaySize(): Point {
    val size = Point()
    getDefaultDisplay().getSize(size)
    return size
}

fun Context.showKeyboard(view: View?, delay: Long = 0L) {
    // A null view makes the call do nothing, because nothing is posted. The delay is in
    // milliseconds.
    view?.postDelayed({
        val inputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }, delay)
}

fun Context.hideKeyboard(view: View?, delay: Long = 0L) {
    view?.postDelayed({
        val inputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_IMPLICIT_ONLY leaves a keyboard the user opened explicitly. The window token is
        // read when the posted action runs.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }, delay)
}
