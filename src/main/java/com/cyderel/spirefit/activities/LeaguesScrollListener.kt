/*
 * Animates a header background's alpha to 1 or 0 as the screen scrolls, depending on where a
 * reference view sits relative to the activity's referenceLayoutPosition. Each scroll event reads
 * the reference view's on-screen rectangle into layoutRect and picks one of three branches, each
 * of which runs a 300 ms alpha animation. The isAnimating flag lives in a Ref so it is shared with
 * whoever built the listener. It is set before an animation starts and cleared in onAnimationEnd,
 * so scroll events arriving mid-animation start nothing new.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator
import android.graphics.Rect
import com.cyderel.spirefit.views.OpenScrollView
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.dip

class LeaguesScrollListener(private val activity: LeaguesActivity,
                            private val layoutRect: Rect,
                            private val isAnimating: Ref.BooleanRef): OpenScrollView.OnScrollListener {
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Header background fades in once the reference view has scrolled up past its start or out of sight, and fades out otherwise
        val isVisible = activity.mainUi.scrollReferenceView.getGlobalVisibleRect(layoutRect)
        // getGlobalVisibleRect overwrites layoutRect with the view's visible area in screen
        // coordinates and returns false when none of it shows. With referenceLayoutPosition 200
        // and dip(5) = 10, a top of 185 gives -15 and fades in, while a top of 190 gives -10 and
        // falls to the fade-out branch.
        if (isVisible && (layoutRect.top - activity.referenceLayoutPosition) < -activity.dip(5)) {
            // Skipped while another animation runs or when alpha is already 1, so repeated scroll
            // events don't restart it.
            if (!isAnimating.element && activity.mainUi.headerBackgroundView.alpha != 1f) {
                isAnimating.element = true
                activity.mainUi.headerBackgroundView.animate().run {
                    cancel()
                    duration = 300
                    alpha(1f)
                    setListener(object: Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            isAnimating.element = false
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                    })
                    start()
                }
            }
        } else if (!isVisible) {
            if (!isAnimating.element && activity.mainUi.headerBackgroundView.alpha != 1f) {
                isAnimating.element = true
                activity.mainUi.headerBackgroundView.animate().run {
                    // cancel() stops any alpha animation still pending on this view before the new
                    // target is set.
                    cancel()
                    duration = 300
                    alpha(1f)
                    setListener(object: Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            isAnimating.element = false
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                    })
                    start()
                }
            }
        } else if (!isAnimating.element && activity.mainUi.headerBackgroundView.alpha != 0f) {
            isAnimating.element = true
            activity.mainUi.headerBackgroundView.animate().run {
                cancel()
                duration = 300
                alpha(0f)
                setListener(object: Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        isAnimating.element = false
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                })
                start()
            }
        }
    }
}
