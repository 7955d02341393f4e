/*
 * Sends one splashScreen analytics event to a remote HTTP endpoint and records success, so it is
 * not sent again on this install. send returns at once: an in-memory flag blocks repeat calls
 * within the process. A background thread then checks a private SharedPreferences file for the
 * sent-once key before doing any work. The thread gathers an MD5 hash of ANDROID_ID, the version
 * name, a release flag from manifest metadata and a readable device name. It URL-encodes these
 * into a form body and POSTs it. Only an HTTP 200 writes the key, so any other code or exception
 * leaves it unset, and the next process tries again.
 */
package com.aldelio

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.DataOutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale

object UserExperienceAnalytics {

    private const val TAG = "UserExperienceAnalytics"

    private const val ANALYTICS_SERVER_URL = "https://analytics.example/add_event_surv.php"
    private const val PACKAGE_NAME = "zombiecrusher.openworld.survivor"
    private const val ANALYTICS_SENT_ONCE_KEY = "UserExperienceAnalytics.SplashScreen.analytics_sent_once"
    /**
     * Process-wide guard set before the thread starts, so a second call in the same process is
     * skipped even if the first attempt failed.
     */
    private var alreadySent = false

    fun send(context: Context) {
        try {
            if (alreadySent) return
            Log.d(TAG, "creating thread send user experience analytics")
            alreadySent = true

            Thread {
                try {
                    Log.d(TAG, "start send user experience analytics")

                    val sharedPreferences =
                        context.getSharedPreferences(
                            PACKAGE_NAME + ".UserExperienceAnalytics_SplashScreen",
                            Context.MODE_PRIVATE
                        )

                    // Only the key's presence counts, not its stored value.
                    if (sharedPreferences.contains(ANALYTICS_SENT_ONCE_KEY))
                    {
                        Log.d(TAG, "UserExperienceAnalytics on splash screen sent once")
                        return@Thread
                    }

                    val deviceIdentifier   = getDeviceIdentifier(context)
                    val appVersion         = getAppVersion(context)
                    val isRelease          = getIsRelease(context)
                    // Encoded because device names contain spaces, e.g. "Google Pixel 7" becomes
                    // "Google+Pixel+7"; the version and id are encoded inside their helpers.
                    val deviceName         = URLEncoder.encode(getDeviceName(), "UTF-8")
                    val typeDeviceAndroid  = "2"
                    val platformAndroid    = "1"
                    // player_id is sent empty, so the body holds "player_id=" with no value.
                    val playerId           = ""
                    val event              = "splashScreen" // -1

                    // Example body: event_id=1&device_id=<32
                    // hex>&platform=1&version=1.2&player_id=&progress=splashScreen&release=1&device_model=Google+Pixel+7&type_device=2.
                    val postParams =
                        "event_id=" + "1" +
                        "&device_id=" + deviceIdentifier +
                        "&platform=" + platformAndroid +
                        "&version=" + appVersion +
                        "&player_id=" + playerId +
                        "&progress=" + event +
                        "&release=" + isRelease +
                        "&device_model=" + deviceName +
                        "&type_device=" + typeDeviceAndroid

                    val postData = postParams.toByteArray(Charset.forName("UTF-8"))
                    // Content-Length uses the UTF-8 byte count, which exceeds the character count
                    // when multi-byte characters appear.
                    val postDataLength = postData.size

                    val urlConnection = URL(ANALYTICS_SERVER_URL).openConnection() as HttpURLConnection
                    urlConnection.doOutput = true
                    urlConnection.requestMethod = "POST"
                    urlConnection.setRequestProperty("Content-Type",   "application/x-www-form-urlencoded; charset=utf-8")
                    urlConnection.setRequestProperty("Content-Length", postDataLength.toString())
                    urlConnection.useCaches = false

                    // use closes the stream after writing; reading responseCode then completes the
                    // request and waits for the status.
                    DataOutputStream(urlConnection.outputStream).use {
                        it.write(postData)
                    }

                    val responseCode = urlConnection.responseCode
                    urlConnection.disconnect()
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "send: Successfully sent user experience analytics step \"-1\" " +
                                deviceIdentifier + " "
                                + appVersion + " "
                                + isRelease + " "
                                + deviceName)
                        // commit writes synchronously, which is acceptable because this runs on
                        // the background thread.
                        sharedPreferences.edit().putInt(ANALYTICS_SENT_ONCE_KEY, 1).commit()
                    } else {
                        Log.e(TAG, "Error send user experience, code: " + responseCode + " "
                                + deviceIdentifier + " "
                                + appVersion + " "
                                + isRelease + " "
                                + deviceName)
                    }
                }
                catch (ex: Exception) {
                    // Any exception, including network errors, is only printed, and the sent-once
                    // key stays unset.
                    ex.printStackTrace()
                }
            }.start()
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun getAppVersion(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        var versionName = packageInfo.versionName

        // A missing versionName is sent as the literal text "null".
        if(versionName == null) {
            versionName = "null"
        }

        return URLEncoder.encode(versionName, "UTF-8")
    }

    private fun getIsRelease(context: Context): Int {
        val ai: ApplicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val bundle = ai.metaData
        // DeveloperBuild set to true in the manifest metadata gives 0; false or absent gives 1.
        return if (bundle.getBoolean("DeveloperBuild", false)) 0 else 1
    }

    private fun getDeviceIdentifier(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The raw ANDROID_ID is never sent, only its MD5 hex hash.
        var md5hs = md5(androidId)
        if(md5hs.isEmpty()) {
            md5hs = "null"
        }
        return URLEncoder.encode(md5hs, "UTF-8")
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The manufacturer is prefixed unless the model already starts with it, ignoring case:
        // "samsung" with "SM-G991B" gives "Samsung SM-G991B", while "HTC" with "HTC One" gives
        // "HTC One".
        return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        // Only the first character is changed; the rest of the string keeps its case.
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

    private fun md5(input:String): String {
        val md = MessageDigest.getInstance("MD5")
        // Signum 1 reads the 16-byte digest as an unsigned number. toString(16) drops leading
        // zeros, so padStart restores exactly 32 hex digits: a digest starting with byte 0x0a
        // prints "a…" and is padded back to "0a…".
        return BigInteger(1, md.digest(input.toByteArray(Charset.forName("UTF-8")))).toString(16).padStart(32, '0')
    }
}
