/*
 * Tests OnlineStatusChecker with no active network. last_online is backdated in the account
 * preferences, checkOnlineStatus is called, and the shown dialog and stored keys are read back.
 * last_online_warning keeps warnings to one per day, and last_online_mercy_time is written when
 * the mercy period starts.
 */
package ee.almemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;


import ee.almemex.util.PreferencesProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline rules: a countdown from day 21, once a day; from day 28 a 24-hour mercy period;
 * after it measuring is disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineStatusCheckerTest {
    @Rule
    public final NewProcess process = new NewProcess();

    /**
     * One day is 86,400,000 ms. Declaring it long keeps 28 * DAY, 2,419,200,000 ms, from
     * overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void offline() {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TestAccounts.signIn(context, "Oak Ltd");
        prefs = PreferencesProvider.getPreferences(context);
    }

    private String lastMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.popup_message);
        return message.getText().toString();
    }

    @Test
    public void countdownFromDayTwentyOneOnceADay() {
        prefs.edit().putLong("last_online", System.currentTimeMillis() - 21 * DAY).commit();
        OnlineStatusChecker checker = new OnlineStatusChecker(context, null);

        checker.checkOnlineStatus();
        // 21 days offline leaves 28 − 21 = 7 days in the warning. A second check on the same day
        // shows no new dialog.
        assertEquals(context.getString(R.string.days_remaining_warning, 7), lastMessage());
        checker.checkOnlineStatus();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A warning from yesterday does not count for today.
        prefs.edit().putLong("last_online_warning", System.currentTimeMillis() - DAY).commit();
        // With the last warning pushed back a full day, the same check shows a second dialog.
        checker.checkOnlineStatus();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void dayTwentyEightGivesAMercyDayThenDisablesMeasuring() {
        prefs.edit().putLong("last_online", System.currentTimeMillis() - 28 * DAY).commit();
        OnlineStatusChecker checker = new OnlineStatusChecker(context, null);

        checker.checkOnlineStatus();
        // Day 28 starts the mercy period: a mercy warning is shown, the mercy start is stored, and
        // measuring is still allowed.
        assertEquals(context.getString(R.string.mercy_time_warning), lastMessage());
        assertTrue(prefs.contains("last_online_mercy_time"));
        assertFalse(checker.isMeasurementDisabled());

        // Backdating the last warning by a day and a minute gets past the daily limit. The next
        // check then disables measuring and shows the offline warning.
        prefs.edit().putLong("last_online_warning", System.currentTimeMillis() - DAY - 60_000).commit();
        checker.checkOnlineStatus();
        assertTrue(checker.isMeasurementDisabled());
        assertEquals(context.getString(R.string.offline_warning), lastMessage());

        // resetOnlineState lifts the disable on the same checker.
        checker.resetOnlineState();
        assertFalse(checker.isMeasurementDisabled());
    }
}
