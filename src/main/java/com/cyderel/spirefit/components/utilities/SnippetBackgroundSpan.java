/*
 * Interface only; implementers receive everything needed to paint behind a block of text lines.
 */
package com.cyderel.spirefit.components.utilities;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spanned;

/**
 * A span that draws a background for a snippet of text
 */
public interface SnippetBackgroundSpan {
    /**
     * Receives the line range lineStart to lineEnd together with the rectangle to fill.
     */
    void drawSnippetBackground(Canvas canvas, Paint paint, Spanned text,
                               int lineStart, int lineEnd,
                               Rect backgroundRect, int widestLineLayout);
}
