package ee.almemex;

import android.os.Looper;

import ee.almemex.repo.StorageRepository;
import ee.almemex.repo.WoodQualityRepository;
import ee.almemex.repo.WoodTypeRepository;
import ee.almemex.sync.ExecutorHolder;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.util.features.FeatureRegistry;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from the state a new process has. The tests of a class share one JVM, where the app's own
 * singletons outlive a test: they are cleared before each test as the app clears them. Background work that a
 * test started ends within that test, so none of it delivers into the next one.
 */
public final class NewProcess extends ExternalResource {
    /** How long a wait for background work may take on a busy machine before the test fails. */
    private static final long PATIENCE_MILLIS = 120_000;

    @Override
    protected void before() throws Exception {
        clearSingletons();
    }

    @Override
    protected void after() {
        await(ShadowCountedAsyncTask::allFinished, () -> { });
        try {
            ExecutorHolder.getDefaultExecutor(false).submit(() -> { }).get(PATIENCE_MILLIS, TimeUnit.MILLISECONDS);
            ExecutorHolder.getUploadExecutor().submit(() -> { }).get(PATIENCE_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new AssertionError("the app's executors did not finish", e);
        }
    }

    /** Drops what only this JVM still holds, as the end of the app's process drops it. */
    public static void clearSingletons() throws Exception {
        StorageRepository.clearInstance();
        WoodTypeRepository.clearInstance();
        WoodQualityRepository.clearInstance();
        FeatureRegistry.INSTANCE.setFeatureOverrides(null);
        // TutorialManager clears neither its instance nor its current tutorial; a new process has neither.
        for (String name : new String[]{"instance", "current"}) {
            Field field = TutorialManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs step until done holds, while background threads go on; fails only when the machine is hopelessly slow. */
    public static void await(BooleanSupplier done, Runnable step) {
        long end = System.currentTimeMillis() + PATIENCE_MILLIS;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            step.run();
            if (!done.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        assertTrue("still waiting after " + PATIENCE_MILLIS + " ms", done.getAsBoolean());
    }

    /** Runs the main looper until the loaders and other AsyncTasks have finished and delivered their results. */
    public static void settle() {
        await(() -> ShadowCountedAsyncTask.allFinished() && shadowOf(Looper.getMainLooper()).isIdle(),
                () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** Advances the main looper's clock by ms, running what falls due. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
