package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which is not rebuilt: the game's launcher
 * activity, which notification taps open and which the game's scripts pass to the plug-in.
 */
public class UnityPlayerActivity extends Activity {
}
