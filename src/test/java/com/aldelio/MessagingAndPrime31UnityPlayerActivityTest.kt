/*
 * Checks the game activity under Robolectric. A normal launch must show the Unity player view,
 * create the reminder notification channel, save the stub's token to fcm_token.txt and log
 * onPause. A new intent that carries a message id must reach MessageForwardingService as a receive
 * intent, and the id must stay on the activity's intent.
 */
package com.aldelio

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.MessageForwardingService
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessagingAndPrime31UnityPlayerActivityTest {

	private val controller = Robolectric.buildActivity(MessagingAndPrime31UnityPlayerActivity::class.java)

	/**
	 * Sets the in-process guard so launches here skip sending analytics, and no local server is
	 * needed in this class.
	 */
	@Before
	fun noAnalytics() = setAnalyticsAlreadySent(true)

	@Test
	fun launchStartsGameCreatesChannelSavesTokenAndPauses() {
		val activity = controller.setup().get()

		val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
		assertTrue(content.getChildAt(0) is UnityPlayer)
		val channel = activity.getSystemService(NotificationManager::class.java)!!
			.getNotificationChannel("fcm_default_channel")
		assertEquals("Reminder", channel.name)
		// The stub gives one token for the whole process, so this is the value the launch should
		// have saved.
		assertEquals(
			FirebaseMessaging.getInstance().token.result,
			File(activity.filesDir, "fcm_token.txt").readText()
		)

		controller.pause()
		assertTrue(ShadowLog.getLogsForTag("MessagingAndPrime31UnityPlayerActivity").any { it.msg == "[onPause]" })
	}

	@Test
	fun reopenedFromNotificationForwardsMessageAndKeepsMessageId() {
		val activity = controller.setup().get()
		val uri = Uri.parse("game://reward")

		// newIntent hands this intent to the running activity, as if a tapped notification had
		// reopened it.
		controller.newIntent(Intent().setData(uri).putExtra("m_id", "42").putExtra("from", "sender-1"))

		val forwarded = shadowOf(activity.application).nextStartedService
		assertEquals(MessageForwardingService::class.java.name, forwarded.component?.className)
		assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.action)
		assertEquals(uri, forwarded.data)
		assertEquals("sender-1", forwarded.getStringExtra("from"))
		assertEquals("42", forwarded.getStringExtra("m_id"))
		assertEquals("42", activity.intent.getStringExtra("m_id"))
	}
}
