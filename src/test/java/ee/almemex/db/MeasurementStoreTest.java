/*
 * Saves measurements and their child rows through the stores that the Injector component hands
 * out, then reads them back to check each value and the flags the stores keep. Before each test,
 * signIn creates a profile and makes it the current account, and newMeasurement stamps that
 * account on the record. A store's save fills in the measurement id, and the later child-row calls
 * and every read depend on that id. The catalog test shows that the cull and assortment stores
 * combine built-in rows with rows saved for the current account, and that a second account sees
 * none of the saved rows.
 */
package ee.almemex.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;

import ee.almemex.NewProcess;
import ee.almemex.inject.Injector;
import ee.almemex.models.Bounds;
import ee.almemex.models.CustomField;
import ee.almemex.models.CustomFieldEntry;
import ee.almemex.models.IntPair;
import ee.almemex.models.IntTriple;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.models.Section;
import ee.almemex.models.Species;
import ee.almemex.util.ProfileRepository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The stores of the app's graph, round trip through MyContentProvider and its database. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementStoreTest {
    /**
     * JUnit needs rule fields to be public, so this one is public final, and the rule wraps every
     * test in the class.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in signIn before each test, then read by newMeasurement for the account id and handed to
     * the catalog stores so they can find the current account.
     */
    private ProfileRepository accounts;

    @Before
    public void signIn() {
        accounts = Injector.component().profileRepository();
        // insertProfile returns the new profile's id, and setCurrentId makes that profile the
        // current account for the stores used in each test.
        accounts.setCurrentId(context, accounts.insertProfile(context, "token", "a@b.c", "user", "Company", false));
    }

    /**
     * Builds a record that is ready to save: not deleted, not uploaded, and holding two piles with
     * different coefficients, so that reading pile index 1 back as 0.7 shows the piles kept their
     * order.
     */
    private Measurement newMeasurement() {
        Measurement m = new Measurement();
        m.setAccountId(accounts.getCurrentId(context));
        m.setType(2);
        m.setStorageId(5);
        m.setVolume(4.5);
        m.setDeleted(0);
        m.setUploaded(0);
        m.setPreexisting(0);
        m.setMeasured(true);
        m.setDateTaken(10L);
        Pile first = new Pile();
        first.setCoefficient(0.6);
        Pile second = new Pile();
        second.setCoefficient(0.7);
        m.setPiles(new Pile[] {first, second});
        return m;
    }

    @Test
    public void measurementAndItsChildRowsRoundTrip() {
        new AssortmentLoader(context, accounts).saveCustomFields(Collections.singletonList(
                new CustomField("truck", "Truck", 3, false, null)));
        MeasurementStore store = Injector.component().measurementStore();
        Measurement m = newMeasurement();
        m.setCustomFieldEntries(Collections.singletonList(new CustomFieldEntry("truck", "AB-12")));
        // save fills in m's measurement id, and every child-row call below is keyed on that id.
        store.save(m, false);

        LogDetection log = new LogDetection();
        log.setX(10);
        log.setY(20);
        log.setPxRadius(5.0);
        log.setCullType(2);
        Injector.component().logDetections().saveDetections(m, Collections.singletonList(log));
        Injector.component().pileTargets().replaceForMeasurement(m, Arrays.asList(new IntPair(1, 2), new IntPair(3, 4)));
        IntTriple load = new IntTriple();
        load.setFirst(7);
        load.setSecond(8);
        load.setThird(9);
        Injector.component().truckTargets().replaceForMeasurement(m, Collections.singletonList(load));
        Bounds line = new Bounds();
        line.setLeft(1);
        line.setBottom(2.5);
        Injector.component().pileHeights().saveHeightLines(m, Collections.singletonList(line));

        // Reads through a fresh get rather than the object in memory, so every check below runs
        // against what the database holds.
        Measurement read = store.get(m.getMeasurementId());
        assertEquals(4.5, read.getVolume(), 0);
        assertEquals(0.7, read.getPiles()[1].getCoefficient(), 0);
        assertEquals("AB-12", read.getCustomFieldEntries().get(0).getValue());
        assertEquals(Integer.valueOf(2), Injector.component().logDetections().getDetections(read).get(0).getCullType());
        assertEquals(Integer.valueOf(4), Injector.component().pileTargets().findByMeasurement(read).get(1).getSecond());
        assertEquals(Integer.valueOf(9), Injector.component().truckTargets().findByMeasurement(read).get(0).getThird());
        assertEquals(2.5, Injector.component().pileHeights().getHeightLines(read).get(0).getBottom(), 0);
        // The list holds only this id, because this test saved only this one measurement.
        assertEquals(Collections.singletonList(m.getMeasurementId()), store.getMeasurementIds());
    }

    @Test
    public void deleteMarksDeletedAndUpdateKeepsServerId() {
        MeasurementStore store = Injector.component().measurementStore();
        Measurement m = newMeasurement();
        store.save(m, false);
        ContentValues uploaded = new ContentValues();
        uploaded.put("api_measurement_id", 77);
        // With a null selection the update sets api_measurement_id to 77 on every measurement row,
        // which is only the one saved here, as if the record had been uploaded.
        context.getContentResolver().update(MyContentProvider.measurementUri, uploaded, null, null);

        m.setComment("edited");
        m.setApiMeasurementId(null);
        store.save(m, true);
        assertEquals(Integer.valueOf(77), store.get(m.getMeasurementId()).getApiMeasurementId());

        store.delete(m);
        // After delete the row is not counted with false but is still counted with true, so delete
        // flags the row and does not remove it.
        assertEquals(0, store.countMeasurements(false));
        assertEquals(1, store.countMeasurements(true));
        assertTrue(store.getMeasurements(false).isEmpty());
    }

    @Test
    public void unknownIdAndBadBatchAreRefused() {
        try {
            Injector.component().measurementStore().get(999);
            fail();
        } catch (DatabaseException expected) {
        }
        try {
            // Inserting an empty row through this URI is refused with IllegalArgumentException.
            context.getContentResolver().insert(MyContentProvider.measurementWHiddenUri, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // One failing operation rolls the whole batch back.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(MyContentProvider.woodTypeUri).withValue("_id", 50).build());
        // This second operation is expected to fail, and that failure must undo the insert of wood
        // type 50 made by the first.
        ops.add(ContentProviderOperation.newUpdate(MyContentProvider.priceUri).withValue("headline", "x").build());
        try {
            context.getContentResolver().applyBatch(MyContentProvider.AUTHORITY, ops);
            // Depending on where the batch fails, the failure can surface as any of these three
            // exception types.
            fail();
        } catch (IllegalArgumentException | OperationApplicationException | android.os.RemoteException expected) {
        }
        Cursor c = context.getContentResolver().query(MyContentProvider.woodTypeUri, null, null, null, null);
        // An empty wood type table shows that the row inserted first was rolled back.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void catalogStoresMergeDefaultsWithAccountRows() throws Exception {
        Section cull = new Section(4, "Knot");
        cull.setStartValue(10f);
        new ProviderCullStore(context, accounts).saveAll(Collections.singletonList(cull));
        // A new store instance reads from the provider rather than from the object that saved the
        // row.
        CullStore culls = new ProviderCullStore(context, accounts);
        assertEquals("Knot", culls.findById(4).getName());
        // Id 1 was never saved in this test, so "Rot" comes from the store's built-in rows.
        assertEquals("Rot", culls.findById(1).getName());
        assertEquals(1, culls.withDiameterRange().size());

        Species species = new Species(3023, "Pulp");
        new ProviderAssortmentStore(context, accounts).saveAll(Collections.singletonList(species));
        AssortmentStore assortments = new ProviderAssortmentStore(context, accounts);
        assertEquals("Pulp", assortments.findById(3023).getName());
        // Assortments have no built-in row at id 1, so the lookup returns null.
        assertNull(assortments.findById(1));

        // Another account sees none of them.
        accounts.setCurrentId(context, accounts.insertProfile(context, "t2", null, null, null, false));
        // The saved assortment belonged to the first profile, so after switching to a new profile
        // as current the list is empty.
        assertTrue(new ProviderAssortmentStore(context, accounts).getAll().isEmpty());
    }
}
