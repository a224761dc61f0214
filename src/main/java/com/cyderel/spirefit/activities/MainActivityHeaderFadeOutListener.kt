/*
 * Clears the shared animating flag when the header's fade to transparent ends, letting later
 * scroll events start a new fade.
 */
package com.cyderel.spirefit.activities

import android.animation.Animator

internal class MainActivityHeaderFadeOutListener(private val owner: MainActivityHeaderFadeOnScroll) : Animator.AnimatorListener {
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
