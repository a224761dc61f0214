/*
 * Ignores its input and returns the getMyLeagues request, subscribed on the io scheduler with
 * results delivered on the Android main thread.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.LeaguesResponse
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

object LeagueUpdateObservable: Func1<Any?, Observable<LeaguesResponse>> {
    override fun call(it: Any?): Observable<LeaguesResponse> {
        return Core.api.service.getMyLeagues().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
