// Stand-in for Firebase's RemoteMessage: a message with an optional notification, built by the host's side.
package com.google.firebase.messaging;

public final class RemoteMessage {
	private final Notification notification;

	public RemoteMessage(Notification notification) { this.notification = notification; }

	public Notification getNotification() { return notification; }

	public static final class Notification {
		private final String title, body, tag;

		public Notification(String title, String body, String tag) {
			this.title = title;
			this.body = body;
			this.tag = tag;
		}

		public String getTitle() { return title; }

		public String getBody() { return body; }

		public String getTag() { return tag; }
	}
}
