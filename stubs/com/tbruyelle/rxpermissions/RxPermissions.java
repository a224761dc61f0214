// Stand-in for RxPermissions (RxJava 1): reports each permission as the platform holds it
// (Context.checkSelfPermission); it shows no request dialog.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import rx.Observable;

public class RxPermissions {
	private final Context context;

	private RxPermissions(Context context) { this.context = context; }

	public static RxPermissions getInstance(Context context) { return new RxPermissions(context); }

	private boolean isGranted(String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Each upstream item becomes true when every permission is granted, else false. */
	public Observable.Transformer<Object, Boolean> ensure(final String... permissions) {
		return upstream -> upstream.map(item -> {
			for (String permission : permissions) if (!isGranted(permission)) return false;
			return true;
		});
	}

	/** Each upstream item becomes one Permission per permission, in the given order. */
	public Observable.Transformer<Object, Permission> ensureEach(final String... permissions) {
		return upstream -> upstream.flatMap(item -> Observable.from(permissions).map(p -> new Permission(p, isGranted(p))));
	}
}
