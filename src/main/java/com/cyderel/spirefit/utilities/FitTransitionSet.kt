/*
 * Builds a transition set from slide-fade and moving-view sub-sets, each with its own targets,
 * delay and duration. The constructor fixes a default interpolator, slide edge and slide distance;
 * init builds one default SlideDistance and one Fade, which are cloned rather than shared whenever
 * a sub-set needs them. Every add method creates a nested TransitionSet whose parts run together
 * and adds it to this set. This set keeps TransitionSet's default ordering, which runs children
 * together, so each sub-set is staggered only by its own startDelay.
 */
package com.cyderel.spirefit.utilities

import android.transition.ChangeBounds
import android.transition.ChangeClipBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator

import com.cyderel.spirefit.transitions.SlideDistance

class FitTransitionSet(var defaultInterpolator: DecelerateInterpolator = DecelerateInterpolator(),
                       var defaultEdge: Int = Gravity.BOTTOM,
                       var defaultDistance: Int = 0
) : TransitionSet() {
    private val defaultSlideTransition: SlideDistance
    private val defaultFadeTransition: Fade

    init {
        defaultSlideTransition = SlideDistance(defaultEdge, defaultDistance)
        defaultFadeTransition = Fade()
    }

    /**
     * Example: delay 100 and duration 300 with default edge and distance give a cloned default
     * slide plus a cloned fade on the target, running from 100 ms to 400 ms after start.
     */
    fun addSlideFadeTransition(target: View? = null,
                               targetName: String? = null,
                               delay: Long,
                               duration: Long,
                               slideEdge: Int = defaultEdge,
                               distance: Int = defaultDistance
    ) {
        val set = TransitionSet()
        // A copy of the default slide is used when the arguments match the defaults, so no two sets
        // share a transition.
        // Otherwise a new SlideDistance is built for this call.
        val slide = if (slideEdge == defaultEdge && distance == defaultDistance) {
            defaultSlideTransition.clone()
        } else {
            SlideDistance(slideEdge, distance)
        }

        set.addTransition(slide)
        // Every slide-fade set adds its own copy of the default Fade.
        set.addTransition(defaultFadeTransition.clone())
        set.ordering = TransitionSet.ORDERING_TOGETHER
        set.duration = duration
        set.startDelay = delay
        set.interpolator = defaultInterpolator
        // A non-null targetName wins and the View argument is then ignored.
        if (targetName != null) {
            set.addTarget(targetName)
        } else {
            set.addTarget(target)
        }
        this.addTransition(set)
    }

    /**
     * Animates a view's bounds, transform and clip bounds at once, so a view can move and resize
     * between layouts.
     */
    fun addMovingViewTransition(target: View? = null,
                                targetName: String? = null,
                                delay: Long,
                                duration: Long) {
        val set = TransitionSet()
        set.ordering = TransitionSet.ORDERING_TOGETHER
        set.addTransition(ChangeBounds())
        set.addTransition(ChangeTransform())
        set.addTransition(ChangeClipBounds())
        set.interpolator = defaultInterpolator
        set.duration = duration
        set.startDelay = delay
        if (targetName != null) {
            set.addTarget(targetName)
        } else {
            set.addTarget(target)
        }
        this.addTransition(set)
    }
}
