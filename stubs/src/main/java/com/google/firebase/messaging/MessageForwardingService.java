// Stand-in for MessageForwardingService of Firebase's Unity plug-in, which no registry serves:
// it hands a message that reopened the app on to the game, which here means logging it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {

	private static final String TAG = "MessageForwardingService";

	public static void enqueueWork(Context context, Intent intent) {
		// Starts the intent to whatever target it names, while the plug-in queues it as work for
		// this service.
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RemoteMessage message = new RemoteMessage(intent.getExtras());
		Log.i(TAG, "[forward] from: " + message.getFrom() + ", data: " + message.getData());
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
