/*
 * Custom view that stacks tinted bitmaps, each centered on the view. Each call to addTintedBitmap
 * decodes a resource and stores its tint at the same index. onDraw then walks the bitmaps in the
 * order they were added, so later ones paint over earlier ones.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View

import com.cyderel.spirefit.components.paint

class CompositeBitmapBiew(context: Context) : View(context) {

    private var bitmaps: MutableList<Bitmap> = mutableListOf()
    private var tints: MutableList<PorterDuffColorFilter> = mutableListOf()

    private val paint = paint {}

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Each bitmap is drawn centered with the tint added alongside it
        bitmaps.forEachIndexed { idx, btmp ->
            paint.colorFilter = tints[idx]
            // A 50x20 bitmap in a 200x100 view lands at left 75, top 40.
            canvas?.drawBitmap(btmp, measuredWidth / 2f - btmp.width / 2f, measuredHeight/2f - btmp.height/2f, paint)
        }
    }

    fun addTintedBitmap(bitmapRes: Int, tintColor: Int) {
        val bmp = BitmapFactory.decodeResource(resources, bitmapRes)

        bitmaps.add(bmp)
        // SRC_IN keeps the bitmap's alpha but replaces its colors with the tint.
        tints.add(PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN))
    }
}
