/*
 * Unity host activity that adds Firebase Cloud Messaging setup on top of the prime31 native
 * activity. On creation it starts the one-time analytics report and quits any Unity player already
 * held. It then lets the superclass initialise, registers the notification channel on Android O
 * and later, and finally requests the messaging token, which TokenHelper writes into the app's
 * files directory. When a new intent reaches the running activity, its extras are logged. The
 * intent is then repackaged under the receive action and queued to MessageForwardingService, so
 * the messaging library still sees a notification tap that reopens the activity.
 */
package com.aldelio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.MessageForwardingService
import com.prime31.UnityPlayerNativeActivity

class MessagingAndPrime31UnityPlayerActivity : UnityPlayerNativeActivity() {

	companion object {

		private const val TAG = "MessagingAndPrime31UnityPlayerActivity"

		@Suppress("ConstPropertyName")
		private const val DEVELOPER_MODE = false
	}

	override fun onNewIntent(intent: Intent) {
		Log.i(TAG, "[onNewIntent]")

		try {
			// Builds one "key: value" string per extra and logs them joined with commas; a null
			// extras bundle skips the log. The catch keeps a failing read from stopping the
			// forwarding below.
			intent.extras?.keySet()?.map {"$it: ${intent.extras?.get(it)}"}
				?.let { keysData -> Log.d(TAG, "[onNewIntent] ${keysData.joinToString()}") }
		} catch (e: Throwable) {
			Log.e(TAG, "[onNewIntent] getExtras() failed", e)
		}

		val forwardIntent = Intent(this, MessageForwardingService::class.java)
		// The forwarded intent copies the original extras and data URI under the receive action
		// used for incoming messages.
		forwardIntent.action = "com.google.android.c2dm.intent.RECEIVE"
		forwardIntent.putExtras(intent)
		forwardIntent.data = intent.data

		try {
			val notificationId = intent.extras?.getString("m_id")
			if (notificationId != null) {
				// Writes m_id onto the activity's current intent (this.intent, not the incoming
				// one), so later reads of getIntent() see the id from the newest intent; without
				// m_id the current intent is left as it was.
				this.intent.putExtra("m_id", notificationId)
			}
			MessageForwardingService.enqueueWork(this, forwardIntent)
		} catch (e: Throwable) {
			Log.e(TAG, "[onNewIntent] Failed starting service", e)
		}
	}

	override fun onPause() {
		Log.i(TAG, "[onPause]")
		try {
			// A failing superclass pause is logged and swallowed instead of crashing the activity.
			super.onPause()
		} catch (e: Throwable) {
			Log.e(TAG, "UnityPlayerNativeActivity.onPause() failed", e)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		Log.i(TAG, "[onCreate]")

		// Runs before super.onCreate; UserExperienceAnalytics keeps its own flag, so repeated
		// creations in one process start at most one report.
		UserExperienceAnalytics.send(applicationContext)

		// An existing Unity player on this instance is quit and cleared before the superclass sets
		// one up again.
		if (mUnityPlayer != null) {
			mUnityPlayer.quit()
			mUnityPlayer = null
		}

		// first init, then createNotificationChannel, then getToken
		super.onCreate(savedInstanceState)

		// The id fcm_default_channel is the same one MessagingService posts to; creating a channel
		// whose id already exists does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				val notificationManager = getSystemService(NotificationManager::class.java)
				if (notificationManager != null) {
					val channelId = "fcm_default_channel"
					val channelName = "Reminder"
					val channel = NotificationChannel(
						channelId,
						channelName,
						NotificationManager.IMPORTANCE_DEFAULT
					)

					Log.i(
						TAG, "[onCreate] Creating notification channel"
								+ ". channelId: " + channelId
								+ ", channelName: " + channelName
					)
					notificationManager.createNotificationChannel(channel)
				}
			} catch (e: Throwable) {
				Log.e(TAG, "createNotificationChannel() failed", e)
				// A failure is logged and shown as a long toast, and startup continues.
				Toast.makeText(baseContext, e.toString(), Toast.LENGTH_LONG).show()
			}
		}

		try {
			// The token request is asynchronous, so the listener runs after onCreate has returned.
			// A failed task or a null or blank token is logged, and nothing is saved.
			FirebaseMessaging.getInstance().token.addOnCompleteListener {

				// Called on Android UI thread

				val methodName = "onCreate+OnCompleteListener"
				if (!it.isSuccessful) {
					Log.w(TAG, "[$methodName] getInstanceId() failed", it.exception)
					return@addOnCompleteListener
				}

				val token = it.result
				if (token.isNullOrBlank()) {
					Log.w(TAG, "[$methodName] isNullOrBlank: true")
					return@addOnCompleteListener
				}

				Log.i(TAG, "[$methodName] token: $token")

				try {
					// Save failures are only logged; MessagingService.onNewToken writes through
					// the same helper when the token changes.
					TokenHelper.saveToken(filesDir, token)
				} catch (e: Throwable) {
					Log.e(TAG, "[$methodName] saveToken() failed", e)
				}
			}
		} catch (e: Throwable) {
			Log.e(TAG, "getInstanceId() failed", e)
			Toast.makeText(baseContext, e.toString(), Toast.LENGTH_LONG).show()
		}

		try {
			// Logs the launch intent's extras the same way onNewIntent does.
			intent.extras?.keySet()?.map {"$it: ${intent.extras?.get(it)}"}
				?.let { keysData -> Log.d(TAG, "[onCreate] ${keysData.joinToString()}") }
		} catch (e: Throwable) {
			Log.e(TAG, "[onCreate] getExtras() failed", e)
		}
	}
}
