/*
 * Schedules WelcomeRenderRunnable on the splash view's queue to run after 200 milliseconds.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action0

internal class PostDelayedWelcomeAction(private val activity: WelcomeActivity) : Action0 {
    override fun call() {
        activity.ui.splashHex.postDelayed(WelcomeRenderRunnable(activity), 200)
    }

}
