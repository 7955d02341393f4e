// Stand-in for the Unity engine's UnityPlayer, which no registry serves: a plain view standing
// where the game would draw. It draws no game.
package com.unity3d.player;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public UnityPlayer(Context context) {
		super(context);
	}

	/** Ends the player: it leaves the screen it was shown on. */
	public void quit() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
