/*
 * Hosts the tutorial video in a YouTube player fragment and records when the viewer finishes it.
 * onCreate logs the tutorial start and initialises the player, which calls back with success or
 * failure. On success, a state listener is attached, the video is loaded, and each playback start
 * is noted. Completion goes through finishIntro, which sets the intro_completed preference, logs
 * the completion and opens LauncherActivity. A user-recoverable init failure shows the library
 * dialog, and its result runs initialisation again.
 */
package ee.almemex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import ee.almemex.locale.LocaleHelper;
import ee.almemex.util.AnalyticsTracker;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.PreferencesProvider;

/**
 * Plays the tutorial video. The intro is marked completed when the video ends, or when back is
 * pressed more than 10 seconds after the video last started.
 */
public class YoutubeTutorialActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    /**
     * Set to the activity itself at construction; finishIntro uses it for the preferences and the
     * launcher intent.
     */
    private Context context = this;
    private PlayerEventListener playerListener = new PlayerEventListener();
    /**
     * Null until onVideoStarted first fires; afterwards it holds the wall-clock millis of the
     * latest start, which onBackPressed compares against.
     */
    private Long lastPausedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_tutorial);

        // Only a fresh start logs the tutorial beginning, so a recreation after rotation does not
        // log it twice.
        if (savedInstanceState == null) {
            AnalyticsTracker.INSTANCE.logTutorialBegin("video");
        }

        YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment)getFragmentManager().findFragmentById(R.id.youtubePlayerFragment);
        youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    // Retry initialization after the recovery dialog
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the code given to the error dialog; initialisation is retried
        // whatever resultCode the dialog returned.
        if (requestCode == 1) {
            getPlayerFragment().initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }

    @Override
    public void onBackPressed() {
        // If the video never started, back only leaves and does not mark the intro completed.
        if (lastPausedAt != null) {
            // Example: started at 5000 ms and back pressed at 16000 ms gives 11000 > 10000, so the
            // intro completes; back at exactly 15000 gives 10000, and the activity only leaves.
            if ((System.currentTimeMillis() - lastPausedAt) > 10000) {
                finishIntro();
            }
        }

        super.onBackPressed();
    }

    private void finishIntro() {
        PreferencesProvider.getDefaultPreferences(context).edit().putBoolean("intro_completed", true).apply();
        AnalyticsTracker.INSTANCE.logTutorialComplete("video");

        Intent wizardIntent = new Intent(context, LauncherActivity.class);
        context.startActivity(wizardIntent);
        finish();
    }

    /**
     * Returns the {@link YouTubePlayer.Provider} to be used for the player in this Activity.
     */
    protected YouTubePlayer.Provider getPlayerFragment() {
        return (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtubePlayerFragment);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        player.setPlayerStateChangeListener(playerListener);

        // A restored player keeps its own state, so the video is loaded only on a fresh
        // initialisation.
        if (!wasRestored) {
            player.loadVideo("m6I4zoCNDFA");
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // When the error is not user-recoverable, it is only shown as a toast and nothing retries.
        if (result.isUserRecoverableError()) {
            // Show the library's recovery dialog
            int requestCode = 1;
            result.getErrorDialog(this, requestCode).show();
        } else {
            String errorMessage = String.format(getString(R.string.player_error), result.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ended and started events are acted on; the other callbacks do nothing.
     */
    private final class PlayerEventListener implements YouTubePlayer.PlayerStateChangeListener {
        @Override
        public void onVideoEnded() {
            finishIntro();
        }

        @Override
        public void onLoading() {

        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason error) {

        }

        @Override
        public void onLoaded(String videoId) {

        }

        @Override
        public void onVideoStarted() {
            lastPausedAt = System.currentTimeMillis();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context;

        // From Jelly Bean MR1 on, the base context is wrapped with the app locale; older versions
        // instead have their locale corrected in place on the original context.
        if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = LocaleHelper.wrapContext(newBase);
        } else {
            LocaleHelper.fixLocaleIfNeeded(newBase);
            context = newBase;
        }

        super.attachBaseContext(context);
    }
}
