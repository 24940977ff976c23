/*
 * Signs an account in and writes two zero-filled files to the cache directory, a 4000-byte photo
 * and a 300-byte preview. It saves a measurement with one log detection through MeasurementSaver.
 * The test then checks four things: the measurement got the account id and a UUID, both files
 * moved to the measurement's own paths, the detection was stored, and the stored image hash
 * catches a picture file that changed afterwards.
 */
package ee.almemex.util;

import android.content.Context;

import ee.almemex.NewProcess;
import ee.almemex.TestAccounts;
import ee.almemex.inject.Injector;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Measurement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Saving a measured photo, and the check that its picture file was not swapped afterwards. */
@RunWith(RobolectricTestRunner.class)
public class SaveMeasurementTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theMeasurementItsLogsAndItsPictureAreStored() throws Exception {
        int account = TestAccounts.signIn(context, "Forest OU");
        File photo = write("active.png", 4000);
        File preview = write("active.jpg", 300);

        Measurement m = new Measurement();
        m.setPictureName("Pile 7");
        m.setExtension("png");
        m.setGroupId(0);
        // The hash is taken from the photo at its cache path before saving. The file's comment
        // later states this hash is the size, 4000.
        m.setImageHash(MeasurementFiles.getFileLength(photo.getPath()));
        LogDetection log = new LogDetection();
        log.setX(40);
        log.setY(50);
        log.setPxRadius(12.0);
        MeasurementSaver.saveMeasurementDetections(context, m, new ArrayList<>(Arrays.asList(log)),
                photo.getPath(), preview.getPath(), false, false);

        // The saver fills in the id of the account that was signed in above.
        assertEquals(Integer.valueOf(account), m.getAccountId());
        assertNotNull(m.getUuid());
        // The photo and its preview are moved to where the measurement keeps them
        String picture = PictureFiles.getPictureFilePath(context, m);
        // The picture name "Pile 7" and the extension "png" set above give the stored file name.
        assertTrue(picture.endsWith("Inventory/Pile 7.png"));
        assertTrue(new File(picture).exists());
        assertFalse(photo.exists());
        assertTrue(new File(PictureFiles.getPictureJpegPath(context, m)).exists());
        List<LogDetection> logs = Injector.component().logDetections().getDetections(m);
        assertEquals(1, logs.size());
        assertEquals(Integer.valueOf(40), logs.get(0).getX());

        // The stored hash is the picture's size: another file in its place fails the check
        assertTrue(MeasurementFiles.isMeasurementValid(context, m));
        // Opening the file in append mode adds one byte, so the picture grows from 4000 to 4001
        // bytes and no longer matches the hash.
        try (FileOutputStream out = new FileOutputStream(picture, true)) {
            out.write(1);
        }
        assertFalse(MeasurementFiles.isMeasurementValid(context, m));
    }

    /**
     * Writes size zero bytes under name in the cache directory, replacing any earlier file with
     * that name. Only the length matters to the test.
     */
    private File write(String name, int size) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
