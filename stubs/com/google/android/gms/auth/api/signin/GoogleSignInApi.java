// Stand-in for Google sign-in (Auth.GoogleSignInApi). The sign-in screen is the host's side: it sets
// signInEmail (or signInCancelled) and delivers any non-null result Intent for the request code the app
// used; the account then carries the id token "google-token:<email>".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
	/** Host side: the account the next sign-in returns. */
	public static volatile String signInEmail = "fit.user@mail.example";
	/** Host side: when set, sign-ins report a cancel. */
	public static volatile boolean signInCancelled;

	public void signOut(GoogleApiClient client) {}

	public Intent getSignInIntent(GoogleApiClient client) { return new Intent(ACTION_SIGN_IN); }

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String email = signInEmail;
		if (data == null || signInCancelled || email == null)
			return new GoogleSignInResult(null, new Status(12501, "Sign-in cancelled"));
		return new GoogleSignInResult(new GoogleSignInAccount("google-token:" + email), new Status(0, "OK"));
	}
}
