/*
 * Draws a circular countdown: a faint full ring, a solid arc that grows clockwise from the top as
 * time passes, and the remaining seconds as centred text. Calling start sets the total and
 * remaining times, then ticks every 20 ms on the main thread. Each tick redraws and subtracts 20
 * ms until nothing remains, then runs the completion callback. The ticking is bound to the view's
 * lifecycle.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.view.View
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import com.cyderel.spirefit.components.toPx
import com.trello.rxlifecycle.kotlin.bindToLifecycle
import org.jetbrains.anko.dip
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

class TimedProgressView(context: Context,
                        attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Tick length and the amount taken off remainingMs per tick, so a 10 s countdown runs about
     * 500 ticks.
     */
    private val INTERVAL_MS = 20L
    private val solidPaint = paint {
        style = Paint.Style.STROKE
        strokeWidth = dip(2).toFloat()
        color = Core.theme.cardPrimaryLabel
    }
    private val translucentPaint = paint {
        style = Paint.Style.STROKE
        strokeWidth = dip(2).toFloat()
        color = ColorUtils.setAlphaComponent(Core.theme.cardPrimaryLabel, 80)
    }
    private val countdownPaint = paint {
        color = Core.theme.cardSecondaryLabel
        textSize = toPx(10).toFloat()
        textAlign = Paint.Align.CENTER
    }

    private var totalMs: Long = 0
    private var remainingMs: Long = 0

    override fun onDraw(canvas: Canvas) {
        canvas.drawArc(
                solidPaint.strokeWidth / 2f,
                solidPaint.strokeWidth / 2f,
                measuredWidth - solidPaint.strokeWidth,
                measuredHeight - solidPaint.strokeWidth,
                -90f,
                360f,
                false,
                translucentPaint
        )

        // Sweep is the elapsed fraction of a full turn: with 10,000 ms total and 7,500 ms left,
        // 2,500 / 10,000 × 360 gives a 90° quarter ring.
        canvas.drawArc(
                solidPaint.strokeWidth / 2f,
                solidPaint.strokeWidth / 2f,
                measuredWidth - solidPaint.strokeWidth,
                measuredHeight - solidPaint.strokeWidth,
                -90f,
                ((totalMs - remainingMs).toFloat() / totalMs) * 360,
                false,
                solidPaint
        )

        canvas.drawText(
                "${Math.round(remainingMs / 1000.toDouble())}",
                measuredWidth / 2.0f - toPx(1),
                measuredHeight / 2.0f + toPx(3),
                countdownPaint
        )
    }

    fun start(totalSeconds: Int, remainingSeconds: Int, onCompleted: () -> Unit) {
        totalMs = totalSeconds * 1000L
        // The remaining time may be less than the total, so the arc can start partly filled.
        remainingMs = remainingSeconds * 1000L

        Observable.interval(INTERVAL_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .takeUntil { remainingMs <= 0 }
                .subscribe({
                    invalidate()
                    remainingMs -= INTERVAL_MS
                }, {
                    Timber.w(it, "Error while animating timed progress view")
                }, {
                        onCompleted()
                })
    }
}
