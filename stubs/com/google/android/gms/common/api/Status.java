// Stand-in for Google Play services' Status: a status code (0 = success) with a message.
package com.google.android.gms.common.api;

public final class Status {
	private final int statusCode;
	private final String statusMessage;

	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public String getStatusMessage() { return statusMessage; }

	public boolean isSuccess() { return statusCode == 0; }
}
