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

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import ee.almemex.MeasurePictureActivity;
import ee.almemex.PileViewActivity;
import ee.almemex.R;
import ee.almemex.ResultsActivity;
import ee.almemex.TestAccounts;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.Injector;
import ee.almemex.models.Measurement;
import ee.almemex.repo.StorageRepository;
import ee.almemex.util.FileUtils;
import ee.almemex.util.MeasurementImages;
import ee.almemex.util.MeasurementSaver;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.StorageKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The results browser and the saved-measurement screen, on measurements the program saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private int account;
    private ResultsActivity results;

    @Before
    public void registered() {
        account = TestAccounts.signIn(context, "Oak Ltd");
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
        context.getContentResolver().insert(MyContentProvider.storagesUri, values);
        StorageRepository.clearInstance();
    }

    /** A measured pile of 12.5 m3 in group and storage, saved with its 400 x 300 photo. */
    private Measurement saved(String name, int group, Integer storageId) {
        Measurement m = Measurement.createFromContext(context);
        m.setPictureName(name);
        m.setExtension("jpg");
        m.setGroupId(group);
        m.setStorageId(storageId);
        m.setType(2);
        m.setUseAutoContour(false);
        m.setRefType(0);
        m.setReferenceSize(1.0);
        m.setVolume(12.5);
        m.setMeasured(true);
        m.setPreexisting(false);
        m.setDateTaken(System.currentTimeMillis());
        String photo = context.getCacheDir() + "/" + name + ".jpg";
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 60));
        FileUtils.saveJpeg(bitmap, photo);
        m.setImageHash((int) new File(photo).length());
        MeasurementSaver.saveMeasurementBasic(context, m, photo);
        return m;
    }

    private RecyclerView list() {
        return results.findViewById(R.id.list_measurements);
    }

    /** Waits for the loaders and lays the list out. */
    private int shown() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list().measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 800, 2000);
        return list().getAdapter().getItemCount();
    }

    private void open() {
        results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
    }

    private void tab(int id) {
        View tab = results.findViewById(id);
        results.switchView(tab);
    }

    @Test
    public void theGroupTabsShowTheirOwnMeasurements() throws Exception {
        saved("Inventory A", 0, null);
        saved("Inventory B", 0, null);
        saved("Incoming A", 1, null);
        saved("Outgoing A", 2, null);
        open();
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
        assertEquals(1, shown());
        results.findViewById(R.id.rl_select_all_button).performClick();
        results.findViewById(R.id.rl_delete_selected_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        shown();

        assertFalse(new File(PictureFiles.getPictureFilePath(context, hidden)).exists());
        assertEquals(0, count(MyContentProvider.storagesUri, "_id = 11"));
        assertEquals(1, count(MyContentProvider.storagesUri, "_id = 12"));
    }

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

    private int count(Uri uri, String where) {
        android.database.Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, where, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void engravedImagesCarryThePhotoAndTheValues() throws Exception {
        Measurement m = saved("Engraved", 3, null);
        Injector.component().measurementStore().loadDetails(m);
        Bitmap engraved = MeasurementImages.renderMeasurementImage(context, m);
        // The photo on the left, the text column beside it
        assertTrue(engraved.getWidth() > 400);
        assertEquals(300, Math.max(300, engraved.getHeight()));
        int photo = engraved.getPixel(5, 5);
        assertTrue(Math.abs(Color.green(photo) - 140) < 12 && Math.abs(Color.red(photo) - 30) < 12);

        open();
        shown();
        results.findViewById(R.id.rl_select_all_button).performClick();
        results.findViewById(R.id.rl_email_button).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.action_send_engraved, 0);
        Intent chooser = shadowOf(results).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> images = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, images.size());
        assertEquals("ee.almemex.fileProvider", images.get(0).getAuthority());
    }

    @Test
    public void tappingOpensTheSavedMeasurementAndMeasuringAgainComesBackToIt() throws Exception {
        saved("Pile view", 0, null);
        open();
        shown();
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_preview).performClick();
        Intent view = shadowOf(results).getNextStartedActivity();
        assertEquals(PileViewActivity.class.getName(), view.getComponent().getClassName());
        shadowOf(results).receiveResult(view, Activity.RESULT_CANCELED, null);

        PileViewActivity pileView = Robolectric.buildActivity(PileViewActivity.class, view).setup().get();
        assertEquals("Pile view", ((android.widget.TextView) pileView.findViewById(R.id.text_title)).getText().toString());
        assertTrue(((android.view.ViewGroup) pileView.findViewById(R.id.layout_values)).getChildCount() > 0);
        pileView.findViewById(R.id.btn_edit).performClick();
        Intent edit = shadowOf(pileView).getNextStartedActivity();
        assertEquals(MeasurePictureActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(MeasureMode.EDIT_EXISTING, edit.getSerializableExtra("measure_intention"));
    }

    @Test
    public void anUnmeasuredPictureIsMeasuredAndThenShown() throws Exception {
        Measurement m = saved("Photo only", 0, null);
        m.setMeasured(false);
        Injector.component().measurementStore().save(m, true);
        open();
        shown();
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_measure_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult measure = shadowOf(results).getNextStartedActivityForResult();
        assertEquals(MeasurePictureActivity.class.getName(), measure.intent.getComponent().getClassName());
        assertEquals(MeasureMode.MEASURE_SAVED_IMAGE, measure.intent.getSerializableExtra("measure_intention"));

        shadowOf(results).receiveResult(measure.intent, Activity.RESULT_OK, new Intent().putExtra("measurement", m));
        Intent view = shadowOf(results).getNextStartedActivity();
        assertEquals(PileViewActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getBooleanExtra("save_successful", false));
    }
}
