/*
 * Drives the app from a launcher start to its last reachable screen and saves a picture of that
 * screen. `main` runs the nested `Session` test through `RobolectricTestRunner`, and a listener
 * counts failures to choose the exit code. Inside the sandbox, `run` starts the replacement server
 * and publishes its URL as a system property. It then repeatedly idles the main looper and builds
 * whichever activity the current one started. Finally it lays out and draws the last activity's
 * decor view into a PNG.
 */
package ee.almemex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start here: starts the replacement server (stubs/server) on 127.0.0.1 and points the app's
 * server setting at it, builds LauncherActivity under Robolectric as a launcher tap would, follows the
 * activities each screen starts, prints every screen it reaches and saves a picture of the last one to
 * target/last-screen.png. `mvn -q test-compile exec:exec@start`
 */
public final class RoboMain {
    /** Runs inside Robolectric's sandbox. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Session {
        @Test
        public void run() throws Exception {
            // The property is set before `LauncherActivity` is built, so any code that reads
            // "almemex.server.url" during setup already sees the server's URL.
            server.ReplacementServer backend = server.ReplacementServer.start();
            System.setProperty("almemex.server.url", backend.url());
            System.out.println("replacement server: " + backend.url());
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
            // At most ten hops, so two screens that keep starting each other cannot loop forever;
            // after the tenth, the current activity is pictured even if it started another.
            for (int screens = 0; screens < 10; screens++) {
                // Runs the main-thread work each screen posted during setup, such as an activity
                // start, before its started intent is checked.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
                // Each call takes the recorded intent off the shadow's queue; null means the
                // screen started nothing, and the chain ends there.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) break;
                // The class is loaded by the name in the intent's component; `asSubclass` throws
                // `ClassCastException` if that class is not an `Activity`.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // Measuring and laying out at an exact 480 × 800 gives the view tree a size before
            // drawing; without it the views would draw at zero size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The system property "start.picture" overrides the output path; a relative path
            // resolves against the working directory.
            File out = new File(System.getProperty("start.picture", "target/last-screen.png"));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("picture of " + activity.getClass().getSimpleName() + ": " + out.getAbsolutePath());
            // Reached only when every step above succeeded.
            server.ReplacementServer.stop();
        }
    }

    public static void main(String[] args) {
        RunNotifier notifier = new RunNotifier();
        // A one-element array lets the anonymous listener change a count that the enclosing method
        // reads afterwards.
        final int[] failures = {0};
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                failures[0]++;
                System.err.println("start FAILED: " + failure.getTrace());
            }
        });
        try {
            // Failures inside `Session.run` reach the listener's `testFailure`, while exceptions
            // thrown by the runner itself are caught below; both raise the count.
            new RobolectricTestRunner(Session.class).run(notifier);
        } catch (Exception e) {
            e.printStackTrace();
            failures[0]++;
        }
        // Exit code 0 only when neither path recorded a failure, otherwise 1.
        System.exit(failures[0] == 0 ? 0 : 1);
    }
}
