/*
 * Turns each appearing or disappearing view into one ObjectAnimator built by slide, on the X or Y
 * translation picked by the edge. The animator runs between the view's current translation and
 * that value shifted by the signed distance. When it ends, the translation is set back to the
 * starting value.
 */
package com.cyderel.spirefit.transitions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.transition.TransitionValues
import android.transition.Visibility
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A Slide that moves appearing and disappearing views only `distance` pixels from the given edge
 * (Gravity.LEFT, RIGHT, TOP or BOTTOM) instead of across the whole scene.
 */
class SlideDistance(private val slideEdge: Int, private val distance: Int) : Visibility() {

    override fun onAppear(sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?): Animator =
            slide(view, true)

    override fun onDisappear(sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?): Animator =
            slide(view, false)

    private fun slide(view: View, appear: Boolean): Animator {
        // Any edge other than LEFT or RIGHT, including TOP, BOTTOM or any other gravity value,
        // animates TRANSLATION_Y.
        val property = if (slideEdge == Gravity.LEFT || slideEdge == Gravity.RIGHT) View.TRANSLATION_X else View.TRANSLATION_Y
        val offset = (if (slideEdge == Gravity.LEFT || slideEdge == Gravity.TOP) -distance else distance).toFloat()
        val rest = property.get(view)
        // Example: TOP with distance 40 and rest 0 appears from -40 to 0 and disappears from 0 to
        // -40.
        val animator = ObjectAnimator.ofFloat(view, property, if (appear) rest + offset else rest, if (appear) rest else rest + offset)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = property.set(view, rest)
        })
        return animator
    }
}
