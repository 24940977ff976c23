/*
 * Covers StorageKt's storage path and storage options, and ListFileStore's lists saved per owner
 * class and name. Each test uses the Robolectric application context, and the disk sizes come from
 * ShadowStatFs stats the test registers.
 */
package ee.almemex.util;

import android.content.Context;

import ee.almemex.NewProcess;
import ee.almemex.models.LogDetection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The picture storage location and lists kept on disk over process death. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aChosenStorageThatIsGoneFallsBackToTheDefault() {
        // The default path is read before any choice is saved, to compare against after the
        // fallback.
        String defaultPath = StorageKt.getStoragePath(context);
        File chosen = new File(context.getFilesDir(), "card");
        // The chosen folder must exist for the saved choice to be returned.
        chosen.mkdirs();
        StorageKt.setStoragePath(context, chosen.getPath());
        assertEquals(chosen.getPath(), StorageKt.getStoragePath(context));

        // With the folder deleted, the getter returns the default even though the choice is still
        // saved.
        chosen.delete();
        assertEquals(defaultPath, StorageKt.getStoragePath(context));
    }

    @Test
    public void storageOptionShowsFreeSpaceOverTotalSize() {
        // 4096-byte blocks: 256 make 1 MB
        ShadowStatFs.registerStats(new File(StorageKt.getStoragePath(context)), 256 * 2048, 256 * 1024, 256 * 512);

        // Registered blocks: 524288 total, 262144 free, 131072 available; at 256 blocks per MB
        // that is 2048 MB shown as 2GB and 512 MB available, so the free figure comes from the
        // available count.
        PathDescription first = StorageKt.getStorageOptions(context).get(0);
        assertEquals("Storage: 0\nFree space: 512MB / Size: 2GB", first.getDescription());
    }

    @Test
    public void listsSurviveInFilesPerOwnerAndName() {
        LogDetection log = new LogDetection();
        log.setX(120);
        log.setY(80);
        log.setPxRadius(14.5);
        // Saved with the test class as owner and "logs" as name.
        ListFileStore.saveList(context, FilesTest.class, "logs", new ArrayList<>(Arrays.asList(log)));

        // Another name under the same owner finds nothing and gives null.
        assertNull(ListFileStore.loadList(context, FilesTest.class, "other"));
        List<?> restored = ListFileStore.loadList(context, FilesTest.class, "logs");
        LogDetection back = (LogDetection) restored.get(0);
        // getX returns a boxed Integer, hence the Integer.valueOf comparison.
        assertEquals(Integer.valueOf(120), back.getX());
        assertEquals(14.5, back.getPxRadius(), 0);

        // Deleting the state makes hasState false for that owner and name.
        ListFileStore.deleteState(context, FilesTest.class, "logs");
        assertFalse(ListFileStore.hasState(context, FilesTest.class, "logs"));
    }
}
