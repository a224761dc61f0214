// Stand-in for Firebase's instance id: a random token, stable until deleteInstanceId.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String token;

	private FirebaseInstanceId() {}

	public static FirebaseInstanceId getInstance() { return instance; }

	/**
	 * Never null here; Firebase may return null while fetching.
	 */
	public synchronized String getToken() {
		if (token == null) token = UUID.randomUUID().toString();
		return token;
	}

	public synchronized void deleteInstanceId() throws IOException { token = null; }
}
