/*
 * Fetches daily history on an IO thread and turns any failure into a null response. It then calls
 * the activity's stopLoading, merges the result into the activity's cached history, and emits that
 * cache on the main thread. Because errors become null, stopLoading still runs and the merge step
 * receives null.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.FitDataFlowContainer
import com.cyderel.spirefit.components.History
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.lang.kotlin.onErrorReturnNull
import rx.schedulers.Schedulers

internal class MainActivityFetchHistory(val activity: MainActivity) : Func1<FitDataFlowContainer, Observable<History>> {
    /**
     * The incoming container is not read; only the state of the cache decides how many days are
     * requested.
     */
    override fun call(it: FitDataFlowContainer): Observable<History> {
        // Only the last week is needed once some history is cached, otherwise load a full year
        return Core.api.service.getDailyHistory(if ((this.activity.cachedHistory.aggregates?.size
                        ?: 0) > 0) 7 else 365)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturnNull()
                .map(MainActivityFetchHistoryStopLoading(this))
                .observeOn(AndroidSchedulers.mainThread())
                .map(MainActivityFetchHistoryMerge(this))
    }

}
