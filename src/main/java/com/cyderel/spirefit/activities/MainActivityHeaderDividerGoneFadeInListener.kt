/*
 * Clears the shared animating flag when the fade-in started for an off-screen divider ends,
 * letting the scroll listener animate again; the other callbacks are empty.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator

internal class MainActivityHeaderDividerGoneFadeInListener(private val owner: MainActivityHeaderFadeOnScroll) : Animator.AnimatorListener {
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
