/*
 * Orders aggregates by start time, latest first, by comparing b before a.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.Aggregate

internal class MainActivityNewestAggregateFirst : Comparator<Aggregate> {
    override fun compare(a: Aggregate, b: Aggregate) = compareValues(b.getStartTime(), a.getStartTime())
}
