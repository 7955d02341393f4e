/*
 * Drives MessagingService through the stub FirebaseMessagingService, which uses the intent's
 * action to choose between onNewToken and onMessageReceived. The tests then check the token file
 * and the service's log lines.
 */
package com.aldelio

import android.app.NotificationManager
import android.content.Intent
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

	private val app = RuntimeEnvironment.getApplication()
	private val tokenFile = File(app.filesDir, "fcm_token.txt")

	/** Hands the intent to MessagingService as the push service does. */
	private fun deliver(intent: Intent) =
		Robolectric.buildService(MessagingService::class.java, intent).create().startCommand(0, 1)

	private fun newToken(token: String) =
		deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))

	private fun logs() = ShadowLog.getLogsForTag("MessagingService")

	@Test
	fun refreshedTokenReplacesTheSavedOne() {
		// The first token is longer than the second, so a write that only overwrote a prefix would
		// leave a tail behind.
		newToken("first-token-which-is-longer")
		newToken("second-token")
		assertEquals("second-token", tokenFile.readText())
	}

	@Test
	fun tokenWriteFailureIsLoggedNotThrown() {
		// A directory at the token file's path makes writeText fail, and the service must catch
		// and log that failure.
		tokenFile.mkdirs()
		newToken("token")
		assertTrue(logs().any { it.type == Log.ERROR && it.msg == "[onNewToken] saveToken() failed" })
	}

	@Test
	fun pushMessageIsLoggedAndNoNotificationBuilt() {
		// With no action set, the stub treats the extras as a message: the gcm.notification keys
		// become its notification and the rest its data.
		deliver(
			Intent().putExtra("from", "sender-1")
				.putExtra("gcm.notification.title", "Daily reward").putExtra("gcm.notification.body", "Come back")
				.putExtra("level", "3").putExtra("reward", "gems")
		)
		val messages = logs().map { it.msg }
		assertTrue(messages.contains("[onMessageReceived] from: sender-1"))
		assertTrue(messages.contains("[onMessageReceived] title: Daily reward, body: Come back"))
		// The data map's order is not fixed, so each entry is checked on its own.
		val data = messages.single { it.startsWith("[onMessageReceived] data: ") }
		assertTrue(data.contains("level=3") && data.contains("reward=gems"))
		val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
		assertTrue(notifications.isEmpty())
	}
}
