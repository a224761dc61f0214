// Stand-in for the Facebook SDK's LoginManager. Logging in starts an Intent (ACTION_LOGIN, nothing resolves
// it) for REQUEST_CODE; the host's side delivers the activity result. RESULT_OK signs in signInEmail with
// the access token "fb-token:<email>"; any other result, or signInCancelled, reports a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public final class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	public static final int REQUEST_CODE = 0xface;
	/** Host side: the account the next login returns. */
	public static volatile String signInEmail = "fit.user@mail.example";
	/** Host side: when set, logins report a cancel. */
	public static volatile boolean signInCancelled;

	private static final LoginManager instance = new LoginManager();
	private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

	private LoginManager() {}

	public static LoginManager getInstance() { return instance; }

	public void logOut() { AccessToken.setCurrentAccessToken(null); }

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
	}

	public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbacks.put(callbackManager, callback);
	}

	public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
		FacebookCallback<LoginResult> callback;
		synchronized (this) { callback = callbacks.get(callbackManager); }
		if (requestCode != REQUEST_CODE || callback == null) return false;
		String email = signInEmail;
		if (resultCode != Activity.RESULT_OK || signInCancelled || email == null) {
			callback.onCancel();
		} else {
			AccessToken token = new AccessToken("fb-token:" + email);
			AccessToken.setCurrentAccessToken(token);
			callback.onSuccess(new LoginResult(token));
		}
		return true;
	}
}
