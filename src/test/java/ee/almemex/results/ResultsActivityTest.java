/*
 * Covers the results browser and the saved-measurement screen on measurements written through the
 * program's own saver. saved() builds and stores a measurement with a 400 x 300 photo, storage()
 * inserts storage rows straight through the content provider, and open() starts ResultsActivity
 * and keeps its controller for lifecycle steps. shown() settles loaders and lays out the list so
 * adapter counts and view holders can be read, while texts() flattens visible text into
 * pipe-separated strings for the assertions. Pile view tests start PileViewActivity with a
 * measurement extra and inspect its values, dialogs and results.
 */
package ee.almemex.results;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import ee.almemex.MeasurePictureActivity;
import ee.almemex.NewProcess;
import ee.almemex.PileViewActivity;
import ee.almemex.R;
import ee.almemex.ResultsActivity;
import ee.almemex.TestAccounts;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.db.AssortmentLoader;
import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.BaseInjector;
import ee.almemex.inject.Injector;
import ee.almemex.models.CustomField;
import ee.almemex.models.CustomFieldEntry;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.repo.StorageRepository;
import ee.almemex.sync.TestServer;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.tutorial.TutorialState;
import ee.almemex.util.DateFormats;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.FileUtils;
import ee.almemex.util.MeasurementImages;
import ee.almemex.util.MeasurementSaver;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.StorageKt;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ee.almemex.capture.GpuShadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import server.ReplacementServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The results browser and the saved-measurement screen, on measurements the program saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GpuShadow.class)
public class ResultsActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Account id from sign-in, written into each storage row so the rows belong to this account.
     */
    private int account;
    private ResultsActivity results;

    @Before
    public void registered() {
        account = TestAccounts.signIn(context, "Oak Ltd");
        // Registers 100 000 total, free and available blocks for the storage path, so StatFs
        // queries on it report free space.
        ShadowStatFs.registerStats(new File(StorageKt.getStoragePath(context)), 100_000, 100_000, 100_000);
        StorageRepository.clearInstance();
    }

    private void storage(int id, String name, boolean hidden) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("account_id", account);
        values.put("name", name);
        values.put("hidden", hidden ? 1 : 0);
        values.put("total_volume", 0.0);
        // last_modified is 100 - id, so lower ids count as more recent: 11 gets 89, 12 gets 88, 13
        // gets 87.
        values.put("last_modified", 100 - id);
        context.getContentResolver().insert(MyContentProvider.storagesUri, values);
        // The StorageRepository instance is cleared after each inserted row too.
        StorageRepository.clearInstance();
    }

    /**
     * A measured pile of 12.5 m3 in group and storage, saved with its 400 x 300 photo; with log
     * radii (cm) a diameter measurement (cylinder formula) of those logs.
     */
    private Measurement saved(String name, int group, Integer storageId, double... logRadii) {
        Measurement m = Measurement.createFromContext(context);
        m.setPictureName(name);
        m.setExtension("jpg");
        m.setGroupId(group);
        m.setStorageId(storageId);
        // Type 1 when radii are given, else 2.
        m.setType(logRadii.length > 0 ? 1 : 2);
        m.setFormula(0);
        m.setTimberTypeId(1);
        m.setUseAutoContour(false);
        m.setRefType(0);
        m.setReferenceSize(1.0);
        m.setVolume(12.5);
        m.setMeasured(true);
        m.setPreexisting(false);
        m.setDateTaken(System.currentTimeMillis());
        Pile pile = new Pile();
        pile.setLogLength(3.0);
        pile.setTimberTypeId(1);
        pile.setVolume(12.5);
        m.setPiles(new Pile[]{pile});
        String photo = context.getCacheDir() + "/" + name + ".jpg";
        // A uniform green 400 x 300 JPEG in the cache directory; its file length is stored as the
        // image hash.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 60));
        FileUtils.saveJpeg(bitmap, photo);
        m.setImageHash((int) new File(photo).length());
        List<LogDetection> logs = new ArrayList<>();
        for (double radius : logRadii) {
            LogDetection log = new LogDetection();
            // Logs sit 50 px apart along y = 150 from x = 100, each 20 px in radius, with the
            // given radius in cm.
            log.setX(100 + 50 * logs.size());
            log.setY(150);
            log.setPxRadius(20.0);
            log.setCmRadius(radius);
            logs.add(log);
        }
        // Without radii only the measurement and photo are saved; otherwise its log detections are
        // saved with them.
        if (logs.isEmpty()) {
            MeasurementSaver.saveMeasurementBasic(context, m, photo);
        } else {
            MeasurementSaver.saveMeasurementDetections(context, m, logs, photo, null, false, false);
        }
        return m;
    }

    private RecyclerView list() {
        return results.findViewById(R.id.list_measurements);
    }

    /** Waits for the loaders and lays the list out. */
    private int shown() {
        // Settles pending loaders, then measures and lays out the list at 800 x 2000 px so view
        // holders exist for findViewHolderForAdapterPosition; the count returned is the adapter's,
        // not the laid-out children.
        NewProcess.settle();
        list().measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 800, 2000);
        return list().getAdapter().getItemCount();
    }

    private ActivityController<ResultsActivity> open() {
        // The controller is returned so a test can drive pause, stop, start and resume.
        ActivityController<ResultsActivity> screen = Robolectric.buildActivity(ResultsActivity.class).setup();
        results = screen.get();
        return screen;
    }

    private void tab(int id) {
        View tab = results.findViewById(id);
        // switchView is called with the tab view itself instead of a click.
        results.switchView(tab);
    }

    @Test
    public void theGroupTabsShowTheirOwnMeasurements() throws Exception {
        saved("Inventory A", 0, null);
        saved("Inventory B", 0, null);
        saved("Incoming A", 1, null);
        saved("Outgoing A", 2, null);
        open();
        // All shows the four; Inventory the two saves in group 0; Incoming the one in group 1;
        // Uncategorized none, with the no-images text shown.
        assertEquals(4, shown());
        tab(R.id.btntog_inventory_tab);
        assertEquals(2, shown());
        tab(R.id.btntog_incoming_tab);
        assertEquals(1, shown());
        tab(R.id.btntog_uncategorized_tab);
        assertEquals(0, shown());
        assertEquals(View.VISIBLE, results.findViewById(R.id.text_no_images).getVisibility());
        tab(R.id.btntog_all_tab);
        assertEquals(4, shown());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onAPhoneTheSelectionSummaryShowsTheCountAndVolume() {
        saved("Pile A", 0, null);
        saved("Pile B", 0, null);
        open();
        assertEquals(2, shown());
        results.findViewById(R.id.rl_select_all_button).performClick();
        assertEquals(View.VISIBLE, results.findViewById(R.id.rl_selected_count).getVisibility());
        String summary = ((TextView) results.findViewById(R.id.text_selected_count)).getText().toString();
        // Both piles selected: 2 x 12.5 = 25 m3.
        assertTrue(summary, summary.startsWith("2 selected, 25"));
    }

    @Test
    public void deletingTheLastMeasurementOfAHiddenStorageRemovesTheStorage() throws Exception {
        storage(11, "Old yard", true);
        storage(12, "Yard", false);
        Measurement hidden = saved("Hidden pile", 0, 11);
        saved("Yard pile", 0, 12);
        open();
        // "All" leaves out what sits in hidden storages
        assertEquals(1, shown());
        // The hidden storage's own list, all selected, deleted
        clickStorage(11);
        // Storage 11's own list shows its one measurement.
        assertEquals(1, shown());
        results.findViewById(R.id.rl_select_all_button).performClick();
        results.findViewById(R.id.rl_delete_selected_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting goes through a confirmation dialog, whose positive button carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        shown();

        // The photo file is gone, storage 11 is removed with its last measurement, and storage 12
        // remains.
        assertFalse(new File(PictureFiles.getPictureFilePath(context, hidden)).exists());
        assertEquals(0, count(MyContentProvider.storagesUri, "_id = 11"));
        assertEquals(1, count(MyContentProvider.storagesUri, "_id = 12"));
    }

    @Test
    public void storagesAreListedLatestFirstOrByNameHiddenOnesLastWithTheirInfo() throws Exception {
        storage(11, "Birch yard", false);
        storage(12, "Alder yard", false);
        storage(13, "Aspen yard", true);
        ContentValues place = new ContentValues();
        place.put("cadastral_unit", "KU-7");
        place.put("latitude", 58.4);
        place.put("longitude", 26.7);
        // Coordinates and a cadastral unit are added to hidden storage 13 for its info popup.
        context.getContentResolver().update(MyContentProvider.storagesUri, place, "_id = 13", null);
        open();
        shown();
        // Latest first by last_modified: Birch (89) before Alder (88), with hidden Aspen last; All
        // and Default storage head the list, each followed by an empty text.
        assertEquals("All||Default storage||Birch yard|0m³|Alder yard|0m³|Aspen yard|0m³|", texts(storageNames()));
        ((android.widget.Spinner) results.findViewById(R.id.spn_storage_order)).setSelection(1);
        shown();
        // Order option 1 sorts by name: Alder before Birch, hidden Aspen still last.
        assertEquals("All||Default storage||Alder yard|0m³|Birch yard|0m³|Aspen yard|0m³|", texts(storageNames()));

        android.widget.ListView storages = storageNames();
        // Position 4 is Aspen yard (All, Default storage, Alder, Birch, Aspen), id 13; its long
        // press opens a popup with coordinates, cadastral unit and the hidden flag.
        storages.getOnItemLongClickListener().onItemLongClick(storages, storages.getChildAt(4), 4, 13);
        assertEquals("Aspen yard\n\nCoordinates: \n58.4; 26.7\n\nCadastral unit:\nKU-7\n\nStorage is hidden:\n|",
                texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()));
    }

    @Test
    public void whileTheScreenIsAwayOnlyTheChosenTabAndOrderAreKeptAndOnReturnUpdated() throws Exception {
        storage(11, "Birch yard", false);
        storage(12, "Alder yard", false);
        saved("Inventory A", 0, null);
        saved("Incoming A", 1, null);
        ActivityController<ResultsActivity> screen = open();
        assertEquals(2, shown());
        tab(R.id.btntog_incoming_tab);
        assertEquals(1, shown());
        ((android.widget.Spinner) results.findViewById(R.id.spn_storage_order)).setSelection(1);
        shown();
        // The lists that the tab and the order replaced answer no change
        screen.pause().stop();
        // Changes made while stopped: a new storage and a new incoming measurement.
        storage(13, "Aspen yard", false);
        saved("Incoming B", 1, null);
        // Neither change shows before the screen returns.
        assertEquals(1, shown());
        assertEquals("All||Default storage||Alder yard|0m³|Birch yard|0m³|", texts(storageNames()));
        screen.start().resume();
        // After start and resume both lists reload: two incoming measurements, and Aspen yard
        // placed by name between Alder and Birch.
        assertEquals(2, shown());
        assertEquals("All||Default storage||Alder yard|0m³|Aspen yard|0m³|Birch yard|0m³|", texts(storageNames()));
    }

    @Test
    public void syncFromTheMenuBringsTheServersStorages() throws Exception {
        // This test starts its own server and connects the account to a new organisation, stopping
        // the server in finally.
        ReplacementServer server = TestServer.start(context);
        try {
            TestServer.connect(context, server.addOrganisation("Birch Ltd", "boss@birch.test"));
            open();
            shown();
            // The overflow menu is opened with the list as anchor and its sync item performed;
            // after draining, the server's Main yard is listed.
            results.overflowButtonClicked(list());
            org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_sync, 0);
            TestServer.drain();
            shown();
            assertEquals("All||Default storage||Main yard|0m³|", texts(storageNames()));
        } finally {
            TestServer.drain();
            ReplacementServer.stop();
        }
    }

    /**
     * Lays the storage list out at 400 x 2000 px so its rows exist as children for texts() and
     * getChildAt.
     */
    private android.widget.ListView storageNames() {
        android.widget.ListView storages = results.findViewById(R.id.list_storages);
        storages.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        storages.layout(0, 0, 400, 2000);
        return storages;
    }

    @Test
    public void rowsShowThumbnailUploadStateValueTimberTypeAndComment() throws Exception {
        Measurement dense = saved("Dense", 0, null);
        // The first measurement is changed to type 4 with coefficient 0.65437 and marked uploaded,
        // then saved again; its row shows the coefficient rounded to 0.6544 in place of a volume.
        dense.setType(4);
        dense.getPiles()[0].setCoefficient(0.65437);
        dense.setUploaded(1);
        Injector.component().measurementStore().save(dense, true);
        Measurement pile = saved("Pile", 0, null);
        pile.setComment("north side");
        Injector.component().measurementStore().save(pile, true);
        open();
        shown();
        // Position 0 holds Pile, saved last, and position 1 Dense.
        View newest = list().findViewHolderForAdapterPosition(0).itemView;
        View older = list().findViewHolderForAdapterPosition(1).itemView;
        assertEquals("|Pile|12.50m³|Pine|north side|", texts(newest));
        assertEquals("|Dense|0.6544|Pine|", texts(older));
        // Not uploaded with a volume; uploaded with a coefficient
        int[] icons = {R.id.image_not_uploaded, R.id.image_uploaded, R.id.image_volume_icon, R.id.image_coef_icon};
        // Even indices are the not-uploaded and volume icons, expected on the newest row; odd
        // ones, uploaded and coefficient, on the older row.
        for (int i = 0; i < icons.length; i++) {
            assertEquals(i % 2 == 0, newest.findViewById(icons[i]).getVisibility() == View.VISIBLE);
            assertEquals(i % 2 == 1, older.findViewById(icons[i]).getVisibility() == View.VISIBLE);
        }
        assertTrue(((android.widget.ImageView) newest.findViewById(R.id.image_preview)).getDrawable() != null);
    }

    /**
     * Lays out the storage list, then clicks the row whose item id matches; getChildAt(i) stands
     * for position i because the fresh layout starts at position 0. Throws AssertionError when no
     * row has the id.
     */
    private void clickStorage(long id) {
        android.widget.ListView storages = results.findViewById(R.id.list_storages);
        storages.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        storages.layout(0, 0, 400, 2000);
        for (int i = 0; i < storages.getCount(); i++) {
            if (storages.getItemIdAtPosition(i) == id) {
                storages.performItemClick(storages.getChildAt(i), i, id);
                return;
            }
        }
        throw new AssertionError("no storage " + id);
    }

    /**
     * Number of rows in uri matching the where clause, queried for _id only; the cursor is closed
     * before returning.
     */
    private int count(Uri uri, String where) {
        android.database.Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, where, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void mailedImagesAreEngravedOrTheOriginalPhoto() throws Exception {
        // Group 3; details are loaded before rendering.
        Measurement m = saved("Engraved", 3, null);
        Injector.component().measurementStore().loadDetails(m);
        Bitmap engraved = MeasurementImages.renderMeasurementImage(context, m);
        // The photo on the left, the text column beside it
        assertTrue(engraved.getWidth() > 400);
        // Passes only when the rendered height is 300 or less.
        assertEquals(300, Math.max(300, engraved.getHeight()));
        int photo = engraved.getPixel(5, 5);
        // Pixel (5, 5) lies in the photo: green and red must stay within 12 of 140 and 30 after
        // JPEG compression.
        assertTrue(Math.abs(Color.green(photo) - 140) < 12 && Math.abs(Color.red(photo) - 30) < 12);

        open();
        shown();
        results.findViewById(R.id.rl_select_all_button).performClick();
        // What the mail app gets: the engraved image, or the photo itself
        assertTrue(mailed(R.id.action_send_engraved).getWidth() > 400);
        // Sending the original gives the 400 px photo itself.
        assertEquals(400, mailed(R.id.action_send_original).getWidth());
    }

    /**
     * Picks the action from the email popup; the started activity carries the mail intent in
     * EXTRA_INTENT, which must hold exactly one image from the program's file provider, decoded
     * through the content resolver.
     */
    private Bitmap mailed(int action) throws Exception {
        results.findViewById(R.id.rl_email_button).performClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(action, 0);
        Intent mail = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> images = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, images.size());
        assertEquals("ee.almemex.fileProvider", images.get(0).getAuthority());
        try (java.io.InputStream in = context.getContentResolver().openInputStream(images.get(0))) {
            return android.graphics.BitmapFactory.decodeStream(in);
        }
    }

    /** Every text shown under the view, in order, each followed by "|". */
    private static String texts(View view) {
        // A view that is INVISIBLE or GONE adds nothing, children included; a TextView, buttons
        // too, adds its text and is not searched further. Example: a layout with a visible label
        // Volume: and a gone comment gives Volume:|.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private PileViewActivity pileView(Intent intent) {
        return Robolectric.buildActivity(PileViewActivity.class, intent).setup().get();
    }

    /**
     * Starts the pile view on a measurement passed as the measurement extra.
     */
    private PileViewActivity pileView(Measurement m) {
        return pileView(new Intent(context, PileViewActivity.class).putExtra("measurement", m));
    }

    private String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void tappingShowsTheSavedMeasurementWithUnitsAndCustomFields() throws Exception {
        // Three custom fields are defined before the measurement gets entries for them: dry set to
        // 1, lot to B-7, note without a value.
        new AssortmentLoader(context, Injector.component().profileRepository()).saveCustomFields(Arrays.asList(
                new CustomField("dry", "Dry", 2, false, null), new CustomField("lot", "Lot", 1, false, null),
                new CustomField("note", "Note", 1, false, null)));
        Measurement m = saved("Pile view", 0, null);
        m.setComment("north side");
        m.setCustomFieldEntries(Arrays.asList(new CustomFieldEntry("dry", "1"),
                new CustomFieldEntry("lot", "B-7"), new CustomFieldEntry("note", null)));
        Injector.component().measurementStore().save(m, true);
        open();
        shown();
        // Tapping the thumbnail of the only row starts PileViewActivity, whose intent is then used
        // to open it.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_preview).performClick();
        Intent view = shadowOf(results).getNextStartedActivity();
        assertEquals(PileViewActivity.class.getName(), view.getComponent().getClassName());

        PileViewActivity pileView = pileView(view);
        assertEquals("Pile view", ((TextView) pileView.findViewById(R.id.text_title)).getText().toString());
        // The picture with its overlays and values column beside the 400 px photo
        android.widget.ImageView image = pileView.findViewById(R.id.image_pile);
        assertTrue(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 400);
        // The taken time is formatted to the minute with DateFormats for the comparison.
        String taken = DateFormats.formatMinute(m.getDateTaken());
        assertEquals("Volume:|12.50m³|Log length:|3m|Taken:|" + taken + "|Comment:|north side|",
                texts(pileView.findViewById(R.id.layout_values)));
        // A field without a value is left out
        assertEquals("Dry:|Yes|Lot:|B-7|", texts(pileView.findViewById(R.id.layout_fields)));
        // The volume report button is hidden here; this measurement was saved without logs.
        assertEquals(View.GONE, pileView.findViewById(R.id.btn_volume_report).getVisibility());
    }

    @Test
    public void editOpensTheMeasuringScreenAndShowsWhatItSaved() throws Exception {
        Measurement m = saved("Edited", 0, null);
        PileViewActivity pileView = pileView(m);
        pileView.findViewById(R.id.btn_edit).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(pileView).getNextStartedActivityForResult();
        assertEquals(MeasurePictureActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The edit intent carries EDIT_EXISTING; a result with volume 20 updates the values column
        // to 20.00m³.
        assertEquals(MeasureMode.EDIT_EXISTING, edit.intent.getSerializableExtra("measure_intention"));
        m.setVolume(20.0);
        shadowOf(pileView).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("measurement", m));
        assertTrue(texts(pileView.findViewById(R.id.layout_values)).startsWith("Volume:|20.00m³|"));
    }

    @Test
    public void theVolumeReportTotalsTheLogs() throws Exception {
        PileViewActivity pileView = pileView(saved("Logs", 0, null, 10.0, 10.2, 12.6));
        pileView.findViewById(R.id.btn_volume_report).performClick();
        // Cylinder formula, 3 m logs: 0.094 + 0.098 + 0.150 m3, all of the pile's timber type
        assertTrue(dialogText().contains("|Total|0.34m³||3||Pine|0.34m³|100.00%|3|100.00%|Cull|0.00m³|0.00%|0|0.00%|"));
    }

    @Test
    public void theDiameterSummaryCountsLogsPerRoundedDiameter() throws Exception {
        PileViewActivity pileView = pileView(saved("Logs", 0, null, 10.0, 10.2, 12.6));
        pileView.findViewById(R.id.btn_diameter_summary).performClick();
        // Cylinder formula: diameters 20.0, 20.4 and 25.2 cm round to 20 and 25
        assertEquals("Diameter|Count|20cm|2|25cm|1|No species|Ok|", dialogText().replaceAll("^\\|+|\\|+$", "") + "|");
    }

    @Test
    public void theShortTutorialEndsOnTheSavedMeasurement() throws Exception {
        Measurement m = saved("Sample", 0, null);
        TutorialManager tutorials = TutorialManager.getInstance(context);
        // The tutorial at its last step, as the program restores it
        tutorials.setCurrent(BaseInjector.component().getTutorialStepFactory().convert(new TutorialState(3, 8)));
        PileViewActivity pileView = pileView(new Intent(context, PileViewActivity.class)
                .putExtra("measurement", m).putExtra("short_tutorial", true));
        // In the short tutorial the edit button is hidden.
        assertEquals(View.GONE, pileView.findViewById(R.id.btn_edit).getVisibility());
        // 70001: the tutorial explains this screen; 70002 (back): it asks before leaving
        assertTrue(dialogText().contains(context.getString(R.string.tutorial_pileview_text)));
        pileView.onBackPressed();
        assertTrue(dialogText().contains(context.getString(R.string.EXIT_TUTORIAL_PROMPT)));
        // Back only asks; the screen stays open.
        assertFalse(pileView.isFinishing());
        // 70003 (close) ends it
        pileView.findViewById(R.id.btn_close).performClick();
        // Close ends the tutorial, marks the intro completed and finishes the screen.
        assertNull(tutorials.getCurrent());
        assertTrue(PreferencesProvider.getDefaultPreferences(context).getBoolean("intro_completed", false));
        assertTrue(pileView.isFinishing());
    }

    @Test
    public void anUnmeasuredPictureIsMeasuredAndThenShown() throws Exception {
        Measurement m = saved("Photo only", 0, null);
        // Re-saved as unmeasured so its row offers the measure button.
        m.setMeasured(false);
        Injector.component().measurementStore().save(m, true);
        open();
        shown();
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_measure_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult measure = shadowOf(results).getNextStartedActivityForResult();
        assertEquals(MeasurePictureActivity.class.getName(), measure.intent.getComponent().getClassName());
        // MEASURE_SAVED_IMAGE; a RESULT_OK with the measurement makes the results screen open the
        // pile view with save_successful set.
        assertEquals(MeasureMode.MEASURE_SAVED_IMAGE, measure.intent.getSerializableExtra("measure_intention"));

        shadowOf(results).receiveResult(measure.intent, Activity.RESULT_OK, new Intent().putExtra("measurement", m));
        Intent view = shadowOf(results).getNextStartedActivity();
        assertEquals(PileViewActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getBooleanExtra("save_successful", false));
    }
}
