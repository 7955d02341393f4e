// Stand-in for Prime31's UnityPlayerNativeActivity, the Unity plug-in activity that no registry
// serves: it creates the (stand-in) Unity player and shows it, and quits it when destroyed.
package com.prime31;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Unlike Unity's activity, this one passes no pause, resume or focus changes on to the player.
 */
public class UnityPlayerNativeActivity extends Activity {

	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}

	@Override
	protected void onDestroy() {
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
		}
		super.onDestroy();
	}
}
