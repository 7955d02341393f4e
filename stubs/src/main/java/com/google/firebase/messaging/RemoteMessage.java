// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message read from the extras the
// push service delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Bundle extras;

	public RemoteMessage(Bundle extras) {
		this.extras = extras != null ? extras : new Bundle();
	}

	public String getFrom() {
		return extras.getString("from");
	}

	public Notification getNotification() {
		String title = extras.getString("gcm.notification.title");
		String body = extras.getString("gcm.notification.body");
		return title == null && body == null ? null : new Notification(title, body);
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : extras.keySet()) {
			// Unlike Firebase, collapse_key and message_type stay in the data here, and values
			// that are not strings are kept as text.
			if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
				data.put(key, String.valueOf(extras.get(key)));
			}
		}
		return data;
	}

	public static class Notification {

		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
