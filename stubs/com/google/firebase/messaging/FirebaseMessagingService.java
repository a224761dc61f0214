// Stand-in for Firebase's FirebaseMessagingService: the host's side delivers messages by calling
// onMessageReceived with a RemoteMessage it builds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage remoteMessage) {}

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
