/*
 * Firebase messaging service that logs incoming messages and persists refreshed tokens.
 * onMessageReceived writes the sender, the notification title and body when present, and the data
 * payload to the log and posts nothing. onNewToken stores the token through TokenHelper in the
 * app's files directory, the same store the activity writes to on startup. sendNotification builds
 * and posts a notification whose tap opens MessagingAndPrime31UnityPlayerActivity.
 */
package com.aldelio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessagingService : FirebaseMessagingService() {
	companion object {
		private const val TAG = "MessagingService"
	}

	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		Log.i(TAG, "[onMessageReceived] from: ${remoteMessage.from}")

		val notification = remoteMessage.notification
		// Data-only messages carry no notification part, so only the data line is logged for them.
		if (notification != null) {
			Log.i(TAG, "[onMessageReceived] title: ${notification.title}, body: ${notification.body}")
		}

		Log.i(TAG, "[onMessageReceived] data: ${remoteMessage.data}")
	}

	override fun onNewToken(token: String) {
		Log.i(TAG, "[onNewToken] token: $token")

		try {
			// Errors are logged, not rethrown, so the callback itself never throws.
			TokenHelper.saveToken(filesDir, token)
		} catch (e: Throwable) {
			Log.e(TAG, "[onNewToken] saveToken() failed", e)
		}
	}

	@Suppress("unused")
	private fun sendNotification(notification: RemoteMessage.Notification) {
		Log.i(TAG, "[sendNotification] title: ${notification.title}, body: ${notification.body}")

		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel(
				"fcm_default_channel",
				"Gentle reminder",
				NotificationManager.IMPORTANCE_DEFAULT
			)
			notificationManager.createNotificationChannel(channel)
		}

		val builder = NotificationCompat.Builder(this, "fcm_default_channel")
			.setContentTitle(notification.title)
			.setContentText(notification.body)
			.setAutoCancel(true)

		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

		// Create an explicit intent for an Activity in your app
		val intent = Intent(this, MessagingAndPrime31UnityPlayerActivity::class.java).apply {
			// CLEAR_TOP removes activities above an existing instance of this activity in the
			// task.
			addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		}
		// Android 12 (S) and later require a mutability flag on PendingIntents, so FLAG_IMMUTABLE
		// is added there; FLAG_ONE_SHOT allows the intent to be sent only once.
		val pendingIntent: PendingIntent = PendingIntent.getActivity(
			this, 0, intent,
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
			} else {
				PendingIntent.FLAG_ONE_SHOT
			}
		)
		builder.setContentIntent(pendingIntent)

		Log.i(TAG, "[sendNotification] Setting notification icon...")
		// Looks up the drawable small_icon by name at runtime; a missing resource yields 0, which
		// is logged and then passed on as the icon.
		val icon = resources.getIdentifier("small_icon", "drawable", packageName)
		Log.i(TAG, "[sendNotification] icon: $icon")
		builder.setSmallIcon(icon)

		Log.i(TAG, "[sendNotification] Calling notify()...")
		// The fixed id 0 makes each new notification replace the previous one.
		notificationManager.notify(0, builder.build())
	}
}
