/*
 * Subscribes to the splash view's loading stream until the activity is destroyed, ignoring ticks
 * and errors, then stops the splash animation.
 */
package com.cyderel.spirefit.activities

import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindUntilEvent
import rx.functions.Action0

internal class LoadingAnimationAction(private val activity: WelcomeActivity) : Action0 {
    override fun call() {
        // If loadingObservable is null, nothing subscribes and LoadingDoneAction never runs.
        activity.ui.splashHex.loadingObservable?.bindUntilEvent(activity, ActivityEvent.DESTROY)?.subscribe(LoadingTickAction,
                LoadingErrorAction,
                LoadingDoneAction(activity))
        activity.ui.splashHex.stopAnimation()
    }
}
