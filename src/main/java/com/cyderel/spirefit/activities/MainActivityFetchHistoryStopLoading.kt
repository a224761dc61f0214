/*
 * Passes a history response through unchanged after calling the activity's stopLoading, which runs
 * even when the response is null.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.HistoryResponse
import rx.functions.Func1

internal class MainActivityFetchHistoryStopLoading(private val owner: MainActivityFetchHistory) : Func1<HistoryResponse?, HistoryResponse?> {
    override fun call(it: HistoryResponse?): HistoryResponse? {
        this.owner.activity.stopLoading()
        return it
    }

}
