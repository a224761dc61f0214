/*
 * On each scroll, fades the header background in or out depending on where the divider sits
 * relative to the cards' starting position. It also ends the hex collection's overlay state when
 * that state is not mid-transition. A Ref.BooleanRef shared with three listener classes stops
 * fades from overlapping: a fade sets it when it starts, and its listener clears it when the fade
 * ends.
 */
package com.cyderel.spirefit.activities

import android.graphics.Rect
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.dip

internal class MainActivityHeaderFadeOnScroll(private val activity: MainActivity, private val compSummaryRect: Rect, private val cardsInitialPosition: Int, val isAnimating: Ref.BooleanRef) : ViewTreeObserver.OnScrollChangedListener {
    override fun onScrollChanged() {
        // compSummaryRect is reused on every call and is filled with the divider's visible global
        // bounds; the call returns false when no part is visible.
        val isVisible = activity.mainUi.divider.getGlobalVisibleRect(compSummaryRect)
        when {
            // Example: at density 2 the threshold dip(8) is 16px, so a start of 500 and a top of
            // 480 gives -20 < -16, and the header fades in.
            isVisible && compSummaryRect.top - cardsInitialPosition < -activity.dip(8) -> {
                if (!isAnimating.element && activity.mainUi.headerBackgroundView.alpha != 1f) {
                    isAnimating.element = true
                    val anim = activity.mainUi.headerBackgroundView.animate()
                    // Cancelling first drops any running header animation before the new duration,
                    // target and listener are set.
                    anim.cancel()
                    anim.setDuration(150)
                    anim.alpha(1f)
                    anim.setListener(MainActivityHeaderFadeInListener(this))
                    anim.start()
                }
            }
            // An off-screen divider also makes the header fully opaque, but through its own
            // listener.
            !isVisible -> {
                if (!isAnimating.element && activity.mainUi.headerBackgroundView.alpha != 1f) {
                    isAnimating.element = true
                    val anim = activity.mainUi.headerBackgroundView.animate()
                    anim.cancel()
                    anim.setDuration(150)
                    anim.alpha(1f)
                    anim.setListener(MainActivityHeaderDividerGoneFadeInListener(this))
                    anim.start()
                }
            }
            else -> {
                // The fade-out runs only while the divider is visible and has scrolled less than
                // 8dp past the cards' starting position.
                if (!isAnimating.element && activity.mainUi.headerBackgroundView.alpha != 0f) {
                    isAnimating.element = true
                    val anim = activity.mainUi.headerBackgroundView.animate()
                    anim.cancel()
                    anim.setDuration(150)
                    anim.alpha(0f)
                    anim.setListener(MainActivityHeaderFadeOutListener(this))
                    anim.start()
                }
            }
        }

        // The overlay is left alone while it is still transitioning.
        if (activity.mainUi.hexViewCollection.isInOverlayState && !activity.mainUi.hexViewCollection.isInOverlayTransition()) {
            activity.mainUi.hexViewCollection.stopOverlayState()
        }
    }

}
