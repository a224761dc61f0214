/*
 * Ignores its input and returns an API request for the current user, so it can follow any trigger
 * in a flatMap.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.UserResponse

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

internal object MeFetcher : Func1<Any?, Observable<UserResponse>> {
    override fun call(it: Any?): Observable<UserResponse> {
        // Each call makes a new request, which runs on the IO scheduler and delivers its result on
        // the main thread.
        return Core.api.service.getMe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
