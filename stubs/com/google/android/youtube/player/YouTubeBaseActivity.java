package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's base activity (YouTubeAndroidPlayerApi.jar, not on
 * any registry). The real one keeps the player's state across the activity lifecycle; the
 * stand-in player has none to keep.
 */
public class YouTubeBaseActivity extends Activity {
}
