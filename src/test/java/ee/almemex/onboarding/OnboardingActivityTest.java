/*
 * Checks the onboarding carousel under Robolectric: paging to the end and pressing done, pressing
 * skip, and changing language on the first slide. Buttons are found by their visible text through
 * a recursive search of the decor view, and the main looper is idled after actions whose effects
 * are queued. The two finishing paths are told apart by their result code, and both must set the
 * intro_completed preference.
 */
package ee.almemex.onboarding;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;


import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.locale.LocaleHelper;
import ee.almemex.locale.SupportedLocale;
import ee.almemex.util.PreferencesProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The carousel the launcher opens on first run; it answers 2 when done, 1 when skipped. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search in child order for the first Button whose text equals the given string;
     * returns null when none matches, so a missing button fails the caller with
     * NullPointerException.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private OnboardingActivity open() {
        return Robolectric.buildActivity(OnboardingActivity.class).setup().get();
    }

    @Test
    public void doneAfterTheSlidesAnswersTwo() {
        OnboardingActivity intro = open();
        View root = intro.getWindow().getDecorView();
        // Four presses of ">" for slides 1 to 4, idling the main looper after each so the page
        // change lands before the next press; the done button must then be visible.
        for (int slide = 1; slide < 5; slide++) {
            button(root, ">").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, button(root, context.getString(R.string.done_button)).getVisibility());
        button(root, context.getString(R.string.done_button)).performClick();

        assertTrue(intro.isFinishing());
        assertEquals(2, shadowOf(intro).getResultCode());
        assertTrue(PreferencesProvider.getDefaultPreferences(context).getBoolean("intro_completed", false));
    }

    @Test
    public void skipAnswersOne() {
        OnboardingActivity intro = open();
        button(intro.getWindow().getDecorView(), context.getString(R.string.skip_button)).performClick();
        assertEquals(1, shadowOf(intro).getResultCode());
        assertTrue(PreferencesProvider.getDefaultPreferences(context).getBoolean("intro_completed", false));
    }

    @Test
    public void theIntroSlideSwitchesTheLanguage() {
        OnboardingActivity intro = open();
        Spinner languages = intro.findViewById(R.id.spinner_language);
        // The language spinner offers 17 entries.
        assertEquals(17, languages.getCount());
        SupportedLocale before = LocaleHelper.getCurrentLocale(context);
        // Picks position 1 when 0 is selected and 0 otherwise, so the new choice always differs
        // from the current one.
        int other = languages.getSelectedItemPosition() == 0 ? 1 : 0;
        languages.setSelection(other);
        shadowOf(Looper.getMainLooper()).idle();
        SupportedLocale after = LocaleHelper.getCurrentLocale(context);
        assertNotEquals(before, after);
        // The adapter item at the chosen position is the SupportedLocale that must become current.
        assertEquals(languages.getAdapter().getItem(other), after);
    }
}
