// Stand-in for Google Fit's DataReadResult: the buckets of a read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import java.util.List;

public final class DataReadResult {
	private final List<Bucket> buckets;

	public DataReadResult(List<Bucket> buckets) { this.buckets = buckets; }

	public List<Bucket> getBuckets() { return buckets; }
}
