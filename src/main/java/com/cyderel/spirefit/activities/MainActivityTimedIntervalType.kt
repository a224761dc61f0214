/*
 * Maps every activity lifecycle event to the timed-interval data flow type, whichever event it
 * was.
 */
package com.cyderel.spirefit.activities

import com.trello.rxlifecycle.android.ActivityEvent
import rx.functions.Func1

internal object MainActivityTimedIntervalType : Func1<ActivityEvent, MainActivity.DataFlowTypes> {
    override fun call(it: ActivityEvent?) = MainActivity.DataFlowTypes.TIMED_INTERVAL

}
