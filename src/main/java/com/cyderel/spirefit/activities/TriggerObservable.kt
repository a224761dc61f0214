/*
 * Returns true only for ActivityEvent.RESUME, letting lifecycle filters pass just resume events.
 */
package com.cyderel.spirefit.activities

import com.trello.rxlifecycle.android.ActivityEvent
import rx.functions.Func1

object TriggerObservable: Func1<ActivityEvent, Boolean> {
    override fun call(it: ActivityEvent): Boolean {
        return it == ActivityEvent.RESUME
    }
}
