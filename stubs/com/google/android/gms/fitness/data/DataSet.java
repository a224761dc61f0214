// Stand-in for Google Fit's DataSet: the data points of one bucket.
package com.google.android.gms.fitness.data;

import java.util.List;

public final class DataSet {
	private final List<DataPoint> dataPoints;

	public DataSet(List<DataPoint> dataPoints) { this.dataPoints = dataPoints; }

	public List<DataPoint> getDataPoints() { return dataPoints; }
}
