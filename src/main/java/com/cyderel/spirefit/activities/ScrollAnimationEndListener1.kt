/*
 * Clears the owner's isAnimating flag in onAnimationEnd, which Android also calls after a cancel.
 * The start, repeat and cancel callbacks do nothing.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator

class ScrollAnimationEndListener1(private val outer: ScrollChangedOwner): Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {

    }

    override fun onAnimationEnd(animation: Animator?) {
        outer.isAnimating = false
    }

    override fun onAnimationCancel(animation: Animator?) {

    }

    override fun onAnimationStart(animation: Animator?) {

    }
}
