// Stand-in for the Facebook SDK's CallbackManager: passes activity results on to the login stand-in.
package com.facebook;

import android.content.Intent;
import com.facebook.login.LoginManager;

public final class CallbackManager {
	private CallbackManager() {}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	public static final class Factory {
		public static CallbackManager create() { return new CallbackManager(); }
	}
}
