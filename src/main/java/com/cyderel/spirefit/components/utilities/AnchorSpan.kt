package com.cyderel.spirefit.components.utilities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Spanned
import android.text.style.UnderlineSpan

/**
 * Underlines link-like text; setUnderlinedText finds its own spans again by this type
 */
class AnchorSpan : UnderlineSpan() {
    companion object {
        @JvmStatic fun create() = AnchorSpan()
    }
}

/**
 * Builds the SnippetBackgroundSpan that goes with an AnchorSpan: it fills the given rectangle with
 * the given paint.
 */
object SnippetBackgroundSpanShim {
    @JvmStatic fun create(): SnippetBackgroundSpan = object : SnippetBackgroundSpan {
        override fun drawSnippetBackground(canvas: Canvas, paint: Paint, text: Spanned, lineStart: Int, lineEnd: Int, backgroundRect: Rect, widestLineLayout: Int) {
            canvas.drawRect(backgroundRect, paint)
        }
    }
}
