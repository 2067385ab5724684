/*
 * Stand-in for the Unity engine's player. A message to the game is logged under the tag "Unity" as
 * "gameObject.method: arg", so that a run or a test can read what the game was sent.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String arg) {
		Log.i(TAG, gameObject + "." + method + ": " + arg);
	}
}
