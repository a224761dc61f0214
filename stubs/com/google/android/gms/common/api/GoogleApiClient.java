// Stand-in for Google Play services' GoogleApiClient: a client that connects on request and never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	private volatile boolean connected;

	public boolean isConnected() { return connected; }

	/**
	 * Connects at once, unlike Play services, where connect is asynchronous and may fail.
	 */
	public void connect() { connected = true; }

	public void disconnect() { connected = false; }

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		public Builder(Context context) {}

		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) { return this; }

		public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) { return this; }

		public GoogleApiClient build() { return new GoogleApiClient(); }
	}
}
