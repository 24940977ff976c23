/*
 * Hands out two lazily created single-thread executors, one general and one for uploads, each
 * running on a named thread. The static methods are synchronized, so all callers share one
 * instance of each.
 */
package ee.almemex.sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ExecutorHolder {
    private static ExecutorService defaultExecutor;
    private static ExecutorService uploadExecutor;

    private static ThreadFactory createThreadFactory(final String executorName) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, executorName);
            }
        };
    }

    public static synchronized ExecutorService getDefaultExecutor(boolean restart) {
        if (restart) {
            if (defaultExecutor != null) {
                // shutdownNow interrupts the running task and drops the queued ones before a fresh
                // executor replaces it.
                defaultExecutor.shutdownNow();
                defaultExecutor = null;
            }
        }

        if (defaultExecutor == null) {
            defaultExecutor = Executors.newSingleThreadExecutor(createThreadFactory("TmbtrDefaultExecutor"));
        }

        return defaultExecutor;
    }

    /**
     * Unlike the default executor, this one is never restarted.
     */
    public static synchronized ExecutorService getUploadExecutor() {
        if (uploadExecutor == null) {
            uploadExecutor = Executors.newSingleThreadExecutor(createThreadFactory("TmbtrUploadExecutor"));
        }

        return uploadExecutor;
    }
}
