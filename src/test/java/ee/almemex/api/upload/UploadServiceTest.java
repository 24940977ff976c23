/*
 * Tests the upload job against the replacement server. Before each test a server is started with
 * one organisation, the context is connected to it, and a measurement is filled in and saved with
 * its picture files. After each test the test server is drained and the replacement server
 * stopped. `runUploads` runs one job directly on the test thread and waits for the service to stop
 * itself, and `row` reads back the row's upload state. The tests cover refusal and retry, patching
 * after an edit, the Wi-Fi-only setting, the quota check, and the dialogs for account refusals.
 */
package ee.almemex.api.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.Injector;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.sync.HelloRequestTask;
import ee.almemex.sync.SyncController;
import ee.almemex.sync.TestServer;
import ee.almemex.util.MeasurementFiles;
import ee.almemex.util.MeasurementSaver;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.SyncPreconditions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

import server.ReplacementServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background upload of saved measurements to the replacement server, and the rules that hold it back. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private String key;
    private Measurement measurement;
    /**
     * Compared byte for byte with what the server receives in the refusal test.
     */
    private final byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    @Before
    public void saveAMeasurement() throws Exception {
        // The server is started and the account connected before the measurement is saved, so
        // saving assigns it that account (checked at the end of setup).
        server = TestServer.start(context);
        // The returned key identifies the organisation in the later `setQuota`, `getQuota` and
        // refusal calls.
        key = server.addOrganisation("Oak Ltd", "boss@oak.test");
        int account = TestServer.connect(context, key);

        // Filled in as the manual measurement form leaves it, then saved as the measuring screen saves it
        measurement = Measurement.createFromContext(context);
        measurement.setType(9);
        measurement.setRefType(1);
        measurement.setGroupId(0);
        measurement.setTimberTypeId(1);
        measurement.setDateTaken(1_700_000_000_000L);
        // Epoch milliseconds; the measuring time is 100 000 ms after the taking time.
        measurement.setDateMeasured(1_700_000_100_000L);
        measurement.setPictureName("pile_1");
        measurement.setExtension("jpeg");
        measurement.setVolume(12.5);
        measurement.setComment("north side");
        measurement.setMeasured(true);
        Pile pile = new Pile();
        pile.setTimberTypeId(1);
        pile.setLogLength(3.0);
        pile.setCoefficient(0.62);
        pile.setVolume(12.5);
        measurement.setPiles(new Pile[]{pile});
        File picture = write("active.jpeg", photo);
        // The image hash field takes the value `getFileLength` returns for the written picture.
        measurement.setImageHash(MeasurementFiles.getFileLength(picture.getPath()));
        // Two copies of the same bytes are written: "active.jpeg" is passed as the picture path
        // and "active.jpg" as the second path.
        MeasurementSaver.saveMeasurementWithFiles(context, measurement, picture.getPath(),
                write("active.jpg", photo).getPath(), false, false);
        assertEquals(Integer.valueOf(account), measurement.getAccountId());
    }

    private File write(String name, byte[] data) throws Exception {
        // Overwrites any earlier file of the same name; the stream is closed before the path is
        // handed on.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @After
    public void stop() throws Exception {
        TestServer.drain();
        ReplacementServer.stop();
    }

    /** Runs one job of the service and waits until its upload loop has finished and stopped it. */
    private void runUploads() throws Exception {
        // Only `create()` is run, and `onHandleWork` is called directly with an empty intent
        // instead of going through the job queue.
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        service.onHandleWork(new Intent());
        // The wait ends on the shadow's record that the service called `stopSelf`.
        NewProcess.await(shadowOf(service)::isStoppedBySelf, () -> { });
    }

    private ContentValues row() {
        // Columns are requested in the order uploaded, api_measurement_id, upload_attempts, so
        // indexes 0 to 2 below match them.
        try (Cursor cursor = context.getContentResolver().query(MyContentProvider.measurementUri,
                new String[]{"uploaded", "api_measurement_id", "upload_attempts"}, "_id = " + measurement.getMeasurementId(), null, null)) {
            cursor.moveToFirst();
            // Copied into `ContentValues` so the values outlive the cursor, which the try block
            // closes.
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

        // With a quota of 5 the upload goes through, and the server lowers the quota to 4.
        server.setQuota(key, 5);
        runUploads();
        ReplacementServer.Upload upload = server.uploads().get(0);
        assertEquals("/basic_measurements", upload.path);
        assertEquals("north side", upload.measurement.getString("comment"));
        assertEquals(measurement.getUuid(), upload.measurement.getString("uuid"));
        assertEquals(1, upload.measurement.getInt("wood_type_id"));
        // Setup never chose a storage, so the field is absent from the JSON rather than sent as
        // null.
        assertFalse("no storage chosen: left out", upload.measurement.has("storage_id"));
        // The photo name is the picture name "pile_1" joined with the extension "jpeg".
        assertEquals("pile_1.jpeg", upload.photoName);
        assertArrayEquals(photo, upload.photo);
        assertEquals(1, (int) row().getAsInteger("uploaded"));
        assertEquals(upload.id, (int) row().getAsInteger("api_measurement_id"));
        assertEquals(Integer.valueOf(4), server.getQuota(key));

        // Edited and saved again as the measuring screen saves an existing one
        Measurement edited = Injector.component().measurementStore().get(measurement.getMeasurementId());
        edited.setComment("south side");
        String picturePath = PictureFiles.getPictureFilePath(context, edited);
        // The final true, against false in setup, saves it as an existing measurement; the save
        // clears "uploaded" back to 0.
        MeasurementSaver.saveMeasurementWithFiles(context, edited, picturePath,
                PictureFiles.getPictureJpegPath(context, edited), false, true);
        assertEquals(0, (int) row().getAsInteger("uploaded"));
        runUploads();
        // Still one upload record: the second run sends a PATCH to the id from the first upload,
        // and the server updates the same record in place.
        assertEquals(1, server.uploads().size());
        assertEquals(1, upload.patchCount);
        assertEquals("south side", upload.measurement.getString("comment"));
        assertTrue(server.requests().contains("PATCH /basic_measurements/" + upload.id));
    }

    @Test
    public void wifiOnlyHoldsUploadsBackOnMobileData() throws Exception {
        server.setQuota(key, 5);
        // `apply()` writes asynchronously, but the in-memory preferences change at once, so the
        // job below already sees the setting.
        PreferencesProvider.getDefaultPreferences(context).edit().putBoolean("upload_wifi_only", true).apply();
        connectTo(ConnectivityManager.TYPE_MOBILE);

        runUploads();
        assertTrue(server.uploads().isEmpty());
        // Being held back on mobile data leaves the attempt count at 0, unlike the refusals in the
        // first test.
        assertEquals("held back is not a failed attempt", 0, (int) row().getAsInteger("upload_attempts"));

        // The same saved measurement is then uploaded once Wi-Fi is the active network.
        connectTo(ConnectivityManager.TYPE_WIFI);
        runUploads();
        assertEquals(1, (int) row().getAsInteger("uploaded"));
    }

    @Test
    public void usedUpQuotaStopsTheNextUpload() throws Exception {
        // A plain activity gives `canSync` a screen on which it can show its dialogs.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // one measurement left, and this one already waits for it
        server.setQuota(key, 1);
        // `run()` is called on the test thread rather than started, so it completes before
        // `canSync` is asked.
        new HelloRequestTask(context).run();
        // A quota of 1 with this measurement already waiting is refused with the limit dialog; a
        // quota of 2 is accepted.
        assertFalse(SyncPreconditions.canSync(screen, measurement));
        assertShown(context.getString(R.string.limit_exceeded));

        server.setQuota(key, 2);
        new HelloRequestTask(context).run();
        assertTrue(SyncPreconditions.canSync(screen, measurement));
    }

    @Test
    public void refusalsFromHelloAreShownAndHoldUploadsBack() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        server.setQuota(key, 5);
        new HelloRequestTask(context).run();
        server.setStorageForbidden(key, true);
        new SyncController(screen, true, false).start();
        TestServer.drain();
        // The code is stored in `getPreferences`, not the default preferences; the default of -1
        // tells an absent value apart from a stored one.
        assertEquals(403, PreferencesProvider.getPreferences(context).getInt("api_error", -1));
        assertShown(context.getString(R.string.account_error_warning, 403));
        // Dismissing the first dialog means the next `assertShown`, which requires a showing
        // dialog, passes only if `canSync` showed the warning again.
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(SyncPreconditions.canSync(screen, measurement));
        assertShown(context.getString(R.string.account_error_warning, 403));

        // an unlinked device: its dialog leads on to unregistering
        server.setStorageForbidden(key, false);
        server.unlinkDevices(key);
        new SyncController(screen, true, false).start();
        TestServer.drain();
        // Clicking the dialog's positive button posts work to the main thread; the idle below runs
        // it so the unregister confirmation is shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(context.getString(R.string.unregister_confirmation));
    }

    private void connectTo(int type) {
        // Sets a connected network of the given type, with subtype 0 and marked available, as the
        // active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void assertShown(String message) {
        // Only the most recently created dialog is checked; it must be showing and its
        // "popup_message" text must equal the expected string exactly.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.popup_message);
        assertEquals(message, text.getText().toString());
    }
}
