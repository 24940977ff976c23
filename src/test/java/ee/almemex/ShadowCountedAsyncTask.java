package ee.almemex;

import android.os.AsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncTask as Robolectric runs it, on the executor the app gives it, while counting the tasks that were handed to
 * an executor and have not run to their end yet (their result is posted to the main thread by then). A thread
 * pool's own counts miss a task that was handed to an idle thread that has not woken up yet.
 */
@Implements(AsyncTask.class)
public class ShadowCountedAsyncTask<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {
    private static final AtomicInteger unfinished = new AtomicInteger();

    @SafeVarargs
    @Implementation
    @Override
    protected final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        return super.executeOnExecutor(command -> {
            unfinished.incrementAndGet();
            executor.execute(() -> {
                try {
                    command.run();
                } finally {
                    unfinished.decrementAndGet();
                }
            });
        }, params);
    }

    /** True when every AsyncTask started so far has run to its end. */
    static boolean allFinished() {
        return unfinished.get() == 0;
    }
}
