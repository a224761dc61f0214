// Stand-in for Google Fit's Bucket: one time slice of an aggregate read.
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Unlike Google Fit's Bucket, this stub has no activity or bucket type.
 */
public final class Bucket {
	private final long startMillis, endMillis;
	private final List<DataSet> dataSets;

	public Bucket(long startMillis, long endMillis, List<DataSet> dataSets) {
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		this.dataSets = dataSets;
	}

	public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }

	public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }

	public List<DataSet> getDataSets() { return dataSets; }
}
