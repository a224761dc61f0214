/*
 * Draws falling particles down the view's height, either filled circles or tinted confetti
 * bitmaps, as a pull-to-refresh style rain effect. startRaining subscribes to a 20 ms main-thread
 * interval; each tick calls calculateNextFrame to advance every droplet's delay, progress, y and
 * alpha, then invalidate so onDraw paints them. stopRaining only sets flags, so drops already
 * waiting or falling keep going until none remain; the tick handler then regenerates droplets and
 * unsubscribes. While not raining, pullPercentage shifts every drop up by a share of the height,
 * and renderFrame redraws one frame on demand.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View

import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.paint
import com.trello.rxlifecycle.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.dip

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class DataRainView (context: Context) : View(context) {

    /**
     * Each frame adds FRAME_LENGTH/DROP_DURATION = 20/800 = 0.025 to progress, so once its delay
     * ends a drop falls in 40 frames.
     */
    private val DROP_DURATION = 800
    private val FRAME_LENGTH = 20.0
    private val MAX_DRIP_DELAY_MS = 500
    private val BASE_ALPHA = 0.7f

    var isRaining = false

    var yPos = 0f

    var confettiBitmap: Bitmap? = null
    var useConfetti = false

    var animateSubscription: Subscription? = null
    private var droplets = mutableListOf<Droplet>()
    private var sideMarginWidth = context.dip(10)
    private var dropletRadius = context.dip(3f)
    /**
     * generateDroplets loops 0..activeDropletCount inclusive, so 21 droplets exist.
     */
    private var activeDropletCount = 20
    var dropletColor = Core.theme.loadingParticle
    var dropletPaint: Paint? = null 
    private var confettiPaintList = mutableListOf<Paint>()
    private var confettiBitmapList = mutableListOf<Bitmap>()

    public var pullPercentage = 0f // 0 = fully offscreen, means not pull refreshing yet, 1 = only fully hidden
    public var finishedRaining = true
    public var rainStopRequested = false
    /**
     * Bound to the view's lifecycle, so emissions end with the view even if a subscription is
     * never unsubscribed.
     */
    val animator = Observable.interval(FRAME_LENGTH.toLong(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).bindToLifecycle(this)

    private var squareConfetti: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.square_confetti)
    private var roundConfetti: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.round_confetti)
    private var sharpConfetti: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.sharp_confetti)

    /**
     * SRC_IN makes each paint replace a bitmap's colour with the theme colour while keeping the
     * bitmap's own alpha shape.
     */
    init {
        confettiBitmapList.add(squareConfetti)
        confettiBitmapList.add(roundConfetti)
        confettiBitmapList.add(sharpConfetti)
        confettiPaintList.add(paint { colorFilter = PorterDuffColorFilter(Core.theme.confetti1, PorterDuff.Mode.SRC_IN) })
        confettiPaintList.add(paint { colorFilter = PorterDuffColorFilter(Core.theme.confetti2, PorterDuff.Mode.SRC_IN) })
        confettiPaintList.add(paint { colorFilter = PorterDuffColorFilter(Core.theme.confetti3, PorterDuff.Mode.SRC_IN) })
    }

    /**
     * The JVM getter is renamed so this Int property does not clash with View's float getAlpha().
     */
    @get:JvmName("getAlpha_2")
    var alpha = 255

    /**
     * Droplet x comes from measuredWidth, so droplets are rebuilt only when the width changes, and
     * the paint is rebuilt with the current dropletColor.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val lastMeasuredWidth = measuredWidth
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (lastMeasuredWidth != measuredWidth) {
            generateDroplets()
            dropletPaint = paint { style = Paint.Style.FILL; color = dropletColor }
        }
    }

    override fun onDraw(canvas: Canvas) {
        for(drop in droplets) {
            // x is 0 until resetDroplet places a drop, so fresh drops and drops still in their
            // delay are not drawn.
            if (drop.startDelay <= 0 && drop.x != 0f) {
                if (useConfetti) {
                    confettiBitmap = confettiBitmapList[drop.confettiTypeIndex]
                    // Spins the bitmap about its centre by progress*depth*180 degrees, e.g. depth
                    // 0.8 at progress 0.5 gives 72; the matching negative rotate restores the
                    // canvas for the next drop.
                    canvas.rotate((drop.progress * drop.depth * 180f).toFloat(), drop.x + (confettiBitmap?.width ?: 0) / 2, drop.y + (confettiBitmap?.height ?: 0) / 2)
                    canvas.drawBitmap(confettiBitmap, drop.x, drop.y, confettiPaintList[drop.confettiPaintIndex])
                    canvas.rotate(-(drop.progress * drop.depth * 180f).toFloat(), drop.x + (confettiBitmap?.width ?: 0) / 2, drop.y + (confettiBitmap?.height ?: 0) / 2)
                } else {
                    dropletPaint?.setAlpha(drop.alpha)
                    canvas.drawCircle(drop.x, drop.y, dropletRadius * drop.depth.toFloat(), dropletPaint)
                }
            }
        }
        super.onDraw(canvas)
    }

    private fun calculateNextFrame() {
        var stillRaining = false
        // Flags are read once so every drop in this frame sees the same state.
        val stopRequested = rainStopRequested
        val _isRaining = isRaining
        val _finishedRaining = finishedRaining


        for(drop in droplets) {
            // Finished or unplaced drops are re-randomised only after their delay has run out and
            // while no stop is pending, so during a stop finished drops stay at 1.0.
            if ((drop.progress >= 1.0 || drop.x == 0f) && drop.startDelay <= 0 && !stopRequested) {
                resetDroplet(drop)
            }

            if (_isRaining || !_finishedRaining) {
                if (drop.startDelay > 0) {
                    // A 500 ms delay takes 25 frames to count down.
                    drop.startDelay -= FRAME_LENGTH.toInt()
                } else {
                    drop.progress = Math.min(1.0, drop.progress + FRAME_LENGTH/DROP_DURATION)
                }
            }

            // While raining or stopping, any drop still waiting or mid-fall keeps finishedRaining
            // false.
            if ((drop.startDelay > 0 || drop.progress>0.0 && drop.progress < 1.0) && (_isRaining || stopRequested)) {
                stillRaining = true
            }
            // Confetti travels to 1.1 times the height; circles scale by depth, so a depth 0.6
            // circle stops at 60% of the height.
            drop.y = (drop.progress * measuredHeight.toDouble() * if (useConfetti) 1.1f else drop.depth.toFloat()).toFloat() //calculate position based on both of these

            // y is adjusted along with pullPercentage, 0 = above the screen completely, 1 = fully hidden at start position
            if (!isRaining && !stopRequested) {
                // E.g. height 1000, pullPercentage 0.5, progress 0.2, depth 1: y = 200 - 1000 +
                // 500 = -300.
                drop.y -= measuredHeight
                drop.y += measuredHeight.toFloat() * pullPercentage
            }

            // alpha stays at BASE_ALPHA scaled by depth until 80% progress, then ramps down to 0
            if (drop.progress > 0.8f ) {
                // E.g. depth 1, progress 0.9: 255*0.7*1*0.5 = 89.25, rounded to 89.
                drop.alpha = Math.round((255 * BASE_ALPHA * drop.depth * (1f - (drop.progress-0.8f)/0.2f)).toFloat())
            } else {
                drop.alpha = Math.round((255 * BASE_ALPHA * drop.depth).toFloat())
            }
        }
        // Only flips from false to true; startRaining is what sets it back to false.
        if (!finishedRaining) {
            finishedRaining = !stillRaining
        }
    }

    fun startRaining() {
        // Subscribes only when no subscription is active, so repeated calls do not stack timers.
        if (animateSubscription?.isUnsubscribed ?: true)  {
            pullPercentage = 0f
            isRaining = true
            finishedRaining = false
            rainStopRequested = false

            animateSubscription = animator.subscribe({
                if(isRaining || !finishedRaining) {
                    calculateNextFrame()
                    invalidate()
                }
                else {
                    isRaining = false
                    rainStopRequested = false
                    // Regenerated drops have x = 0 and stay hidden until the next start places
                    // them.
                    generateDroplets()
                    if (animateSubscription?.isUnsubscribed != true) {
                        animateSubscription?.unsubscribe()
                    }
                }
            }, {})
        }
    }

    /**
     * Only sets flags; the running tick handler finishes the remaining drops and ends the
     * subscription itself.
     */
    fun stopRaining() {
        if (isRaining) {
            rainStopRequested = true
            isRaining = false
        }
    }

    /**
     * Advances one frame outside the timer; when neither raining nor finishing, progress is not
     * advanced, so this only recomputes y from pullPercentage and alpha.
     */
    fun renderFrame() {
        calculateNextFrame()
        invalidate()
    }

    class Droplet(var x: Float,
                  var y: Float,
                  var progress: Double,
                  var depth: Double,
                  var alpha: Int,
                  var startDelay: Int,
                  var confettiTypeIndex: Int,
                  var confettiPaintIndex: Int)

    private fun generateDroplets () {
        droplets.clear()
        for (i in 0..activeDropletCount) {
            // With 3 entries, Math.round(random*2) yields index 1 about half the time and 0 or 2
            // about a quarter each.
            droplets.add(Droplet(0f, 0f, 0.0, 0.0, 0, Math.round(Math.random() * MAX_DRIP_DELAY_MS).toInt(), Math.round(Math.random() * (confettiBitmapList.size - 1)).toInt(), Math.round(Math.random() * (confettiPaintList.size - 1)).toInt()))
        }
    }

    private fun resetDroplet (drop: Droplet) {
        // A random progress scatters drops over the height when not raining; while raining each
        // drop restarts at the top.
        drop.progress = if (isRaining) 0.0 else Math.random()
        drop.alpha = 0
        // x stays within the side margins, e.g. width 500 and margin 30 give 30 to 470.
        drop.x = sideMarginWidth + (Math.random() * (measuredWidth - sideMarginWidth *  2)).toFloat()
        // Depth falls in (0.5, 1], scaling radius, fall distance, spin and alpha.
        drop.depth = 1 - Math.random() * 0.5 //set to a minimum size of 50%
        drop.startDelay = Math.round(Math.random() * MAX_DRIP_DELAY_MS).toInt()
        drop.confettiTypeIndex = Math.round(Math.random() * (confettiBitmapList.size - 1)).toInt()
        drop.confettiPaintIndex = Math.round(Math.random() * (confettiPaintList.size - 1)).toInt()
    }
}
