/*
 * Predicate that lets only ActivityEvent.RESUME pass, reducing a lifecycle event stream to resume
 * events.
 */
package com.cyderel.spirefit.activities

import com.trello.rxlifecycle.android.ActivityEvent
import rx.functions.Func1

internal object SubscriptionsActivityResumeFilter : Func1<ActivityEvent, Boolean> {

    override fun call(it: ActivityEvent) = it == ActivityEvent.RESUME

}
