/*
 * Owns the local SQLite schema of the measurement app: onCreate builds every table, view, trigger
 * and index of schema version 40 in one pass, while onUpgrade brings an older file forward by
 * running one migration step per version in ascending order. The measurement table is the hub. The
 * pile, pile_heights, pile_target, log_detection and custom field entry tables refer to a
 * measurement id, and truck_target refers to a pile row. Triggers keep each storage's total volume
 * and modification time in step with writes to measurement. The public column arrays name each
 * table's columns for callers, and buildDeleteStatements yields SQL that clears an account's child
 * rows.
 */
package ee.almemex.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ee.almemex.util.AppLog;

/**
 * SQLiteOpenHelper calls onCreate when the file has no version yet, and onUpgrade or onDowngrade
 * when the stored version differs from DATABASE_VERSION, each inside a transaction.
 */
public class MeasurementDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Must equal the version reached after the last step in onUpgrade: case 39 is the final step
     * and brings a file to 40. Raising this number needs a matching new case before the break, and
     * the same schema change in onCreate.
     */
    private static final int DATABASE_VERSION = 40;
    /**
     * File name inside the app's database directory; a different name would make the helper open a
     * new, empty file.
     */
    private static final String DATABASE_NAME = "PictureDB";
    /**
     * Handed to the migrations that take a Context: image ids, drive path and the random
     * validation flag.
     */
    private Context context;

    /**
     * Column names of storages in a fixed order; account_id, which the table also has, is not
     * among them.
     */
    public static final String[] STORAGE_COLUMNS = {
        "_id", "name", "cadastral_unit", "contract_id", "latitude", "longitude", "last_modified",
        "total_volume", "hidden"
    };
    /**
     * Wood type and wood quality lists share the same three columns.
     */
    public static final String[] WOOD_TYPE_COLUMNS = {
        "_id", "name", "hidden"
    };
    public static final String[] WOOD_QUALITY_COLUMNS = {
        "_id", "name", "hidden"
    };
    /**
     * wood_type and wood_quality here are TEXT columns in the table, not integer ids.
     */
    public static final String[] WOOD_CHARACTERISTIC_COLUMNS = {
        "_id", "name", "wood_type", "wood_quality", "log_length", "hidden", "weight_coef", "min_diameter", "max_diameter"
    };
    /**
     * Covers the measurement table's columns except diameter_top_percentage, which onCreate also
     * creates.
     */
    public static final String[] MEASUREMENT_COLUMNS = {
        "_id", "image_id", "image_hash", "date_taken", "volume", "group_id",
        "reference_y1", "reference_y2", "reference_x1", "reference_x2",
        "latitude", "longitude", "device_angle", "picture_name", "uploaded",
        "preexisting", "api_measurement_id", "deleted", "extension", "comment",
        "storage_id", "reference_size", "measured_manually",
        "limit_decrease", "limit_type", "type", "timber_type_id", "truck_license",
        "owner", "shipment_code", "version_code", "date_measured", "diameter_cull",
        "formula", "capture_type", "account_id", "measuring_time", "drive_path",
        "height_steps_width", "pile_width", "use_automatic_pile_area", "weight", "uuid",
        "taper", "weight_coef", "diam_profile_id", "is_measured", "reference_type", "qr_size_real", "qr_size_px", "upload_attempts",
        "pile_height", "av_height_marking", "height_marking_offset", "random_validation_flag", "integration_id", "detector_id"
    };
    /**
     * The pile table's columns without target_json; the pair measurement_id and pile_index is that
     * table's key.
     */
    public static final String[] PILE_COLUMNS = {
        "measurement_id", "pile_index", "volume", "timber_type_id", "timber_quality_id",
        "timber_characteristic_id", "coefficient", "coefficient_comment", "log_length",
        "load_width", "height"
    };

    /**
     * pile_target has no key column, so one measurement may own any number of x and y points.
     */
    public static final String[] PILE_TARGET_COLUMNS = {
        "measurement_id", "x", "y"
    };
    
    /**
     * Keyed like pile: one row per measurement and pile_height_index.
     */
    public static final String[] PILE_HEIGHTS_COLUMNS = {
        "measurement_id", "pile_height_index", "pile_height_y1", "pile_height_y2", "pile_height_x", "pile_height_value"
    };

    /**
     * load_index pairs with pile_index of the same measurement through the table's composite
     * foreign key.
     */
    public static final String[] TRUCK_TARGET_COLUMNS = {
        "measurement_id", "load_index", "x", "y1", "y2"
    };
    /**
     * pixel_radius and cm_radius are NOT NULL in the table, so inserts must supply both; cull,
     * characteristic, qr_code and qr_size may be null.
     */
    public static final String[] LOG_DETECTION_COLUMNS = {
        "measurement_id", "x", "y", "pixel_radius", "cm_radius",
        "cull", "characteristic", "qr_code", "qr_size"
    };
    public static final String[] CULL_TYPE_COLUMNS = {
        "_id", "name", "min_diameter", "max_diameter", "hidden"
    };
    /**
     * The price table has no id column; all four values are stored as TEXT.
     */
    public static final String[] PRICE_COLUMNS = {
        "package_price", "price_per_picture", "measurement_count", "headline"
    };

    /**
     * Profile rows point to a cull type by cull_id; the assortment table maps one profile to many
     * assortment ids, one row per pair.
     */
    public static final String[] DIAMETER_PROFILE_COLUMNS = {
        "_id", "name", "cull_id"
    };

    public static final String[] DIAMETER_PROFILE_ASSORTMENT_COLUMNS = {
        "_id", "diameter_profile_id", "assortment_id"
    };

    /**
     * Nothing is opened here; the file is created or upgraded on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public MeasurementDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * String.format without an explicit Locale is what this lint check reports; the only value
     * formatted is the int accountId through %d.
     */
    @SuppressLint("DefaultLocale")
    public static String[] buildDeleteStatements(int accountId) {
        // Each statement deletes rows of one child table whose measurement belongs to the account,
        // leaving the measurement rows themselves in place. For accountId 7 the first one reads
        // DELETE FROM pile WHERE measurement_id IN (SELECT _id FROM measurement WHERE account_id =
        // 7).
        String deleteFromPileTemplate = "DELETE FROM %s WHERE %s IN (SELECT _id FROM measurement WHERE account_id = %d)";
        // pile comes before truck_target, whose foreign key points at pile rows with ON DELETE
        // CASCADE, so when keys are enforced the pile delete already takes the matching
        // truck_target rows with it.
        return new String[]{
            String.format(deleteFromPileTemplate, "pile", "measurement_id", accountId),
            String.format(deleteFromPileTemplate, "log_detection", "measurement_id", accountId),
            String.format(deleteFromPileTemplate, "pile_target", "measurement_id", accountId),
            String.format(deleteFromPileTemplate, "truck_target", "measurement_id", accountId),
            String.format(deleteFromPileTemplate, "pile_heights", "measurement_id", accountId)
        };
    }

    /**
     * Builds the whole current schema at once, so a fresh install never runs the steps in
     * onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON");
        // total_volume and last_modified are kept up to date by the triggers further down, not by
        // the code inserting storages.
        db.execSQL("CREATE TABLE IF NOT EXISTS storages ( "
                + "_id INTEGER PRIMARY KEY, "
                + "account_id INTEGER, "
                + "name TEXT, "
                + "cadastral_unit TEXT, "
                + "contract_id TEXT, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "last_modified INTEGER, "
                + "total_volume REAL DEFAULT 0, "
                + "hidden INTEGER DEFAULT 0 "
                + ") ");
        db.execSQL("CREATE TABLE IF NOT EXISTS wood_type ( "
                + "_id INTEGER PRIMARY KEY, "
                + "account_id INTEGER, "
                + "name TEXT, "
                + "hidden INTEGER DEFAULT 0 "
                + ") ");
        db.execSQL("CREATE TABLE IF NOT EXISTS wood_quality ( "
                + "_id INTEGER PRIMARY KEY, "
                + "account_id INTEGER, "
                + "name TEXT, "
                + "hidden INTEGER DEFAULT 0 "
                + ") ");
        db.execSQL("CREATE TABLE IF NOT EXISTS wood_characteristic ( "
                + "_id INTEGER PRIMARY KEY, "
                + "account_id INTEGER, "
                + "name TEXT, "
                + "wood_type TEXT, "
                + "wood_quality TEXT, "
                + "log_length REAL, "
                + "hidden INTEGER DEFAULT 0, "
                + "weight_coef REAL, "
                + "min_diameter REAL, "
                + "max_diameter REAL"
                + ") ");
        // AUTOINCREMENT stops SQLite from handing a deleted measurement's _id to a later row, so
        // child tables and the view never pick up another measurement's rows by a reused id. Flags
        // such as uploaded, preexisting and deleted default to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS measurement ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_id INTEGER, "
                + "image_id INTEGER, "
                + "image_hash INTEGER, "
                + "date_taken INTEGER, "
                + "volume REAL, "
                + "group_id TEXT, "
                + "reference_y1 REAL, "
                + "reference_y2 REAL, "
                + "reference_x1 REAL, "
                + "reference_x2 REAL, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "device_angle INTEGER, "
                + "picture_name TEXT, "
                + "uploaded INTEGER DEFAULT 0, "
                + "preexisting INTEGER DEFAULT 0, "
                + "api_measurement_id INTEGER DEFAULT 0, "
                + "deleted INTEGER DEFAULT 0, "
                + "extension TEXT, "
                + "comment TEXT, "
                + "storage_id INTEGER, "
                + "reference_size REAL, "
                + "measured_manually INTEGER, "
                + "limit_decrease DOUBLE, "
                + "limit_type INTEGER, "
                + "type DOUBLE, "
                + "timber_type_id INTEGER, "
                + "truck_license TEXT, "
                + "owner TEXT, "
                + "shipment_code TEXT, "
                + "version_code INTEGER, "
                + "date_measured INTEGER, "
                + "diameter_cull INTEGER, "
                + "formula INTEGER, "
                + "capture_type INTEGER, "
                + "measuring_time INTEGER, "
                + "drive_path TEXT, "
                + "diameter_top_percentage INTEGER, "
                + "height_steps_width REAL, "
                + "pile_width REAL, "
                + "use_automatic_pile_area INTEGER, "
                + "weight REAL, "
                + "uuid TEXT,"
                + "taper REAL, "
                + "weight_coef REAL, "
                + "diam_profile_id INTEGER, "
                + "is_measured INTEGER DEFAULT 0, "
                + "reference_type INTEGER, "
                + "qr_size_real REAL, "
                + "qr_size_px REAL, "
                + "upload_attempts INTEGER DEFAULT 0,"
                + "pile_height REAL,"
                + "av_height_marking REAL,"
                + "height_marking_offset INTEGER,"
                + "random_validation_flag INTEGER,"
                + "integration_id INTEGER,"
                + "detector_id INTEGER"
                + ") ");
        // One row per pile within a measurement; deleting the measurement removes its piles by
        // cascade, and the composite key lets truck_target point at a single pile.
        db.execSQL("CREATE TABLE IF NOT EXISTS pile ( "
                + "measurement_id INTEGER, "
                + "pile_index INTEGER, "
                + "target_json TEXT, "
                + "volume REAL, "
                + "timber_type_id INTEGER, "
                + "timber_quality_id INTEGER, "
                + "timber_characteristic_id INTEGER, "
                + "coefficient REAL, "
                + "coefficient_comment TEXT, "
                + "log_length REAL, "
                + "load_width REAL, "
                + "height REAL, "
                + "PRIMARY KEY (measurement_id, pile_index), "
                + "FOREIGN KEY(measurement_id) REFERENCES measurement(_id) ON DELETE CASCADE"
                + ") ");
        
        // Follows the same key and cascade pattern as pile, using pile_height_index as the
        // per-measurement index.
        db.execSQL("CREATE TABLE IF NOT EXISTS pile_heights ( "
                + "measurement_id INTEGER, "
                + "pile_height_index INTEGER, "
                + "pile_height_y1 REAL, "
                + "pile_height_y2 REAL, "
                + "pile_height_x REAL, "
                + "pile_height_value REAL, "
                + "PRIMARY KEY (measurement_id, pile_height_index), "
                + "FOREIGN KEY(measurement_id) REFERENCES measurement(_id) ON DELETE CASCADE"
                + ") ");
        db.execSQL("CREATE TABLE IF NOT EXISTS cull_type ( "
                + "_id INTEGER PRIMARY KEY, "
                + "account_id INTEGER, "
                + "name TEXT, "
                + "min_diameter REAL, "
                + "max_diameter REAL, "
                + "hidden INTEGER DEFAULT 0 "
                + ") ");
        db.execSQL("CREATE TABLE IF NOT EXISTS price ( "
                + "package_price TEXT, "
                + "price_per_picture TEXT, "
                + "measurement_count TEXT, "
                + "headline TEXT "
                + ") ");
        // With no primary key, a measurement may hold many points and the same point may appear
        // twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS pile_target ( "
                + "measurement_id INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, "
                + "y INTEGER NOT NULL, "
                + "FOREIGN KEY(measurement_id) REFERENCES measurement(_id) ON DELETE CASCADE"
                + ") ");
        // truck_target hangs off a pile rather than directly off measurement, so its rows go when
        // their pile goes, including when a measurement delete cascades to its piles.
        db.execSQL("CREATE TABLE truck_target ( "
                + "measurement_id INTEGER NOT NULL, "
                + "load_index INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, "
                + "y1 INTEGER NOT NULL, "
                + "y2 INTEGER NOT NULL, "
                + "FOREIGN KEY(measurement_id, load_index) REFERENCES pile(measurement_id, pile_index) ON DELETE CASCADE"
                + ") ");
        // One row per detected log; only position and the two radii are required.
        db.execSQL("CREATE TABLE IF NOT EXISTS log_detection ( "
                + "measurement_id INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, "
                + "y INTEGER NOT NULL, "
                + "pixel_radius REAL NOT NULL, "
                + "cm_radius REAL NOT NULL, "
                + "cull INTEGER, "
                + "characteristic INTEGER, "
                + "qr_code TEXT, "
                + "qr_size REAL, "
                + "FOREIGN KEY(measurement_id) REFERENCES measurement(_id) ON DELETE CASCADE"
                + ") ");

        // Diameter profiles declare no foreign keys, so SQLite does not check their cull_id or
        // account links.
        db.execSQL("CREATE TABLE IF NOT EXISTS table_diameter_profiles " +
                "( " +
                "_id INTEGER PRIMARY KEY, " +
                "account_id INTEGER, " +
                "name TEXT, " +
                "cull_id INTEGER" +
                ")"
        );

        // Only _id is unique here, so the same profile and assortment pair can be stored twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS table_diameter_profiles_assortments_values " +
                "( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "diameter_profile_id INTEGER, " +
                "assortment_id INTEGER" +
                ") "
        );

        // Custom fields are keyed by a TEXT _key, which the two tables below reference.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_field2 ( "
            + "_key TEXT PRIMARY KEY, "
            + "account_id INTEGER, "
            + "name TEXT, "
            + "type INTEGER, "
            + "hidden INTEGER "
            + ") ");

        // Selection values have no key of their own and are removed with their field by cascade.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_selection_value2 ( "
            + "field_key TEXT, "
            + "value TEXT, "
            + "rank INTEGER, "
            + "hidden INTEGER, "
            + "FOREIGN KEY(field_key) REFERENCES custom_field2(_key) ON DELETE CASCADE"
            + ") ");

        // At most one value per measurement and field. Entries go with their measurement by
        // cascade, but the link to custom_field2 has no ON DELETE action, so with enforcement on,
        // a field that still has entries cannot be deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_field_entry2 ( "
            + "measurement_id INTEGER, "
            + "field_key TEXT, "
            + "value TEXT, "
            + "PRIMARY KEY (measurement_id, field_key), "
            + "FOREIGN KEY(measurement_id) REFERENCES measurement(_id) ON DELETE CASCADE, "
            + "FOREIGN KEY(field_key) REFERENCES custom_field2(_key)"
            + ") ");

        // Adds the storage's hidden flag and a pile coefficient to each measurement row. A
        // measurement with several piles is folded to one row by GROUP BY measurement._id, and
        // SQLite takes the coefficient from one of those pile rows. Measurements without a storage
        // or piles still appear, with nulls from the LEFT JOINs.
        db.execSQL("CREATE VIEW IF NOT EXISTS measurement_w_hidden AS "
                + "SELECT measurement.*, storages.hidden, pile.coefficient FROM "
                + "measurement LEFT JOIN storages ON measurement.storage_id = storages._id "
                + "LEFT JOIN pile ON measurement._id = pile.measurement_id GROUP BY measurement._id");

        // Keep each storage's total volume in sync with its measurements
        db.execSQL("CREATE TRIGGER IF NOT EXISTS storagE_volume_on_insert_measurement "
                + "AFTER INSERT ON measurement FOR EACH ROW BEGIN "
                + "UPDATE storages SET total_volume = (SELECT SUM(volume) FROM measurement WHERE deleted = 0 AND storage_id = NEW.storage_id)"
                + "WHERE storages._id = NEW.storage_id;END;");
        // Recomputes the new storage's total whenever volume, the deleted flag or storage_id
        // changes. Example: storage 5 holding undeleted volumes 2.0 and 3.5 plus a deleted 1.0 has
        // 5.5; marking the 2.0 row deleted makes it 3.5. With no undeleted rows left, SUM yields
        // NULL, so total_volume becomes NULL rather than 0.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS storage_volume_on_update_measurement "
                + "AFTER UPDATE OF volume,deleted, storage_id ON measurement FOR EACH ROW BEGIN "
                + "UPDATE storages SET total_volume = (SELECT SUM(volume) FROM measurement WHERE deleted = 0 AND storage_id = NEW.storage_id)"
                + "WHERE storages._id = NEW.storage_id;END;");
        // Fires once per removed row and recomputes the storage named by old.storage_id, so a row
        // deletion lowers the total just as setting deleted to 1 does.
        db.execSQL("CREATE TRIGGER storage_volume_on_delete_measurement "
                + "AFTER DELETE ON measurement FOR EACH ROW BEGIN "
                + "UPDATE storages SET total_volume = (SELECT SUM(volume) FROM measurement WHERE deleted = 0 AND storage_id = storages._id) "
                + "WHERE storages._id = old.storage_id;END");

        // Covers the storage a measurement leaves: when storage_id moves from 1 to 2, the trigger
        // above refreshes storage 2 and this one refreshes storage 1.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS old_storage_volume_on_update_measurement_storage "
                + "AFTER UPDATE OF storage_id ON measurement FOR EACH ROW BEGIN "
                + "UPDATE storages SET total_volume = (SELECT SUM(volume) FROM measurement WHERE deleted = 0 AND storage_id = OLD.storage_id)"
                + "WHERE storages._id = OLD.storage_id;END;");
        // With neither BEFORE nor AFTER given, SQLite runs the trigger as BEFORE. STRFTIME('%s',
        // 'now') gives Unix seconds as text; multiplying by 1000 turns it into milliseconds whose
        // last three digits are always zero.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS storage_last_modified_on_insert_measurement "
                + "INSERT ON measurement FOR EACH ROW BEGIN "
                + "UPDATE storages SET last_modified = (SELECT STRFTIME('%s', 'now') * 1000) "
                + "WHERE storages._id = NEW.storage_id;END;");
        // last_modified moves only when volume changes; edits to other measurement columns leave
        // it unchanged.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS storage_last_modified_on_update_measurement "
                + "UPDATE OF volume ON measurement FOR EACH ROW BEGIN "
                + "UPDATE storages SET last_modified = (SELECT STRFTIME('%s', 'now') * 1000) "
                + "WHERE storages._id = NEW.storage_id;END;");

        // These indexes on measurement_id serve per-measurement lookups in the child tables and
        // the subqueries built by buildDeleteStatements.
        db.execSQL("CREATE INDEX IF NOT EXISTS pile_target_measurement ON pile_target(measurement_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS truck_target_measurement_and_index ON truck_target(measurement_id, load_index)");
        db.execSQL("CREATE INDEX log_detection_measurement ON log_detection(measurement_id)");
        db.execSQL("CREATE INDEX field_entry_measurement_id ON custom_field_entry2(measurement_id)");
    }

    /**
     * Runs only when the stored version is below DATABASE_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.logDebug("MySqliteHelper: onUpgrade()");
        db.execSQL("PRAGMA foreign_keys=ON");
        // No case ends in break, so control enters at the file's old version and falls through
        // every later case, applying each step once in ascending order. Example: oldVersion 37
        // runs addIntegrationId, updateMeasurementTypes and addDetectorId, then leaves at the
        // break.
        switch (oldVersion) {
            case 1:
                DatabaseMigrations.createMeasurementAndPileTables(db);
            case 2:
                DatabaseMigrations.createTruckTables(db);
            case 3:
                DatabaseMigrations.createTargetTables(db);
            case 4:
                DatabaseMigrations.rebuildLogDetectionTable(db);
            case 5:
                DatabaseMigrations.createStorageVolumeOnInsertTrigger(db);
            case 6:
                DatabaseMigrations.migrateImageIds(db, context);
            case 7:
                DatabaseMigrations.createOldStorageVolumeTrigger(db);
            case 8:
                DatabaseMigrations.addReferenceAndCullColumns(db);
            case 9:
                DatabaseMigrations.addHiddenColumns(db);
            case 10:
                DatabaseMigrations.convertMeasurementTypes(db);
            // Versions 11, 12 and 13 need only the view rebuild, so all three enter at the same
            // step.
            case 11: // Fallthrough
            case 12: // Fallthrough
            case 13: // Fallthrough
                DatabaseMigrations.recreateHiddenView(db);
            case 14:
                DatabaseMigrations.addAccountIds(db);
            case 15:
                DatabaseMigrations.markDeletedAsUploaded(db);
            case 16:
                DatabaseMigrations.addMeasuringTime(db);
            case 17:
                DatabaseMigrations.addDrivePath(db, context);
            case 18:
                DatabaseMigrations.addDiameterTopPercentage(db);
            case 19:
                DatabaseMigrations.addHeightStepsWidth(db);
            case 20:
                DatabaseMigrations.addPileWidthAndHeights(db);
            case 21:
                DatabaseMigrations.addWeight(db);
            case 22:
                DatabaseMigrations.addUuid(db);
            case 23:
                DatabaseMigrations.createPriceTable(db);
            case 24:
                DatabaseMigrations.addTaper(db);
            case 25:
                DatabaseMigrations.addWeightCoef(db);
            case 26:
                DatabaseMigrations.createDiameterProfiles(db);
            case 27:
                DatabaseMigrations.addQrCode(db);
            case 28:
                DatabaseMigrations.clearDiameterTopPercentageExtremes(db);
            case 29:
                DatabaseMigrations.addQrSize(db);
            case 30:
                DatabaseMigrations.addReferenceTypeAndQrSizes(db);
            case 31:
                DatabaseMigrations.addUploadAttempts(db);
            case 32:
                DatabaseMigrations.addPileHeight(db);
            case 33:
                DatabaseMigrations.addAverageHeightMarking(db);
            case 34:
                DatabaseMigrations.createCustomFieldTables(db);
            case 35:
                DatabaseMigrations.addRandomValidationFlag(db, context);
            case 36:
                // A second createCustomFieldTables, from DatabaseMigrationsKt, which runs after
                // the DatabaseMigrations one at 34 when both apply.
                DatabaseMigrationsKt.createCustomFieldTables(db);
            case 37:
                DatabaseMigrationsKt.addIntegrationId(db);
            case 38:
                DatabaseMigrationsKt.updateMeasurementTypes(db);
            case 39:
                DatabaseMigrationsKt.addDetectorId(db);
                // Reached from case 39 directly or by falling through; the schema then matches
                // version 40.
                break;
                
            // An old version outside 1 to 39 runs no step.
            default:
                break;
        }
    }

    /**
     * Overriding replaces SQLiteOpenHelper's default, which throws on a downgrade; the framework
     * then stores the lower version number without any schema change.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades are ignored.
    }
}
