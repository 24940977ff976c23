/*
 * Checks the first-run screens with a signed-in account. In the first test, the welcome screen
 * starts the video tutorial for a result. Letting the clip's time pass sets "intro_completed",
 * starts `LauncherActivity` and finishes the player. After that, a newly built welcome screen
 * finishes at once with result code 2. The second test checks that the intro tutorial list shows
 * three entries and that clicking the second one requests a permission with code 3.
 */
package ee.almemex;

import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;


import com.google.android.youtube.player.YouTubePlayerFragment;

import ee.almemex.util.PreferencesProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older first-run screens: the welcome screen (answers 2 once the intro is done), its video
 * tutorial and the intro tutorial list.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreensTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registered() {
        // Each test starts with an "Oak Ltd" account already made current, as a finished
        // registration leaves it.
        TestAccounts.signIn(context, "Oak Ltd");
    }

    private boolean introCompleted() {
        // A missing key reads as false, so the intro counts as not completed until something
        // writes the flag.
        return PreferencesProvider.getDefaultPreferences(context).getBoolean("intro_completed", false);
    }

    @Test
    public void welcomeOpensTheVideoWhichCompletesTheIntro() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.btn_tutorial_video).performClick();
        // The video is started for a result, so it is read from the for-result queue rather than
        // from `getNextStartedActivity`.
        ShadowActivity.IntentForResult video = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(YoutubeTutorialActivity.class.getName(), video.intent.getComponent().getClassName());

        YoutubeTutorialActivity player = Robolectric.buildActivity(YoutubeTutorialActivity.class, video.intent).setup().get();
        // Advances the paused main looper's clock by one clip length, so callbacks the player
        // posted with delays within that span run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YouTubePlayerFragment.CLIP_MILLIS));
        assertTrue(introCompleted());
        assertEquals(LauncherActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());

        // A fresh welcome screen built after the flag is set finishes during setup and reports
        // result code 2.
        WelcomeActivity done = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(done.isFinishing());
        assertEquals(2, shadowOf(done).getResultCode());
    }

    @Test
    public void introTutorialsAskForStorageFirst() {
        IntroTutorialSelectionActivity list = Robolectric.buildActivity(IntroTutorialSelectionActivity.class).setup().get();
        LinearLayout items = list.findViewById(R.id.ll_tutorials);
        assertEquals(3, items.getChildCount());
        // Child 1 is the second of the three entries; its click is expected to request a
        // permission with code 3 rather than open anything directly.
        items.getChildAt(1).performClick();
        assertEquals(3, shadowOf(list).getLastRequestedPermission().requestCode);
    }
}
