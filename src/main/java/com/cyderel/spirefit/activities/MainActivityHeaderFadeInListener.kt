/*
 * Clears the shared animating flag when the header's scroll-triggered fade-in ends, so the scroll
 * listener can start its next animation.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator

internal class MainActivityHeaderFadeInListener(private val owner: MainActivityHeaderFadeOnScroll) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        this.owner.isAnimating.element = false
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }

}
