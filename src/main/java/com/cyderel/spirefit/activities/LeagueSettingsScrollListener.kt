/*
 * Fades a header background in or out as the page scrolls, based on where a reference view sits on
 * screen. On each scroll event the listener measures the reference view's visible rectangle and
 * compares its top with the activity's stored resting position. The header goes opaque when that
 * view has moved more than 5 dip above rest or cannot be seen, and transparent otherwise. A shared
 * animating flag is set before a fade starts and cleared when it ends, so scroll events that
 * arrive mid-fade start nothing new.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator
import android.graphics.Rect
import com.cyderel.spirefit.views.OpenScrollView
import org.jetbrains.anko.dip

/**
 * layoutRect is refilled on every scroll event, and the fade state is read and written through
 * isAnimating and setAnimating so it is shared with whoever else holds it.
 */
class ScrollAction(private val activity: LeagueSettingsActivity,
                   private val layoutRect: Rect,
                   private val isAnimating: () -> Boolean,
                   private val setAnimating: (Boolean) -> Unit) : OpenScrollView.OnScrollListener {
    /**
     * The scroll offsets passed in are not used; the position comes from the reference view's
     * global rectangle instead.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Fade the header background in once the reference view has scrolled past its resting position or out of sight
        val isVisible = this.activity.mainUi.scrollReferenceView.getGlobalVisibleRect(this.layoutRect)
        // Example at a density where dip(5) is 10 px, with a resting position of 400: a top of 385
        // gives -15, below -10, so the header fades in; a top of 395 gives -5 and falls through to
        // the fade-out branch.
        if (isVisible && this.layoutRect.top - this.activity.referenceLayoutPosition < -this.activity.dip(5)) {
            // Skipping when the header is already opaque or mid-fade stops each scroll tick from
            // restarting the animation.
            if (!this.isAnimating() && this.activity.mainUi.headerBackgroundView.alpha != 1f) {
                this.setAnimating(true)

                val animationListener = object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    // Clearing the flag here lets later scroll events start another fade.
                    override fun onAnimationEnd(animation: Animator?) {
                        this@ScrollAction.setAnimating(false)
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                }

                // Cancelling first drops any fade still running on the view before the new 300 ms
                // one replaces it.
                this.activity.mainUi.headerBackgroundView.animate().cancel()
                this.activity.mainUi.headerBackgroundView.animate()
                        .setDuration(300)
                        .alpha(1f)
                        .setListener(animationListener)
                        .start()
            }
        } else if (!isVisible) {
            if (!this.isAnimating() && this.activity.mainUi.headerBackgroundView.alpha != 1f) {
                this.setAnimating(true)

                val animationListener = object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        this@ScrollAction.setAnimating(false)
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                }

                this.activity.mainUi.headerBackgroundView.animate().cancel()
                this.activity.mainUi.headerBackgroundView.animate()
                        .setDuration(300)
                        .alpha(1f)
                        .setListener(animationListener)
                        .start()
            }
        } else if (!this.isAnimating() && this.activity.mainUi.headerBackgroundView.alpha != 0f) {
            // Reached only when the reference view is visible and within 5 dip of its resting
            // position, or below it, and the header is not yet transparent.
            this.setAnimating(true)

            val animationListener = object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    this@ScrollAction.setAnimating(false)
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            }

            this.activity.mainUi.headerBackgroundView.animate().cancel()
            this.activity.mainUi.headerBackgroundView.animate()
                    .setDuration(300)
                    .alpha(0f)
                    .setListener(animationListener)
                    .start()
        }
    }
}
