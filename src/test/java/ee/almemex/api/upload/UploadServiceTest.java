package ee.almemex.api.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.Injector;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.sync.TestServer;
import ee.almemex.util.PictureFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import server.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background upload of saved measurements to the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private String key;
    private Measurement measurement;
    private final byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    @Before
    public void saveAMeasurement() throws Exception {
        server = TestServer.start(context);
        key = server.addOrganisation("Oak Ltd", "boss@oak.test");
        int account = TestServer.connect(context, key);

        measurement = Measurement.createFromContext(context);
        measurement.setType(9);
        measurement.setGroupId(0);
        measurement.setAccountId(account);
        measurement.setDateTaken(1_700_000_000_000L);
        measurement.setDateMeasured(1_700_000_100_000L);
        measurement.setPictureName("pile_1");
        measurement.setExtension("jpeg");
        measurement.setVolume(12.5);
        measurement.setComment("north side");
        measurement.setUuid("3f0c2a1e-0000-4000-8000-000000000001");
        measurement.setMeasured(1);
        measurement.setUploaded(0);
        measurement.setPreexisting(0);
        Pile pile = new Pile();
        pile.setLogLength(3.0);
        pile.setCoefficient(0.62);
        measurement.setPiles(new Pile[]{pile});
        Injector.component().measurementStore().save(measurement, false);

        File picture = new File(PictureFiles.getPictureFilePath(context, measurement));
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(photo);
        }
    }

    @After
    public void stop() throws Exception {
        TestServer.drain();
        ReplacementServer.stop();
    }

    /** Runs one job of the service and waits until its upload loop has finished and stopped it. */
    private void runUploads() throws Exception {
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        service.onHandleWork(new Intent());
        long end = System.currentTimeMillis() + 20_000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private ContentValues row() {
        try (Cursor cursor = context.getContentResolver().query(MyContentProvider.measurementUri,
                new String[]{"uploaded", "api_measurement_id", "upload_attempts"}, "_id = " + measurement.getMeasurementId(), null, null)) {
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            values.put("uploaded", cursor.getInt(0));
            values.put("api_measurement_id", cursor.getInt(1));
            values.put("upload_attempts", cursor.getInt(2));
            return values;
        }
    }

    @Test
    public void refusedUploadIsCountedAndRetriedThenSentWithItsPhotoAndPatchedAfterAnEdit() throws Exception {
        // nothing paid: the server refuses new measurements
        runUploads();
        assertTrue(server.uploads().isEmpty());
        assertEquals(0, (int) row().getAsInteger("uploaded"));
        assertEquals("three failures in a row end the loop", 3, (int) row().getAsInteger("upload_attempts"));

        server.setQuota(key, 5);
        runUploads();
        ReplacementServer.Upload upload = server.uploads().get(0);
        assertEquals("/basic_measurements", upload.path);
        assertEquals("north side", upload.measurement.getString("comment"));
        assertEquals("3f0c2a1e-0000-4000-8000-000000000001", upload.measurement.getString("uuid"));
        assertEquals("pile_1.jpeg", upload.photoName);
        assertArrayEquals(photo, upload.photo);
        assertEquals(1, (int) row().getAsInteger("uploaded"));
        assertEquals(upload.id, (int) row().getAsInteger("api_measurement_id"));
        assertEquals(Integer.valueOf(4), server.getQuota(key));

        ContentValues edit = new ContentValues();
        edit.put("comment", "south side");
        edit.put("uploaded", 0);
        context.getContentResolver().update(MyContentProvider.measurementUri, edit, "_id = " + measurement.getMeasurementId(), null);
        runUploads();
        assertEquals(1, server.uploads().size());
        assertEquals(1, upload.patchCount);
        assertEquals("south side", upload.measurement.getString("comment"));
        assertTrue(server.requests().contains("PATCH /basic_measurements/" + upload.id));
    }
}
