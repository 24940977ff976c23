/*
 * Checks that MeasurementDatabaseHelper builds the schema at version 40, both on a new install and
 * by upgrading a hand-made version 1 database. assertProjectionsReadable queries each table with
 * the column projection the app uses for it; SQLite throws on any missing table or column, so each
 * query doubles as a schema check. The upgrade test writes one storage and one picture row in the
 * old layout and sets the version to 1 so opening the helper runs the upgrade path. It then joins
 * measurement, pile and storages to check that the picture's data came through.
 */
package ee.almemex.db;

import ee.almemex.NewProcess;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MeasurementDatabaseHelperTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Every projection the app queries by must exist in its table. */
    private void assertProjectionsReadable(SQLiteDatabase db) {
        // Paired with the table names below by index, so both arrays must keep the same length and
        // order when a table is added.
        String[][] projections = {
            MeasurementDatabaseHelper.STORAGE_COLUMNS, MeasurementDatabaseHelper.WOOD_TYPE_COLUMNS,
            MeasurementDatabaseHelper.WOOD_QUALITY_COLUMNS, MeasurementDatabaseHelper.WOOD_CHARACTERISTIC_COLUMNS,
            MeasurementDatabaseHelper.MEASUREMENT_COLUMNS, MeasurementDatabaseHelper.PILE_COLUMNS,
            MeasurementDatabaseHelper.PILE_TARGET_COLUMNS, MeasurementDatabaseHelper.PILE_HEIGHTS_COLUMNS,
            MeasurementDatabaseHelper.TRUCK_TARGET_COLUMNS, MeasurementDatabaseHelper.LOG_DETECTION_COLUMNS,
            MeasurementDatabaseHelper.CULL_TYPE_COLUMNS, MeasurementDatabaseHelper.PRICE_COLUMNS,
            MeasurementDatabaseHelper.DIAMETER_PROFILE_COLUMNS, MeasurementDatabaseHelper.DIAMETER_PROFILE_ASSORTMENT_COLUMNS,
        };
        String[] tables = {"storages", "wood_type", "wood_quality", "wood_characteristic", "measurement", "pile",
            "pile_target", "pile_heights", "truck_target", "log_detection", "cull_type", "price",
            "table_diameter_profiles", "table_diameter_profiles_assortments_values"};
        for (int i = 0; i < tables.length; i++) {
            // The query only has to compile and run; close() frees the cursor, and any unknown
            // column fails the test before that.
            db.query(tables[i], projections[i], null, null, null, null, null).close();
        }
        // These two are checked on their own since they have no projection constant in the list
        // above.
        db.query("measurement_w_hidden", new String[] {"coefficient", "hidden"}, null, null, null, null, null).close();
        db.query("custom_field_entry2", new String[] {"measurement_id", "field_key", "value"}, null, null, null, null, null).close();
    }

    @Test
    public void freshInstallCreatesCurrentSchema() {
        SQLiteDatabase db = new MeasurementDatabaseHelper(context).getWritableDatabase();
        // A fresh install starts straight at the current version, 40.
        assertEquals(40, db.getVersion());
        assertProjectionsReadable(db);
    }

    /** A version 1 database (old "pictures" table) is carried through every step to version 40. */
    @Test
    public void upgradesVersion1DatabaseWithItsPictures() {
        // Removes any database left from the helper, so the hand-made version 1 file is what the
        // upgrade starts from.
        context.deleteDatabase("PictureDB");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("PictureDB"), null);
        old.execSQL("CREATE TABLE storages (_id INTEGER PRIMARY KEY, name TEXT, cadastral_unit TEXT, contract_id TEXT, "
                + "latitude REAL, longitude REAL, last_modified INTEGER, total_volume REAL DEFAULT 0)");
        old.execSQL("CREATE TABLE wood_type (_id INTEGER PRIMARY KEY, name TEXT)");
        old.execSQL("CREATE TABLE wood_quality (_id INTEGER PRIMARY KEY, name TEXT)");
        old.execSQL("CREATE TABLE wood_characteristic (_id INTEGER PRIMARY KEY, name TEXT, wood_type TEXT, wood_quality TEXT)");
        // The old single "pictures" table held what the current schema keeps in measurement and
        // pile.
        old.execSQL("CREATE TABLE pictures (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_taken INTEGER, account_id TEXT, "
                + "volume REAL, group_id INTEGER, reference_y1 REAL, reference_y2 REAL, outer_line_json TEXT, latitude REAL, "
                + "longitude REAL, device_angle INTEGER, picture_name TEXT, uploaded INTEGER, preexisting INTEGER, "
                + "api_measurement_id INTEGER, deleted INTEGER, extension TEXT, timber_type_id INTEGER, "
                + "timber_quality_id INTEGER, timber_characteristic_id INTEGER, pile_coefficient_comment TEXT, "
                + "comment TEXT, log_length REAL, coefficient REAL, storage_id INTEGER, reference_size REAL, "
                + "measured_manually INTEGER, limit_decrease REAL)");
        ContentValues storage = new ContentValues();
        // Storage id 7 is the one the picture row points to through storage_id, so the join below
        // can check that the link survives.
        storage.put("_id", 7);
        storage.put("name", "North");
        old.insert("storages", null, storage);
        ContentValues picture = new ContentValues();
        picture.put("date_taken", 1000L);
        picture.put("volume", 12.5);
        picture.put("group_id", 1);
        picture.put("picture_name", "pic1");
        picture.put("extension", "png");
        picture.put("uploaded", 0);
        picture.put("preexisting", 0);
        picture.put("deleted", 0);
        picture.put("storage_id", 7);
        picture.put("coefficient", 0.6);
        picture.put("log_length", 3.0);
        old.insert("pictures", null, picture);
        // Version 1 makes the helper see an old database and run its upgrade on the next open
        // instead of creating the tables.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new MeasurementDatabaseHelper(context).getWritableDatabase();
        assertEquals(40, db.getVersion());
        assertProjectionsReadable(db);

        // Joins the upgraded measurement to its pile by measurement_id and to its storage by
        // storage_id; a row only appears if both links were kept.
        Cursor c = db.rawQuery("SELECT m.volume, m.picture_name, p.coefficient, p.log_length, s.total_volume "
                + "FROM measurement m JOIN pile p ON p.measurement_id = m._id JOIN storages s ON s._id = m.storage_id", null);
        c.moveToFirst();
        // One picture must give exactly one measurement with one pile and one storage match.
        assertEquals(1, c.getCount());
        // A delta of 0 demands the exact stored value, since the upgrade should copy the numbers
        // without arithmetic.
        assertEquals(12.5, c.getDouble(0), 0);
        assertEquals("pic1", c.getString(1));
        assertEquals(0.6, c.getDouble(2), 0);
        assertEquals(3.0, c.getDouble(3), 0);
        c.close();
        db.close();
    }
}
