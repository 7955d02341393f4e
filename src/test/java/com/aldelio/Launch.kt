/*
 * Runs a full launch of the game activity against the local analytics server, waits briefly for
 * its first event, then prints the saved token and the captured events without asserting anything.
 */
package com.aldelio

import analytics.AnalyticsServer
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.UUID

/**
 * Starts the app as Android would, with Robolectric in Android's place: `mvn -q test -Dtest=Launch`.
 * Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

	@Test
	fun launch() {
		ShadowLog.stream = System.out
		AnalyticsServer.start()
		val app = RuntimeEnvironment.getApplication()
		Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())

		val activity = Robolectric.buildActivity(MessagingAndPrime31UnityPlayerActivity::class.java).setup().get()
		val deadline = System.currentTimeMillis() + 10_000
		// Sending runs on its own thread, so this polls every 50 ms for up to 10 seconds; on
		// timeout it goes on and prints an empty list.
		while (AnalyticsServer.events().isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50)
		}

		println("saved token: " + File(activity.filesDir, "fcm_token.txt").readText())
		println("analytics events: " + AnalyticsServer.events())
		AnalyticsServer.stop()
	}
}
