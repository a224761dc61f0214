/*
 * Draws a rounded-rectangle button or card background: a filled round rect with a stroked outline,
 * inset by half the stroke width so the outline stays inside the bounds. The companion builds a
 * RippleDrawable from two instances, one as the visible content and one in mask mode that paints
 * solid black to bound the ripple. When no ripple color is given, it derives a darker one from the
 * fill. The generate presets take fill, border, corner radius and ripple colors from Core.theme.
 */
package com.cyderel.spirefit.components.utilities

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.support.v4.graphics.ColorUtils
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import com.cyderel.spirefit.components.toPx

class OpaqueButtonDrawable
/**
 * RoundRectShape takes eight radii, an x and y pair for each corner, and all of them are set to
 * the converted corner radius.
 */
constructor(val isPressed: Boolean = false, val isMask: Boolean = false, val fillColor: Int, strokeColor: Int, strokeWidthDp: Int, cornerRadiusDp: Int) :
	ShapeDrawable(RoundRectShape(FloatArray(8) { toPx(cornerRadiusDp).toFloat() }, null, null))
{
	var alphaValue = 255
	val rect = RectF()
	val strokeWidthPx = toPx(strokeWidthDp).toFloat()
	val cornerRadiusPx = toPx(cornerRadiusDp).toFloat()
	
	val fillPaint = paint {
		style = Paint.Style.FILL
		color = fillColor
	}
	
	val strokePaint = paint {
		style = Paint.Style.STROKE
		color = strokeColor
		strokeWidth = strokeWidthPx
	}
	
	override fun setAlpha(alpha: Int) {
		this.alphaValue = alpha
	}
	
	// This returns one of the PixelFormat opacity constants; rounded corners leave transparent pixels.
	override fun getOpacity(): Int {
		return PixelFormat.TRANSLUCENT
	}
	
	override fun setColorFilter(colorFilter: ColorFilter?) {
		// Do nothing
	}
	
	override fun draw(canvas: Canvas?) {
		canvas?.let {
			// Android centers a stroke on its path, so insetting by half the width keeps the outer
			// edge on the canvas; with strokeWidthPx 3 on a 300 by 100 canvas, the rect spans 1.5
			// to 298.5 across and 1.5 to 98.5 down.
			rect.left = 0f + strokeWidthPx / 2
			rect.right = it.width - strokeWidthPx / 2
			rect.top = 0f + strokeWidthPx / 2
			rect.bottom = it.height - strokeWidthPx / 2
			
			if(!isMask) {
				if(isPressed) {
					// This overwrites fillPaint itself, so the pressed color stays for every later
					// draw of this instance; 90 is the alpha on a 0 to 255 scale.
					fillPaint.color = ColorUtils.setAlphaComponent(Core.theme.backgroundGradientStart, 90)
				}
				
				it.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, fillPaint)
				it.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, strokePaint)
			} else {
				// Only the opaque area of a ripple mask matters, so the fill is black and no
				// stroke is drawn; this also replaces fillColor on fillPaint for good.
				fillPaint.color = Color.BLACK
				it.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, fillPaint)
			}
			
		}
	}
	
	companion object {
		
		fun generateStatefulDrawable(fillColor: Int, strokeColor: Int, strokeWidthDp: Int, cornerRadiusDp: Int = 2, rippleColor: Int = Color.WHITE): Drawable {
			var rplColor = rippleColor
			
			// Passing Color.WHITE explicitly is treated the same as passing no ripple color, and a
			// transparent fill keeps white.
			if(rplColor == Color.WHITE && fillColor != Color.TRANSPARENT) { // Auto-generate ripple color if we don't supply one.
				val col = FloatArray(3)
				ColorUtils.colorToHSL(fillColor, col)
				// Lightness drops by a third, so 0.6 becomes 0.4.
				col[2] -= col[2]/3
				// Saturation is kept at zero or above when it starts under 0.2.
				col[1] = (col[1] - 0.2f).coerceAtLeast(0f)
				rplColor = ColorUtils.HSLToColor(col)
			}
			
			// The first instance is the content layer, and the second is the mask layer that
			// limits where the ripple shows.
			return RippleDrawable(
				ColorStateList.valueOf(rplColor),
				OpaqueButtonDrawable(false, false, fillColor, strokeColor, strokeWidthDp, cornerRadiusDp),
				OpaqueButtonDrawable(false, true, fillColor, strokeColor, strokeWidthDp, cornerRadiusDp))
		}
		
		fun generateLightCommonButton(): Drawable {
			return generateStatefulDrawable(fillColor = Core.theme.commonLightButtonBackground,
			                                strokeColor = Core.theme.commonLightButtonBorder,
			                                strokeWidthDp = 1,
			                                cornerRadiusDp = 2,
			                                rippleColor = Core.theme.commonLightButtonBackgroundHighlight)
		}
		
		/**
		 * buttonHeight is passed as cornerRadiusDp, so it is in the same units, and integer
		 * division halves it: 48 gives 24 and 45 gives 22.
		 */
		fun generateLightWearButton(buttonHeight: Int): Drawable {
			return generateStatefulDrawable(fillColor = Core.theme.commonLightButtonBackground,
			                                strokeColor = Core.theme.commonLightButtonBorder,
			                                strokeWidthDp = 1,
			                                cornerRadiusDp = buttonHeight / 2, // Pill shape
			                                rippleColor = Core.theme.commonLightButtonBackgroundHighlight)
		}
		
		fun generateDarkCommonButton(): Drawable {
			return generateStatefulDrawable(fillColor = Core.theme.commonDarkButtonBackground,
			                                strokeColor = Core.theme.commonDarkButtonBorder,
			                                strokeWidthDp = 1,
			                                cornerRadiusDp = 2,
			                                rippleColor = Core.theme.commonDarkButtonBackgroundHighlight)
		}
		
		fun generateDarkWearButton(buttonHeight: Int): Drawable {
			return generateStatefulDrawable(fillColor = Core.theme.commonDarkButtonBackground,
			                                strokeColor = Core.theme.commonDarkButtonBorder,
			                                strokeWidthDp = 1,
			                                cornerRadiusDp = buttonHeight / 2, // Pill shape
			                                rippleColor = Core.theme.commonDarkButtonBackgroundHighlight)
		}
		
		/**
		 * The stroke color equals the fill, so whatever the stroke paint draws blends into the
		 * fill and no border shows.
		 */
		fun generateSettingsButton(): Drawable {
			return generateStatefulDrawable(fillColor = Core.theme.translucentCardButton,
			                                strokeColor = Core.theme.translucentCardButton,
			                                strokeWidthDp = 0,
			                                cornerRadiusDp = 2,
			                                rippleColor = Core.theme.translucentCardButtonHighlight)
		}
		
		fun generateCard(): Drawable {
			return generateStatefulDrawable(fillColor = Core.theme.cardBackground,
			                                strokeColor = Core.theme.cardBackground,
			                                strokeWidthDp = 0,
			                                cornerRadiusDp = 3,
			                                rippleColor = Core.theme.cardBackgroundHighlight)
		}
		
	}
	
}
