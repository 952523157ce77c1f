// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push read from the extras of the intent it came in.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's message, this stub's notification holds only a body, and exists only when
 * that extra is present.
 */
public final class RemoteMessage {
	private final Bundle extras;

	public RemoteMessage(Bundle extras) {
		this.extras = extras == null ? new Bundle() : extras;
	}

	public String getFrom() {
		return extras.getString("from");
	}

	public Notification getNotification() {
		return extras.containsKey("gcm.notification.body") ? new Notification(extras.getString("gcm.notification.body")) : null;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : extras.keySet()) {
			if (!key.equals("from") && !key.equals("collapse_key") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
				data.put(key, String.valueOf(extras.get(key)));
			}
		}
		return data;
	}

	public static final class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
