/*
 * Merges the fetched aggregates into the activity's cached history and returns that same cache
 * object. The merge receives null when the response or its history is missing.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.History
import com.cyderel.spirefit.components.HistoryResponse
import rx.functions.Func1

internal class MainActivityFetchHistoryMerge(private val owner: MainActivityFetchHistory) : Func1<HistoryResponse?, History> {
    override fun call(it: HistoryResponse?): History {
        owner.activity.cachedHistory.mergeRecords(it?.history?.aggregates)
        return owner.activity.cachedHistory
    }

}
