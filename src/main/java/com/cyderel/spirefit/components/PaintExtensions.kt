/*
 * Creates an anti-aliased Paint, runs the caller's setup block on it, then returns it.
 */
package com.cyderel.spirefit.components

import android.graphics.Paint

fun paint(init: Paint.() -> Unit): Paint {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.init()
    return paint
}
