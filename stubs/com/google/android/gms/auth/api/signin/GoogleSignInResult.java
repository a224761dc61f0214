// Stand-in for Google sign-in's GoogleSignInResult: a status and, on success, the account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
	private final GoogleSignInAccount account;
	private final Status status;

	GoogleSignInResult(GoogleSignInAccount account, Status status) {
		this.account = account;
		this.status = status;
	}

	public boolean isSuccess() { return status.isSuccess(); }

	public GoogleSignInAccount getSignInAccount() { return account; }

	public Status getStatus() { return status; }
}
