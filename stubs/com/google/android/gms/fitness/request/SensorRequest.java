// Stand-in for Google Fit's SensorRequest and its builder.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;
import java.util.concurrent.TimeUnit;

public final class SensorRequest {
	private SensorRequest() {}

	public static final class Builder {
		public Builder setDataType(DataType dataType) { return this; }

		public Builder setSamplingRate(long interval, TimeUnit unit) { return this; }

		/**
		 * Needs no data type, unlike Google Fit.
		 */
		public SensorRequest build() { return new SensorRequest(); }
	}
}
