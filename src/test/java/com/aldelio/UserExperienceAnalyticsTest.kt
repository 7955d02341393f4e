/*
 * Checks that the launch analytics event is posted only once per install. An in-process guard
 * stops repeats within a process, and a flag in shared preferences stops them across processes.
 * The flag is set only after a post succeeds. Each test fixes the Android ID and Build fields so
 * the posted body is predictable, and the local server catches the posts.
 */
package com.aldelio

import analytics.AnalyticsServer
import android.content.Context
import android.os.Build
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The in-process guard; resetting it stands for a new process. */
fun setAnalyticsAlreadySent(sent: Boolean) =
	UserExperienceAnalytics::class.java.getDeclaredField("alreadySent")
		.apply { isAccessible = true }.setBoolean(null, sent)

@RunWith(RobolectricTestRunner::class)
class UserExperienceAnalyticsTest {

	private val app = RuntimeEnvironment.getApplication()
	// The preference file and key names here must match the ones the analytics code writes.
	private val preferences = app.getSharedPreferences(
		"zombiecrusher.openworld.survivor.UserExperienceAnalytics_SplashScreen", Context.MODE_PRIVATE
	)
	private val sentOnceKey = "UserExperienceAnalytics.SplashScreen.analytics_sent_once"

	@Before
	fun setUp() {
		// Its MD5 starts with 00, so dropped leading zeros would show.
		Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-389")
		// In the body these show up as device_model=Maker+M1: the manufacturer's first letter is
		// capitalised and the space is form-encoded.
		ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "maker")
		ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "M1")
		setAnalyticsAlreadySent(false)
		AnalyticsServer.start()
	}

	@After
	fun tearDown() = AnalyticsServer.stop()

	/** Runs block and waits, bounded, for the threads it starts, the sending one among them. */
	private fun joiningNewThreads(block: () -> Unit) {
		val before = Thread.getAllStackTraces().keys
		block()
		(Thread.getAllStackTraces().keys - before).forEach { it.join(10_000) }
	}

	private fun send() = joiningNewThreads { UserExperienceAnalytics.send(app) }

	@Test
	fun launchPostsOneEventAndLaterLaunchesSendNothing() {
		joiningNewThreads {
			Robolectric.buildActivity(MessagingAndPrime31UnityPlayerActivity::class.java).setup()
		}
		assertEquals(
			listOf(
				"event_id=1&device_id=00b45a166242781f5172bf5d263b91ca&platform=1&version=1.0&player_id="
					+ "&progress=splashScreen&release=1&device_model=Maker+M1&type_device=2"
			),
			AnalyticsServer.events()
		)
		assertEquals(1, preferences.getInt(sentOnceKey, 0))

		// This runs in the same process, so the guard, now set, stops the send. Once the guard is
		// reset, the stored flag stops the next send.
		send()
		setAnalyticsAlreadySent(false)
		send()
		assertEquals(1, AnalyticsServer.events().size)
	}

	@Test
	fun failedSendLeavesFlagUnsetAndNextProcessSendsAgain() {
		// With the server stopped the post fails, so the flag must stay unset.
		AnalyticsServer.stop()
		send()
		assertFalse(preferences.contains(sentOnceKey))

		AnalyticsServer.start()
		setAnalyticsAlreadySent(false)
		send()
		assertEquals(1, AnalyticsServer.events().size)
		assertEquals(1, preferences.getInt(sentOnceKey, 0))
	}
}
