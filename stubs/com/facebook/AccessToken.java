// Stand-in for the Facebook SDK's AccessToken: the current login's token string.
package com.facebook;

public final class AccessToken {
	private static volatile AccessToken current;
	private final String token;

	public AccessToken(String token) { this.token = token; }

	public String getToken() { return token; }

	public static AccessToken getCurrentAccessToken() { return current; }

	public static void setCurrentAccessToken(AccessToken accessToken) { current = accessToken; }
}
