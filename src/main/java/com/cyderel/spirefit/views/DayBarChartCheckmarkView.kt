/*
 * Keeps a list of checkmarks in step with a list of coordinates and draws each one through a
 * shared CheckmarkRenderer. renderCheckmarks reuses checkmarks whose position matches exactly,
 * adds new ones for new positions and drops any left unflagged. When something needs animating, it
 * subscribes to a 20 ms main-thread ticker that moves each unfinished checkmark's progress towards
 * 1 and redraws. Once nothing is left to animate for KEEP_ALIVE milliseconds, the ticker
 * unsubscribes itself, so the next call can start it again.
 */
package com.cyderel.spirefit.views

import android.content.Context
import android.graphics.Canvas
import android.view.View
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.utilities.CheckmarkRenderer
import org.joda.time.DateTime
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class DayBarChartCheckmarkView constructor(context: Context) : View(context) {

    /**
     * Held so renderCheckmarks starts a ticker only when none is running, and so the ticker can
     * cancel itself.
     */
    private var animateSubscription: Subscription? = null
    /**
     * Milliseconds the ticker keeps running after the last animation step before it unsubscribes.
     */
    private val KEEP_ALIVE: Int = 2000
    private val ANIM_DURATION: Int = 700

    private val checkmarks: MutableList<CheckmarkRenderer.Checkmark> = mutableListOf()
    var renderer: CheckmarkRenderer
    var animateCheckmarks: Boolean = true
    /**
     * Cold interval, so each subscribe starts a new 20 ms tick sequence, and each tick adds 20f /
     * ANIM_DURATION of progress.
     */
    private var animator: Observable<Long>? = Observable.interval(20, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())

    init {
        renderer = CheckmarkRenderer(context, Core.theme, 0f)
    }

    override fun onDraw(canvas: Canvas) {
        checkmarks.forEach {
            renderer.draw(canvas, 255, it)
        }

        super.onDraw(canvas)
    }

    fun clearAll() {
        checkmarks.clear()
        invalidate()
    }

    /**
     * Each inner list holds x at index 0 and y at index 1, and an x of -1f means the slot has no
     * checkmark.
     */
    fun renderCheckmarks(coordArray: List<List<Float>>, circleRadius: Float) {

        var isAnyCheckmarkAnimating = false
        // Captured by the ticker lambda, which updates it on each animation step to track idle
        // time.
        var lastAnimation = DateTime.now().millis

        renderer.circleRadius = circleRadius

        // Clears the flag so that, after the loop, only checkmarks matched again can survive the
        // removeAll below.
        checkmarks.forEach {
            it.isRendered = false
        }

        coordArray.forEach {
            if (it[0] != -1f) {
                // Matches on exact float equality, so coordinates must be reproduced identically
                // between calls to be reused.
                var checkmark = checkmarks.findLast {match -> it[0] == match.x && it[1] == match.y}

                if (checkmark == null) {
                    checkmark = CheckmarkRenderer.Checkmark(it[0], it[1])
                    checkmarks.add(checkmark)
                    isAnyCheckmarkAnimating = true
                } else {
                    checkmark.isRendered = true
                    if (checkmark.isAnimatedIn) {
                        isAnyCheckmarkAnimating = true
                    }
                }

                // With animation off, each checkmark is drawn at full progress and no ticker is
                // started.
                if (!animateCheckmarks) {
                    checkmark?.animationProgress = 1f
                    isAnyCheckmarkAnimating = false
                }
            }
        }

        checkmarks.removeAll { !it.isRendered }

        // The isUnsubscribed check lets a ticker that stopped itself be replaced by a new one.
        if (animateCheckmarks && isAnyCheckmarkAnimating && (animateSubscription == null || animateSubscription!!.isUnsubscribed)) {
            animateSubscription = animator?.subscribe({

                // Animate the empty circle
                val animatingCheckmarks = checkmarks.filter { !it.isAnimatedIn }

                if (animatingCheckmarks.isNotEmpty()) {

                    animatingCheckmarks.forEach {
                        // Starting from 0, 35 steps of 20/700 give about 0.99995, within 0.001 of
                        // 1, so the next tick snaps it to 1 and marks it done.
                        if (Math.abs(it.animationProgress - 1f) < 0.001f) {
                            it.isAnimatedIn = true
                            it.animationProgress = 1f
                        } else {
                            it.animationProgress += 20f / ANIM_DURATION
                        }
                    }

                    invalidate()
                    lastAnimation = DateTime.now().millis

                    // After a period of time, unsubscribe from the observer so we stop updating the UI
                } else if (lastAnimation + KEEP_ALIVE < DateTime.now().millis) {
                    animateSubscription?.unsubscribe()
                }
            }, {})
        }
    }
}
