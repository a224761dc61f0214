/*
 * Shows two stacked hex views that pulse in opposite phase. startAnimation runs a 20 ms
 * main-thread timer whose ticks rescale both hexes, while stopAnimation only clears a flag so the
 * timer can end by itself. The animate and animationCompleted flags decide whether a new timer may
 * start and when the current one stops.
 */
package com.cyderel.spirefit.components.views

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import com.cyderel.spirefit.components.Core
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class DoubleHexView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : FrameLayout(ctx, attrs) {

    private lateinit var innerHex: HexView
    private lateinit var outerHex: HexView
    private var animate = false
    /**
     * Ticks per full pulse cycle at one tick every 20 ms, so the default period of 1500 gives 75.
     */
    private val animationStepCount: Float
        get() {
            return this.animationPeriod / 20.0f
        }
    private val interpolator = AccelerateDecelerateInterpolator()
    private val sharedObjectCache = SharedObjectCache()
    var animationCompleted = true
        private set
    var loadingObservable: Observable<Long>? = null

    var outerHexStartColor = Core.theme.logoHexGradientStart
    var outerHexEndColor = Core.theme.logoHexGradientEnd
    var innerHexStartColor = Core.theme.logoHexGradientStart
    var innerHexEndColor = Core.theme.logoHexGradientEnd
    var animationPeriod = 1500

    /**
     * This runs after the property initializers above, so the hexes take those colours once.
     * Changing the colour properties later does not reach the hexes.
     */
    init {
        innerHex = hexView {
            // Replaces the fresh cache made by the hexView builder so both hexes reuse the same
            // path effects.
            sharedObjectCache = this@DoubleHexView.sharedObjectCache
            gradientStartColor = innerHexStartColor
            gradientEndColor = innerHexEndColor
            percentage = 1.0f
            scaleFactorAffectsAlpha = false
            includeShadow = false
        }.apply { updateScaleFactor(0.58f) }

        outerHex = hexView {
            sharedObjectCache = this@DoubleHexView.sharedObjectCache
            gradientStartColor = outerHexStartColor
            gradientEndColor = outerHexEndColor
            percentage = 1.0f
            scaleFactorAffectsAlpha = false
            alpha = 255
            includeShadow = false
        }
    }

    fun startAnimation(): Observable<Long>? {
        // A call made while running, or while winding down after stopAnimation, returns the
        // existing observable instead of starting a second timer.
        if (animate || !animationCompleted) return loadingObservable
        animate = true
        animationCompleted = false

        val millisecondInterval = 20.toLong()
        loadingObservable = Observable.interval(millisecondInterval, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .takeUntil {
                    animationCompleted
                }

        // Hexes pulse in opposite phase; the animation only ends at a half-cycle boundary after stopAnimation()
        loadingObservable?.subscribe {
            // With a period of 1500 the divisor is 37.5, which divides a whole tick count only at
            // 0, 75, 150 and so on. Tick 0 never completes because animate is still true then.
            animationCompleted = it % (animationStepCount * 0.5f) == 0.0f && !animate
            // Phase within the current cycle, from 0 up to just under 1. Sine of PI times the
            // phase rises to 1 mid-cycle and falls back, so tick 37 of 75 gives a phase of about
            // 0.49 and a sine of about 1.
            val piMultiplier = (it % animationStepCount / animationStepCount) * 1.0f
            val multiplier = interpolator.getInterpolation(sin(PI * piMultiplier).toFloat())
            // A multiplier of 0 puts the outer hex at scale 1.0 and the inner at 0.58, and a
            // multiplier of 1 swaps them.
            outerHex.updateScaleFactor(0.58f + (1.0f - multiplier) * 0.42f)
            innerHex.updateScaleFactor(0.58f + 0.42f * multiplier)
            outerHex.invalidate()
            innerHex.invalidate()
        }

        return loadingObservable
    }

    fun stopAnimation() {
        animate = false
    }
}
