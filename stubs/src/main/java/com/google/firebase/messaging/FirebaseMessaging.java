// Stand-in for Firebase Cloud Messaging's client, whose real one needs Google Play services and
// Google's servers: it issues this installation's token, made once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<String> getToken() {
		// Completes at once here, while Firebase's own task can complete later.
		return Tasks.forResult(token);
	}
}
