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

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.dip

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Constructs sparkle view that covers this canvas
 *
 * @param context Context
 */
class SparkleView(context: Context) : View(context) {

    /**
     * Stores the subscription for the interval scheduler
     */
    private var subscription: Subscription? = null

    /**
     * Stores the time of a full pulse sequence for a star (ms)
     */
    private val PULSE_TIME = 1800

    /**
     * Stores the time of a frame (ms)
     */
    private val FRAME_INTERVAL = 20L

    /**
     * Stores white star bitmaps
     */
    private val crossStarBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.white_sparkle)

    /**
     * Stores pink star bitmaps
     */
    private val splashStarBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.pink_sparkle)

    /**
     * Stores orange star bitmaps
     */
    private val sharpStarBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.orange_sparkle)

    /**
     * Stores blue star bitmaps
     */
    private val dotStarBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.blue_sparkle)

    /**
     * Stores the color filter used to tint the stars
     */
    private val colorFilters = arrayListOf(PorterDuffColorFilter(Core.theme.sparkleColor1, PorterDuff.Mode.SRC_IN),
                                  PorterDuffColorFilter(Core.theme.sparkleColor2, PorterDuff.Mode.SRC_IN),
                                  PorterDuffColorFilter(Core.theme.sparkleColor3, PorterDuff.Mode.SRC_IN),
                                  PorterDuffColorFilter(Core.theme.sparkleColor4, PorterDuff.Mode.SRC_IN))

    /**
     * Stores positions of star bitmaps
     */
    private val starPositions = mutableListOf(
            StarPosition(context.dip(8).toFloat(), context.dip(18).toFloat()),
            StarPosition(context.dip(40).toFloat(), context.dip(31).toFloat()),
            StarPosition(context.dip(18).toFloat(), context.dip(51).toFloat()),
            StarPosition(context.dip(37).toFloat(), context.dip(68).toFloat()),
            StarPosition(context.dip(8).toFloat(), context.dip(84).toFloat()),
            StarPosition(context.dip(40).toFloat(), context.dip(100).toFloat()),
            StarPosition(context.dip(6).toFloat(), context.dip(33).toFloat()),
            StarPosition(context.dip(29).toFloat(), context.dip(23).toFloat()),
            StarPosition(context.dip(9).toFloat(), context.dip(63).toFloat()),
            StarPosition(context.dip(41).toFloat(), context.dip(58).toFloat()),
            StarPosition(context.dip(46).toFloat(), context.dip(85).toFloat()),
            StarPosition(context.dip(20).toFloat(), context.dip(101).toFloat()))

    /**
     * Steps through each frame (rx observable)
     */
    private val stepper = Observable.interval(FRAME_INTERVAL, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Stores the types of star available
     */
    private enum class StarType { CROSS, SPLASH, SHARP, DOT }

    /**
     * Stores an x,y position for a star. Star positions are reused between stars.
     *
     * @property x Float
     * @property y Float
     */
    private class StarPosition(val x: Float, val y: Float) {

        /**
         * Stores whether this position is active
         */
        var isActive = false
    }

    /**
     * Contains state about an individual star. The star bitmaps are shared between stars.
     *
     * @property starType StarType
     * @property bitmap Bitmap
     * @property colorFilters ArrayList<PorterDuffColorFilter>
     */
    private class Star(val starType: StarType, val bitmap: Bitmap, val colorFilters: ArrayList<PorterDuffColorFilter>) {

        /**
         * Stores whether or not this star is active
         */
        var isActive = false

        /**
         * Stores the pulse progress for the star
         */
        var progress = Math.random().toFloat()

        /**
         * Will be set to the current position of the star to be shown
         */
        var position = StarPosition(0f, 0f)

        /**
         * Stores the paint object for the star
         */
        var paint = paint {
            // Starting alpha follows the random progress linearly, so a star that is not yet
            // active still carries a partial alpha until its first frame in nextFrame switches to
            // the sine curve.
            alpha = Math.round(255 * progress)
            // Rounding random * (size - 1) gives the first and last filters half the chance of the
            // middle ones; with four filters the odds are about 1/6, 1/3, 1/3, 1/6.
            colorFilter = colorFilters[Math.round(Math.random() * (colorFilters.size - 1)).toInt()]
        }
    }

    /**
     * Stores all of the stars that can be drawn
     */
    private val stars: MutableList<Star> = mutableListOf()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Drops any subscription left from an earlier attach so that two interval streams never
        // drive the same view at once.
        if (subscription != null && subscription?.isUnsubscribed != true) {
            subscription?.unsubscribe()
            subscription = null
        }

        // Frames arrive on the main thread, and dropped backpressure ticks are skipped, so the
        // animation can only advance by a fixed 20 ms per delivered tick regardless of real
        // elapsed time.
        subscription = stepper.subscribe({
            nextFrame(FRAME_INTERVAL.toFloat())

            invalidate()
        }, {
            // An error ends the stream; sparkling stays stopped until the view is attached again.
            Timber.w(it, "Error while sparkling")
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Stops the interval when the view leaves the window so the newThread timer does not keep
        // ticking against a detached view.
        if (subscription != null && subscription?.isUnsubscribed != true) {
            subscription?.unsubscribe()
            subscription = null
        }
    }

    override fun onDraw(canvas: Canvas?) {
        // Only stars holding a position are drawn; inactive stars keep stale positions that must
        // not be shown.
        stars.filter { it.isActive }.forEach {
            canvas?.drawBitmap(it.bitmap, it.position.x, it.position.y, it.paint)
        }

        super.onDraw(canvas)
    }

    /**
     * Sets the stars that can be used in this canvas
     *
     * @param whiteCount Int
     * @param pinkCount Int
     * @param orangeCount Int
     * @param blueCount Int
     */
    fun setStars(whiteCount: Int, pinkCount: Int, orangeCount: Int, blueCount: Int) {
        (0..whiteCount - 1).forEach {
            // Stars are appended, so calling setStars again adds to the existing set rather than
            // replacing it.
            stars.add(Star(StarType.CROSS, crossStarBitmap, colorFilters))
        }

        (0..pinkCount - 1).forEach {
            stars.add(Star(StarType.SPLASH, splashStarBitmap, colorFilters))
        }

        (0..orangeCount - 1).forEach {
            stars.add(Star(StarType.SHARP, sharpStarBitmap, colorFilters))
        }

        (0..blueCount - 1).forEach {
            stars.add(Star(StarType.DOT, dotStarBitmap, colorFilters))
        }

        (0 until stars.size).forEach {
            // Each star is moved to a random index in turn; a star may be visited twice or skipped
            // because indices shift as items move.
            val item = stars[it]
            stars.remove(item)

            // Index is within 0..size-1 after removal, so insertion never goes past the end; on an
            // empty list the loop does not run.
            stars.add((Math.random() * stars.size).toInt(), item)
        }
    }

    /**
     * Invoked each time a new frame is handled
     */
    fun nextFrame(frameStep: Float) {
        // Called on each frame of the pulse
        // Find star positions which are not active and position an unused star there
        stars.filter { !it.isActive }.forEach {
            // Recomputed per star because the previous iteration may have claimed a position.
            val availablePositions = starPositions.filter { !it.isActive }

            // With more stars than the twelve positions, the extra stars wait inactive until a
            // position frees up.
            if (availablePositions.size > 0) {
                val position = availablePositions[Math.round(Math.random() * (availablePositions.size - 1)).toInt()]

                it.position = position
                it.position.isActive = true
                it.isActive = true
            }
        }

        // Update the active stars
        stars.filter { it.isActive }.forEach {
            // Each frame adds 20/1800 of a pulse, so a star that starts at progress 0 lives about
            // 90 frames.
            it.progress = Math.min((frameStep / PULSE_TIME) + it.progress, 1f)

            // Clamping to 1 makes this exact comparison reliable; the star and its position are
            // freed together so both become reusable next frame.
            if (it.progress == 1f) {
                it.progress = 0f
                it.isActive = false
                it.position.isActive = false
            } else {
                // Sine of pi times progress fades in and out, peaking at full alpha at progress
                // 0.5 and reaching 0 at both ends.
                it.paint.alpha = Math.round(255 * Math.sin(Math.PI * it.progress).toFloat())
            }
        }
    }
}
