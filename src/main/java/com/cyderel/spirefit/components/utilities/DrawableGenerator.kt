/*
 * Builds simple drawables in code: rounded rectangles with a solid fill, resource drawables with a
 * tint applied, and oval pager dots coloured from the current theme.
 */
package com.cyderel.spirefit.components.utilities

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RoundRectShape
import android.support.v4.content.res.ResourcesCompat
import com.cyderel.spirefit.components.Core
import org.jetbrains.anko.dip

class DrawableGenerator {
	companion object {
		fun getRoundedRect(context: Context, cornerRadiusDp: Float, color: Int, side: Int = -1): Drawable {
			val r = context.dip(cornerRadiusDp).toFloat()
			// outerRadii holds x/y radius pairs for the top-left, top-right, bottom-right and
			// bottom-left corners. Side -1 rounds all four corners, 48 only the first two, 80 only
			// the last two, and any other value leaves every corner square.
			val outerRadii = if (side == -1) {
				FloatArray(8, { r })
			} else {
				FloatArray(8, { 0f }).apply {
					if (side == 48) {
						this[0] = r
						this[1] = r
						this[2] = r
						this[3] = r
					} else if (side == 80) {
						this[4] = r
						this[5] = r
						this[6] = r
						this[7] = r
					}
				}
			}
			val bgShape = RoundRectShape(outerRadii, null, null)
			val bgDrawable = ShapeDrawable(bgShape)
			bgDrawable.paint.color = color
			return bgDrawable
		}

		fun getTintedDrawable(context: Context, drawableRes: Int, tintColor: Int): Drawable? {
			// When the lookup yields no drawable, null is returned untinted.
			val drawable = ResourcesCompat.getDrawable(context.resources, drawableRes, null)
			drawable?.setTint(tintColor)
			return drawable
		}

		fun getPagerDot(context: Context, selected: Boolean): Drawable {
			val d = ShapeDrawable(OvalShape())
			d.paint.style = Paint.Style.FILL
			if (selected) d.paint.color = Core.theme.pagerDotSelected
			else d.paint.color = Core.theme.pagerDotUnselected
			return d
		}
	}
}
