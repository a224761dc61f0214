// Stand-in for Google Play services' Api descriptor and its option kinds.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
	public Api(String name) {}

	public interface ApiOptions {
		interface HasOptions extends ApiOptions {}
		interface NotRequiredOptions extends ApiOptions {}
		final class NoOptions implements NotRequiredOptions { private NoOptions() {} }
	}
}
