/*
 * Checks that LogSharer.shareLogs starts a chooser whose wrapped send intent goes to the support
 * address, has a "logs - " subject, and carries the log file as a stream. Robolectric records
 * started activities instead of launching them, so the test reads the chooser back from the
 * screen's shadow.
 */
package ee.almemex.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ee.almemex.NewProcess;
import ee.almemex.logs.LogSharer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the app's log with support. */
@RunWith(RobolectricTestRunner.class)
public class LogSharerTest {
    @Rule
    public final NewProcess process = new NewProcess();

    @Test
    public void offersTheLogFileToAMailApp() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LogSharer.shareLogs(screen);

        // The outer intent is only the chooser, and the real send intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the fixed prefix of the subject is checked, because the rest of the subject is not
        // asserted.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("logs - "));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Handed out through the app's FileProvider, readable by the receiving app
        assertEquals(screen.getPackageName() + ".fileProvider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().contains("TemporaryImages/logs"));
        // Without the read-grant flag, the app that receives the content URIs could not open the
        // log file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
