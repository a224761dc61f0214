/*
 * Bundles a result type with daily and hourly Aggregate lists, and partialClone builds a copy with
 * separate lists.
 */
package com.cyderel.spirefit.components

data class FitDataFlowContainer(
    var resultType: FitResultType? = null,
    var dailyRecords: MutableList<Aggregate>? = null,
    var hourlyRecords: MutableList<Aggregate>? = null
) {
    fun partialClone() : FitDataFlowContainer {
        var fitData = FitDataFlowContainer()
        fitData.resultType = resultType
        // The clone always gets non-null empty lists, even when the source lists are null.
        fitData.dailyRecords = arrayListOf()
        fitData.hourlyRecords = arrayListOf()

        // Each record is rebuilt from its four fields, so adding or removing clone entries leaves
        // the original lists unchanged.
        dailyRecords?.forEach {
            fitData.dailyRecords?.add(Aggregate(it.label, it.start_time, it.end_time, it.value))
        }
        hourlyRecords?.forEach {
            fitData.hourlyRecords?.add(Aggregate(it.label, it.start_time, it.end_time, it.value))
        }

        return fitData
    }
}
