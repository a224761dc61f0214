// Stand-in for Google Fit's DataReadRequest: an aggregate read over a time range, optionally bucketed by time.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
	private final long startMillis, endMillis, bucketMillis;

	private DataReadRequest(long startMillis, long endMillis, long bucketMillis) {
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		this.bucketMillis = bucketMillis;
	}

	public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }

	public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }

	/** 0 when the request is not bucketed. */
	public long getBucketDuration(TimeUnit unit) { return unit.convert(bucketMillis, TimeUnit.MILLISECONDS); }

	public static final class Builder {
		private long startMillis, endMillis, bucketMillis;

		/**
		 * Records no type, unlike Google Fit, which aggregates the given one.
		 */
		public Builder aggregate(DataType inputType, DataType outputType) { return this; }

		public Builder aggregate(DataSource source, DataType outputType) { return this; }

		public Builder bucketByTime(int duration, TimeUnit unit) { bucketMillis = unit.toMillis(duration); return this; }

		public Builder enableServerQueries() { return this; }

		public Builder setTimeRange(long start, long end, TimeUnit unit) {
			startMillis = unit.toMillis(start);
			endMillis = unit.toMillis(end);
			return this;
		}

		/**
		 * Checks nothing; Google Fit rejects a missing or empty time range.
		 */
		public DataReadRequest build() { return new DataReadRequest(startMillis, endMillis, bucketMillis); }
	}
}
