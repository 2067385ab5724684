/*
 * Stand-in for the Unity engine's host activity. The engine and the game are not rebuilt: this is a
 * plain Activity, so the app's own activity can run on top of it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
