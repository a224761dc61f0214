// Stand-in for the device side of Google Fit: the step history and the app's access to it. The host's
// side (a test, the launcher) records steps and may withdraw access; the RxFit stand-in answers from here.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class FitnessStore {
	private static final List<long[]> records = new ArrayList<>();
	private static boolean accessGranted = true;
	private static boolean disabledByApp;

	private FitnessStore() {}

	/** Host side: the device counted {@code steps} steps between the two times (epoch millis). */
	public static synchronized void recordSteps(long startMillis, long endMillis, int steps) {
		records.add(new long[] {startMillis, endMillis, steps});
	}

	/** Host side: forgets every recorded step. */
	public static synchronized void clearSteps() { records.clear(); }

	/** Host side: false withdraws the app's access to Fit (connections and consent then fail); true restores it. */
	public static synchronized void setAccessGranted(boolean granted) { accessGranted = granted; }

	/**
	 * A connection succeeds while the host grants access. After Config.disableFit only a connection that
	 * may ask the user (resolve) gives consent again.
	 */
	public static synchronized boolean connect(boolean resolve) {
		if (!accessGranted) return false;
		if (resolve) disabledByApp = false;
		return !disabledByApp;
	}

	/** The app revoked its own Fit consent. */
	public static synchronized void disableFit() { disabledByApp = true; }

	/** Sums the recorded deltas whose start falls in each bucket of the request's time range. */
	public static synchronized DataReadResult read(DataReadRequest request) {
		long start = request.getStartTime(TimeUnit.MILLISECONDS), end = request.getEndTime(TimeUnit.MILLISECONDS);
		long length = request.getBucketDuration(TimeUnit.MILLISECONDS);
		if (length <= 0) length = Math.max(1, end - start);
		List<Bucket> buckets = new ArrayList<>();
		for (long bucketStart = start; bucketStart < end; bucketStart += length) {
			long bucketEnd = Math.min(bucketStart + length, end);
			int sum = 0;
			for (long[] r : records) if (r[0] >= bucketStart && r[0] < bucketEnd) sum += (int) r[2];
			List<DataPoint> points = sum > 0 ? Collections.singletonList(new DataPoint(sum)) : Collections.<DataPoint>emptyList();
			buckets.add(new Bucket(bucketStart, bucketEnd, Collections.singletonList(new DataSet(points))));
		}
		return new DataReadResult(buckets);
	}

	/** The recorded step deltas, in recording order. */
	public static synchronized List<DataPoint> dataPoints() {
		List<DataPoint> points = new ArrayList<>();
		for (long[] r : records) points.add(new DataPoint((int) r[2]));
		return points;
	}
}
