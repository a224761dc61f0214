// Stand-in for Google Fit's Fitness entry point: the API descriptors the app asks RxFit for.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {
	public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = new Api<>("Fitness.HISTORY_API");
	public static final Api<Api.ApiOptions.NoOptions> RECORDING_API = new Api<>("Fitness.RECORDING_API");
	public static final Api<Api.ApiOptions.NoOptions> CONFIG_API = new Api<>("Fitness.CONFIG_API");
	public static final Api<Api.ApiOptions.NoOptions> SENSORS_API = new Api<>("Fitness.SENSORS_API");

	private Fitness() {}
}
