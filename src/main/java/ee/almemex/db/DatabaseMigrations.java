/*
 * Upgrades the app's SQLite schema one step at a time: each static method applies a single change,
 * such as adding columns or creating tables, indexes, views and triggers, and several also rewrite
 * existing rows to fit the new layout. The steps share no state; each works only through the
 * SQLiteDatabase it is given, plus a Context where a localized string or a file path is needed.
 * Later steps rely on what earlier ones built: triggers, foreign keys and the measurement_w_hidden
 * view name the measurement, pile and storages tables, and addHiddenColumns alters the cull_type
 * table that addReferenceAndCullColumns creates. Many steps use ALTER TABLE ADD COLUMN or CREATE
 * without IF NOT EXISTS, so running one a second time throws SQLiteException.
 */
package ee.almemex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import ee.almemex.R;
import ee.almemex.models.Measurement;
import ee.almemex.models.Storage;
import ee.almemex.util.BitFlags;
import ee.almemex.util.MeasurementFiles;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.StoragePaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DatabaseMigrations {

    /**
     * Creates the custom-field schema: custom_field holds one definition per row with a unique
     * api_key, and the three dependent tables key on its _id. Deleting a custom_field row cascades
     * to its selection values and text-input settings, and deleting a measurement cascades to its
     * entries; these cascades take effect only while SQLite foreign-key enforcement is on for the
     * connection.
     */
    static void createCustomFieldTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS custom_field "
                + "( "
                + "_id INTEGER PRIMARY KEY, "
                + "account_id INTEGER, "
                + "api_key TEXT UNIQUE, "
                + "name TEXT, "
                + "type INTEGER, "
                + "hidden INTEGER "
                + ") ");

        // Selection values carry their own rank and hidden flag but no key of their own, so a
        // field may hold several rows with the same value.
        database.execSQL("CREATE TABLE IF NOT EXISTS custom_selection_value "
                + "( "
                + "field_id INTEGER, "
                + "value TEXT, "
                + "rank INTEGER, "
                + "hidden INTEGER, "
                + "FOREIGN KEY(field_id) "
                + "REFERENCES custom_field(_id) "
                + "ON DELETE CASCADE"
                + ") ");

        // field_id is the primary key here, so a text field has at most one input_type row.
        database.execSQL("CREATE TABLE IF NOT EXISTS custom_text_field "
                + "( "
                + "field_id INTEGER PRIMARY KEY, "
                + "input_type INTEGER, "
                + "FOREIGN KEY(field_id) "
                + "REFERENCES custom_field(_id) "
                + "ON DELETE CASCADE"
                + ") ");

        // The composite primary key allows one stored value per measurement and field; the
        // field_id reference has no cascade, unlike the measurement reference.
        database.execSQL("CREATE TABLE IF NOT EXISTS custom_field_entry "
                + "( "
                + "measurement_id INTEGER, "
                + "field_id INTEGER, "
                + "value TEXT, "
                + "PRIMARY KEY (measurement_id, "
                + "field_id), "
                + "FOREIGN KEY(measurement_id) "
                + "REFERENCES measurement(_id) "
                + "ON DELETE CASCADE, "
                + "FOREIGN KEY(field_id) "
                + "REFERENCES custom_field(_id)"
                + ") ");

        // Lets entries be found by measurement alone; without IF NOT EXISTS this statement throws
        // if the index already exists, so the method must run at most once per database.
        database.execSQL(
                "CREATE INDEX field_entry_measurement_id "
                + "ON custom_field_entry(measurement_id)"
        );
    }

    /**
     * Adds the random_validation_flag column, then rewrites every stored value of custom fields
     * whose type is 2 to 1 or 0. A value becomes 1 when it equals the literal 'Yes' or the app's
     * localized yes string, which is bound as the single parameter. Anything else becomes 0,
     * including NULL, which matches no WHEN branch. The new measurement column itself is left NULL
     * on every existing row.
     */
    static void addRandomValidationFlag(SQLiteDatabase db, Context context) {
        db.execSQL("ALTER TABLE measurement" +
                   " ADD COLUMN random_validation_flag INTEGER");
        db.execSQL("UPDATE custom_field_entry SET value = "
                + "CASE "
                + " WHEN value = 'Yes' THEN 1"
                + " WHEN value = ? THEN 1"
                + " ELSE 0 "
                + "END "
                + "WHERE field_id IN "
                + "( "
                + "SELECT _id FROM custom_field "
                + "WHERE type = 2"
                + ")", new Object[] {context.getString(R.string.yes)});
    }

    /**
     * Creates the pile, truck and log-detection target tables with their indexes, then recomputes
     * measurement.type from the current type and measured_manually, and finally adds version_code.
     * truck_target's foreign key names the composite (measurement_id, pile_index) key of pile, so
     * deleting a pile row removes its truck targets when foreign keys are enforced.
     */
    static void createTargetTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS pile_target "
                + "( "
                + "measurement_id INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, "
                + "y INTEGER NOT NULL, "
                + "FOREIGN KEY(measurement_id) "
                + "REFERENCES measurement(_id) "
                + "ON DELETE CASCADE"
                + ") ");

        db.execSQL("CREATE INDEX IF NOT EXISTS pile_target_measurement "
                + "ON pile_target(measurement_id)");

        db.execSQL("CREATE TABLE truck_target "
                + "( "
                + "measurement_id INTEGER NOT NULL, "
                + "load_index INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, "
                + "y1 INTEGER NOT NULL, "
                + "y2 INTEGER NOT NULL, "
                + "FOREIGN KEY(measurement_id, load_index) "
                + "REFERENCES pile(measurement_id, pile_index) "
                + "ON DELETE CASCADE"
                + ") ");

        db.execSQL("CREATE INDEX IF NOT EXISTS truck_target_measurement_and_index "
                + "ON truck_target("
                + "measurement_id, "
                + "load_index)");

        db.execSQL("CREATE TABLE log_detection "
                + "( "
                + "measurement_id INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, "
                + "y INTEGER NOT NULL, "
                + "pixel_radius INTEGER NOT NULL, "
                + "cm_radius REAL NOT NULL, "
                + "FOREIGN KEY(measurement_id) "
                + "REFERENCES measurement(_id) "
                + "ON DELETE CASCADE"
                + ") ");

        db.execSQL("CREATE INDEX log_detection_measurement "
                + "ON log_detection(measurement_id)");


        // Reads every measurement, deleted and preexisting ones included; column 1 is the current
        // type value and column 2 is measured_manually.
        Cursor measurements = db.rawQuery("SELECT "
                        + String.format("%s, %s, %s ", "_id", "type", "measured_manually")
                        + " FROM measurement",
                        null);

        while (measurements.moveToNext()) {
            int id = measurements.getInt(0);

            // The new value is built from zero rather than from the old one: any non-zero old type
            // becomes 4, and a non-zero measured_manually clears the 0x70 bits and sets 0x20.
            // Example: old type 7 with measured_manually 1 gives 4, then 4 & ~0x70 = 4, then 4 |
            // 0x20 = 36. If both are NULL or zero, the result is 0.
            int type = 0;
            if (!measurements.isNull(1) && measurements.getInt(1) != 0) {
                type |= 4;
            }

            if (!measurements.isNull(2) && measurements.getInt(2) != 0) {
                type &= ~0x70;
                type |= 0x20;
            }

            ContentValues values = new ContentValues();
            values.put("type", type);

            // Each row gets its own UPDATE while the cursor is still open over the same table; the
            // id is concatenated into the where clause because it was read from the integer
            // column.
            db.update("measurement",
                      values,
                      "_id = " + id,
                      null);
        }
        measurements.close();

        // version_code is added after the loop, so every existing row keeps NULL in it.
        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN version_code INTEGER");
    }

    /**
     * Changes pixel_radius from INTEGER to REAL by building a new table, copying the rows,
     * dropping the old table and renaming the copy, because SQLite's ALTER TABLE cannot change a
     * column's type. SELECT * copies by position, so log_detection must still have exactly these
     * five columns in this order. Once addReferenceAndCullColumns adds cull and characteristic,
     * the copy fails on the column count.
     */
    static void rebuildLogDetectionTable(SQLiteDatabase db) {
        String name = "log_detection";
        // The name temp_table must be free; its CREATE TABLE has no IF NOT EXISTS, so a leftover
        // table of that name makes this step throw.
        String tempName = "temp_table";
        db.execSQL("CREATE TABLE " + tempName + " "
                + "( "
                + "measurement_id INTEGER NOT NULL, "
                + "x INTEGER NOT NULL, "
                + "y INTEGER NOT NULL, "
                + "pixel_radius REAL NOT NULL, "
                + "cm_radius REAL NOT NULL, "
                + "FOREIGN KEY(measurement_id) "
                + "REFERENCES measurement(_id) "
                + "ON DELETE CASCADE"
                + ") ");

        db.execSQL("INSERT INTO " + tempName + " SELECT * FROM " + name);
        db.execSQL("DROP TABLE " + name);
        db.execSQL("ALTER TABLE " + tempName + " RENAME TO " + name);
    }


    /**
     * Creates an AFTER INSERT trigger that sets the new row's storage total_volume to the sum of
     * volume over that storage's non-deleted measurements, so the inserted row is counted. If
     * every matching row is deleted or has NULL volume, SUM yields NULL and total_volume becomes
     * NULL rather than 0. A row with a NULL storage_id matches no storage and changes nothing.
     */
    static void createStorageVolumeOnInsertTrigger(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS storagE_volume_on_insert_measurement "
                        + "AFTER INSERT ON measurement "
                        + "FOR EACH ROW "
                        + "BEGIN UPDATE storages SET "
                        + "total_volume = "
                        +     "(SELECT SUM(volume) FROM measurement"
                        +         " WHERE deleted = 0"
                        +             " AND storage_id = NEW.storage_id"
                        +     ")"
                        + "WHERE storages._id = "
                        +     "NEW.storage_id"
                        +   ";"
                        + "END;");

    }


    /**
     * Adds image_id, image_hash, limit_type and date_measured to measurement, then fills them for
     * rows that are neither preexisting nor deleted. Each row's picture file is located under its
     * group's measurement directory, resolved with its storage when it has one, and the value
     * MeasurementFiles.getFileLength returns for that path becomes image_hash. The rows are then
     * numbered so that equal hashes share one image_id. Finally measured_table is dropped and
     * wood_characteristic gains log_length.
     */
    static void migrateImageIds(SQLiteDatabase db, Context context) {

        db.execSQL("ALTER TABLE measurement ADD COLUMN image_id INTEGER");
        db.execSQL("ALTER TABLE measurement ADD COLUMN image_hash INTEGER");
        db.execSQL("ALTER TABLE measurement ADD COLUMN limit_type INTEGER");
        db.execSQL("ALTER TABLE measurement ADD COLUMN date_measured INTEGER");

        // Storages
        SparseArray<Storage> storages = new SparseArray<>();
        // Loads the storages first into a SparseArray keyed by _id, so each measurement's storage
        // can be looked up without a query per row; a storage_id with no matching row gives null
        // from SparseArray.get.
        Cursor storageCursor = db.query("storages",
                new String[] {
                        "_id",
                        "name"
                },
                null, null, null, null, null);
        while (storageCursor.moveToNext()) {
            Storage s = new Storage();
            s.setStorageId(storageCursor.getInt(0));
            if (!storageCursor.isNull(1)) {
                s.setName(storageCursor.getString(1));
            }
            storages.put(s.getId(), s);
        }
        storageCursor.close();


        Cursor measurements = db.query("measurement",
                new String[] {
                        "_id",
                        "group_id",
                        "picture_name",
                        "extension",
                        "storage_id",
                        "date_taken"
                },
                "preexisting = 0 AND deleted = 0",
                null, null, null, null);

        // Collects one Measurement per selected row, carrying the values that the numbering and
        // the final UPDATE need.
        List<Measurement> groups = new ArrayList<>();

        while (measurements.moveToNext()) {
            Measurement m = new Measurement();
            m.setMeasurementId(measurements.getInt(0));

            if (!measurements.isNull(1)) {
                m.setGroupId(measurements.getInt(1));
            }

            if (!measurements.isNull(2)) {
                m.setPictureName(measurements.getString(2));
            }

            if (!measurements.isNull(3)) {
                m.setExtension(measurements.getString(3));
            }

            if (!measurements.isNull(4)) {
                m.setStorageId(measurements.getInt(4));
            }

            if (!measurements.isNull(5)) {
                m.setDateTaken(measurements.getLong(5));
            }

            String picturePath;
            // A measurement without a storage_id resolves its directory with a null storage;
            // otherwise the storage loaded above is passed.
            if (m.getStorageId() == null) {
                picturePath = PictureFiles.getMeasurementDir(context, m.getGroupId().intValue(), null);
            } else {
                picturePath = PictureFiles.getMeasurementDir(context, m.getGroupId().intValue(),
                        storages.get(m.getStorageId().intValue()));
            }

            // Joins directory and file name with "//" and name and extension with a dot; a NULL
            // picture_name or extension appears as the text null in the path.
            String fullPath = picturePath + "//" + m.getPictureName() + "." + m.getExtension();
            m.setImageHash(MeasurementFiles.INSTANCE.getFileLength(fullPath));
            groups.add(m);
        }
        measurements.close();

        // With an empty list, numbering and updates are skipped, and all four new columns stay
        // NULL.
        if (!groups.isEmpty()) {
            // Sorting by hash puts equal hashes next to each other, which the numbering loop below
            // relies on.
            Collections.sort(groups, new Comparator<Measurement>() {
                @Override public int compare(Measurement m1, Measurement m2) {
                    return m1.getImageHash().compareTo(m2.getImageHash());
                }
            });

            // Measurements sharing an image hash get the same image id
            groups.get(0).setImageId(1);
            // Walks the sorted list and raises the id only when a hash differs from the previous
            // one. Example: hashes 10, 10, 25, 40, 40 get ids 1, 1, 2, 3, 3.
            int previousHash = groups.get(0).getImageHash();
            int currentId = 1;
            for(int i = 1; i < groups.size(); ++i) {
                Measurement m = groups.get(i);
                if (m.getImageHash().intValue() != previousHash) {
                    ++currentId;
                }
                m.setImageId(currentId);
                previousHash = m.getImageHash();
            }

            for(int i = 0; i < groups.size(); ++i) {
                Measurement m = groups.get(i);
                // Every row handled here gets limit_type 1 and its date_taken copied into
                // date_measured, with all values concatenated into the SQL. Rows the query
                // excluded keep NULL in all four new columns.
                db.execSQL("UPDATE measurement"
                        + " SET image_id=" + m.getImageId() + ", "
                                  + "image_hash=" + m.getImageHash() + ", "
                                  + "limit_type=1, "
                                  + "date_measured=" + m.getDateTaken()
                        + " WHERE _id=" + m.getMeasurementId());
            }
        }

        // A failure to drop measured_table is printed and ignored, so the log_length column below
        // is still added.
        try {
            db.execSQL("DROP TABLE IF EXISTS measured_table");
        } catch(Exception e) {
            e.printStackTrace();
        }

        db.execSQL("ALTER TABLE wood_characteristic "
                +     "ADD COLUMN log_length REAL");
    }


    /**
     * Works with storage_volume_on_update_measurement, which recomputes the storage a row moves
     * into. This trigger fires on any update of storage_id and recomputes the total of the storage
     * named by OLD.storage_id, so the storage the row left loses that volume. As with the other
     * volume triggers, a storage with no counted rows left gets NULL.
     */
    static void createOldStorageVolumeTrigger(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS old_storage_volume_on_update_measurement_storage "
                        + "AFTER UPDATE OF storage_id ON measurement "
                        + "FOR EACH ROW "
                        + "BEGIN UPDATE storages SET "
                        + "total_volume = "
                        +     "(SELECT SUM(volume) FROM measurement"
                        +         " WHERE deleted = 0"
                        +             " AND storage_id = OLD.storage_id"
                        +     ")"
                        + "WHERE storages._id = "
                        +     "OLD.storage_id"
                        +   ";"
                        + "END;");
    }

    /**
     * Adds reference and cull columns to measurement, creates the cull_type lookup table, and adds
     * cull and characteristic columns to log_detection. All new columns start NULL on existing
     * rows.
     */
    static void addReferenceAndCullColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN reference_x1 REAL");

        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN reference_x2 REAL");

        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN diameter_cull INTEGER");

        db.execSQL("CREATE TABLE IF NOT EXISTS cull_type "
                + "( "
                + "_id INTEGER PRIMARY KEY, "
                + "name TEXT, "
                + "min_diameter REAL, "
                + "max_diameter REAL "
                + ") ");

        db.execSQL("ALTER TABLE log_detection "
                + "ADD COLUMN cull INTEGER");

        db.execSQL("ALTER TABLE log_detection "
                + "ADD COLUMN characteristic INTEGER");
    }

    /**
     * Adds a hidden flag defaulting to 0 to the storage and wood lookup tables and to cull_type,
     * so cull_type must already exist. It then defines measurement_w_hidden, which shows each
     * measurement with its storage's hidden flag and the coefficient of a pile row.
     */
    static void addHiddenColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE storages "
                + "ADD COLUMN hidden INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE wood_type "
                + "ADD COLUMN hidden INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE wood_quality "
                + "ADD COLUMN hidden INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE wood_characteristic "
                + "ADD COLUMN hidden INTEGER DEFAULT 0");

        db.execSQL("ALTER TABLE cull_type "
                + "ADD COLUMN hidden INTEGER DEFAULT 0");

        // The LEFT JOINs keep measurements that have no storage or no pile, giving NULL for the
        // joined columns. A measurement with several pile rows would otherwise appear several
        // times, so GROUP BY _id collapses them to one row; for a plain GROUP BY, SQLite does not
        // specify which pile row supplies coefficient.
        db.execSQL("CREATE VIEW IF NOT EXISTS measurement_w_hidden AS "
                + "SELECT "
                +     "measurement.*, "
                +     "storages.hidden, "
                +     "pile.coefficient "
                + "FROM measurement "
                + "LEFT JOIN storages "
                +     "ON measurement.storage_id = storages._id "
                + "LEFT JOIN pile "
                +     "ON measurement._id = pile.measurement_id "
                + "GROUP BY measurement._id");
    }

    /**
     * Decodes an old packed type value into a capture type, a reported flag, a measurement type
     * and, for measurement type 1 only, a formula. Each field comes from BitFlags tests on the
     * same int. Capture type is 2 unless either low-bit test sends it to 1, and measurement type
     * takes the first matching branch: 1, then 2, otherwise 3. Formula starts at 0 and stays 0
     * when none of the four high-bit tests matches; for other measurement types setFormula is
     * never called.
     */
    private static Measurement measurementFromType(int type) {
        Measurement measurement = new Measurement();

        int captureType = 2;
        if (BitFlags.isLowBitsZero(type) || !BitFlags.isLowBits1(type)) {
            captureType = 1;
        }
        measurement.setCaptureType(captureType);

        measurement.setReported(BitFlags.isMidBits32(type));

        int measurementType;
        if (BitFlags.isNibbleFour(type)) {
            measurementType = 1;
        } else if (BitFlags.isNibbleZero(type) || !BitFlags.isMidBits16(type)) {
            measurementType = 2;
        } else {
            measurementType = 3;
        }
        measurement.setType(measurementType);

        if (measurement.getType().intValue() == 1) {
            int formula = 0;
            if (BitFlags.hasNoHighBits(type)) {
                formula = 0;
            } else if(BitFlags.isHighBits256(type)) {
                formula = 1;
            } else if(BitFlags.isHighBits512(type)) {
                formula = 2;
            } else if(BitFlags.isHighBits768(type)) {
                formula = 3;
            }
            measurement.setFormula(formula);
        }

        return measurement;
    }

    /**
     * Reads every row of the old pictures table, ordered by _id, into OldPicture objects, then
     * inserts one measurement and one pile row for each inside a single transaction. All rows are
     * held in memory and the cursor is closed before any insert begins. The pictures' _id is
     * selected but not copied: each new measurement gets its id from AUTOINCREMENT, and its pile
     * row links to it through the id that insert returns.
     */
    private static void copyPicturesToMeasurements(SQLiteDatabase db) {
        // The double-brace anonymous subclass only sets the table name before query is called.
        Cursor pictures = new SQLiteQueryBuilder(){{
            setTables("pictures");
        }}.query(db, new String[] {
                        "_id",
                        "date_taken",
                        "account_id",
                        "volume",
                        "group_id",
                        "reference_y1",
                        "reference_y2",
                        "outer_line_json",
                        "latitude",
                        "longitude",
                        "device_angle",
                        "picture_name",
                        "uploaded",
                        "preexisting",
                        "api_measurement_id",
                        "deleted",
                        "extension",
                        "timber_type_id",
                        "timber_quality_id",
                        "timber_characteristic_id",
                        "pile_coefficient_comment",
                        "comment",
                        "log_length",
                        "coefficient",
                        "storage_id",
                        "reference_size",
                        "measured_manually",
                        "limit_decrease"
                },
                /* selection */ null,
                /* selectionArgs */ null,
                /* groupBy */ null,
                /* having */ null,
                /* sortOrder */ "_id" /* ascending */);

        List<OldPicture> pictureObjects = new ArrayList<>();
        while (pictures.moveToNext()) {
            OldPicture p = new OldPicture();

            // Each column is read only when it is non-NULL, so a NULL in pictures leaves the
            // matching OldPicture field untouched.
            if (!pictures.isNull(1)) {
                p.setDateTaken(pictures.getLong(1));
            }

            if (!pictures.isNull(2)) {
                p.setAccountId(pictures.getString(2));
            }

            if (!pictures.isNull(3)) {
                p.setVolume(pictures.getDouble(3));
            }

            if (!pictures.isNull(4)) {
                p.setGroupId(pictures.getInt(4));
            }

            if (!pictures.isNull(5)) {
                p.setReferenceY1(pictures.getDouble(5));
            }

            if (!pictures.isNull(6)) {
                p.setReferenceY2(pictures.getDouble(6));
            }

            if (!pictures.isNull(7)) {
                p.setOuterLineJson(pictures.getString(7));
            }

            if (!pictures.isNull(8)) {
                p.setLatitude(pictures.getDouble(8));
            }

            if (!pictures.isNull(9)) {
                p.setLongitude(pictures.getDouble(9));
            }

            if (!pictures.isNull(10)) {
                p.setDeviceAngle(pictures.getInt(10));
            }

            if (!pictures.isNull(11)) {
                p.setPictureName(pictures.getString(11));
            }

            if (!pictures.isNull(12)) {
                p.setUploaded(pictures.getInt(12));
            }

            if (!pictures.isNull(13)) {
                p.setPreexisting(pictures.getInt(13));
            }

            if (!pictures.isNull(14)) {
                p.setApiMeasurementId(pictures.getInt(14));
            }

            if (!pictures.isNull(15)) {
                p.setDeleted(pictures.getInt(15));
            }

            if (!pictures.isNull(16)) {
                p.setExtension(pictures.getString(16));
            }

            if (!pictures.isNull(17)) {
                p.setTimberTypeId(pictures.getInt(17));
            }

            if (!pictures.isNull(18)) {
                p.setTimberQualityId(pictures.getInt(18));
            }

            if (!pictures.isNull(19)) {
                p.setTimberCharacteristicId(pictures.getInt(19));
            }

            if (!pictures.isNull(20)) {
                p.setPileCoefficientComment(pictures.getString(20));
            }

            if (!pictures.isNull(21)) {
                p.setComment(pictures.getString(21));
            }

            if (!pictures.isNull(22)) {
                p.setLogLength(pictures.getDouble(22));
            }

            if (!pictures.isNull(23)) {
                p.setCoefficient(pictures.getDouble(23));
            }

            if (!pictures.isNull(24)) {
                p.setStorageId(pictures.getInt(24));
            }

            if (!pictures.isNull(25)) {
                p.setReferenceSize(pictures.getDouble(25));
            }

            if (!pictures.isNull(26)) {
                p.setMeasuredManually(pictures.getInt(26));
            }

            if (!pictures.isNull(27)) {
                p.setLimitDecrease(pictures.getDouble(27));
            }

            pictureObjects.add(p);
        }
        pictures.close();

        // One transaction wraps all inserts so they commit together; setTransactionSuccessful must
        // be reached before endTransaction, or everything inserted here is rolled back.
        db.beginTransaction();
        for (OldPicture p : pictureObjects) {
            ContentValues measurementValues = new ContentValues();

            measurementValues.put("date_taken", p.getDateTaken());
            measurementValues.put("account_id", p.getAccountId());
            measurementValues.put("volume", p.getVolume());
            measurementValues.put("group_id", p.getGroupId());
            measurementValues.put("reference_y1", p.getReferenceY1());
            measurementValues.put("reference_y2", p.getReferenceY2());
            measurementValues.put("latitude", p.getLatitude());
            measurementValues.put("longitude", p.getLongitude());
            measurementValues.put("device_angle", p.getDeviceAngle());
            measurementValues.put("picture_name", p.getPictureName());
            measurementValues.put("uploaded", p.getUploaded());
            measurementValues.put("preexisting", p.getPreexisting());
            measurementValues.put("api_measurement_id", p.getApiMeasurementId());
            measurementValues.put("deleted", p.getDeleted());
            measurementValues.put("extension", p.getExtension());
            measurementValues.put("comment", p.getComment());
            measurementValues.put("storage_id", p.getStorageId());
            measurementValues.put("reference_size", p.getReferenceSize());
            measurementValues.put("measured_manually", p.getMeasuredManually());
            measurementValues.put("limit_decrease", p.getLimitDecrease());
            // type is written as 0 for every copied row, while coefficient, quality,
            // characteristic and log length go only to the pile row.
            measurementValues.put("type", 0);
            measurementValues.put("timber_type_id", p.getTimberTypeId());

            long measurementId = db.insert("measurement", null, measurementValues);

            // Each picture becomes exactly one pile with pile_index 0. The picture's outer line
            // JSON becomes the pile's target_json, and volume and timber_type_id are stored on
            // both the measurement and the pile.
            ContentValues pileValues = new ContentValues();
            pileValues.put("measurement_id", measurementId);
            pileValues.put("pile_index", 0);
            pileValues.put("target_json", p.getOuterLineJson());
            pileValues.put("volume", p.getVolume());
            pileValues.put("timber_type_id", p.getTimberTypeId());
            pileValues.put("timber_quality_id", p.getTimberQualityId());
            pileValues.put("timber_characteristic_id", p.getTimberCharacteristicId());
            pileValues.put("coefficient", p.getCoefficient());
            pileValues.put("coefficient_comment", p.getPileCoefficientComment());
            pileValues.put("log_length", p.getLogLength());
            db.insert("pile", null, pileValues);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Adds formula and capture_type, then replaces the packed type of each non-preexisting row
     * with the values measurementFromType decodes from it. type becomes the measurement type,
     * measured_manually becomes the reported flag, and capture_type and formula are filled in.
     * Rows whose type is NULL are skipped and keep NULL in the new columns, and preexisting rows
     * are never selected.
     */
    static void convertMeasurementTypes(SQLiteDatabase db) {
        Cursor measurements = db.query("measurement",
                new String[] {"_id", "type"},
                "preexisting = 0",
                /* selectionArgs */ null,
                /* groupBy */ null,
                /* having */ null,
                /* orderBy */ null);

        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN formula INTEGER");

        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN capture_type INTEGER");

        while (measurements.moveToNext()) {
            if (measurements.isNull(1)) {
                continue;
            }
            Measurement measurement = measurementFromType(measurements.getInt(1));
            // The old type is read from the cursor before this UPDATE overwrites it in place; all
            // four values and the id are concatenated into the SQL.
            db.execSQL("UPDATE measurement"
                    + " SET "
                    +    "capture_type=" + measurement.getCaptureType() + ", "
                    +    "type=" + measurement.getType() + ", "
                    +    "measured_manually=" + measurement.getReported() + ", "
                    +    "formula=" + measurement.getFormula()
                    + " WHERE _id=" + measurements.getInt(0));
        }
        measurements.close();
    }

    /**
     * Drops measurement_w_hidden and recreates it with the same definition as addHiddenColumns;
     * DROP VIEW has no IF EXISTS, so the view must already exist or this step throws.
     */
    static void recreateHiddenView(SQLiteDatabase db) {
        db.execSQL("DROP VIEW measurement_w_hidden");
        db.execSQL("CREATE VIEW IF NOT EXISTS measurement_w_hidden AS "
                + "SELECT "
                +     "measurement.*, "
                +     "storages.hidden, "
                +     "pile.coefficient "
                + "FROM measurement "
                + "LEFT JOIN storages "
                +     "ON measurement.storage_id = storages._id "
                + "LEFT JOIN pile "
                +     "ON measurement._id = pile.measurement_id "
                + "GROUP BY measurement._id");
    }

    /**
     * Drops the truck tables, which IF EXISTS allows whether or not createTruckTables ran. It then
     * adds account_id to five lookup tables with 0 written into every existing row, sets
     * measurement.account_id to 0, and replaces the delete trigger. The new columns have no
     * default, so rows inserted later get NULL unless a value is supplied.
     */
    static void addAccountIds(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS truck");
        db.execSQL("DROP TABLE IF EXISTS truck_load");

        for(String table : new String[] {
                "wood_type",
                "wood_quality",
                "wood_characteristic",
                "storages",
                "cull_type"
        }) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN account_id INTEGER");
            db.execSQL("UPDATE " + table + " SET account_id=0");
        }

        db.execSQL("UPDATE measurement SET account_id=0");

        // DROP TRIGGER has no IF EXISTS, so storage_volume_on_delete_measurement must already
        // exist, as created by createMeasurementAndPileTables. The recreated trigger recomputes
        // total_volume for the deleted row's storage: inside the subquery, storages._id refers to
        // the row being updated, and the outer WHERE limits that to old.storage_id.
        db.execSQL("DROP TRIGGER storage_volume_on_delete_measurement");
        db.execSQL("CREATE TRIGGER storage_volume_on_delete_measurement "
                + "AFTER DELETE ON measurement "
                + "FOR EACH ROW "
                    + "BEGIN UPDATE storages SET "
                    + "total_volume = "
                    +     "(SELECT SUM(volume) FROM measurement"
                    +         " WHERE deleted = 0"
                    +             " AND storage_id = storages._id"
                    +     ") "
                    + "WHERE storages._id = old.storage_id"
                    + ";"
                    + "END");
    }

    /**
     * Only rows whose deleted value is exactly 1 are marked; any other non-zero deleted value
     * stays as it is.
     */
    static void markDeletedAsUploaded(SQLiteDatabase db) {
        db.execSQL("UPDATE measurement"
                + " SET uploaded= 1 "
                + " WHERE deleted = 1");
    }

    static void addMeasuringTime(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement ADD COLUMN measuring_time INTEGER");
    }

    /**
     * Every existing row, deleted ones included, gets the storage root current at migration time,
     * passed as a bound parameter rather than concatenated.
     */
    static void addDrivePath(SQLiteDatabase db, Context context) {
        db.execSQL("ALTER TABLE measurement ADD COLUMN drive_path TEXT");
        db.execSQL("UPDATE measurement SET drive_path=?",
                new Object[] {StoragePaths.getStorageRoot(context)});
    }

    static void addDiameterTopPercentage(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement ADD COLUMN diameter_top_percentage INTEGER");
    }

    /**
     * Any SQLiteException is swallowed. On a database that already has height_steps_width, ALTER
     * TABLE fails on the duplicate column and the step ends quietly; other SQLite errors from this
     * statement are swallowed too.
     */
    static void addHeightStepsWidth(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE measurement ADD COLUMN height_steps_width REAL");
        } catch (SQLiteException ignored) {}
    }

    /**
     * Replaces the pictures layout with measurement and pile. The three picture triggers are
     * dropped first, the two tables and four storage triggers are created, then
     * copyPicturesToMeasurements moves the rows and pictures is dropped. The tables must exist
     * before the copy because it inserts into both, and its measurement inserts fire the insert
     * trigger below. If the copy throws, pictures is not dropped.
     */
    static void createMeasurementAndPileTables(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS storage_last_modified_on_insert_picture");
        db.execSQL("DROP TRIGGER IF EXISTS storage_last_modified_on_update_picture");
        db.execSQL("DROP TRIGGER IF EXISTS storage_volume_on_update_picture");

        // Only uploaded, preexisting, api_measurement_id and deleted have defaults; every other
        // column is NULL unless written.
        db.execSQL("CREATE TABLE IF NOT EXISTS measurement "
                + "( "
                +     "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                +     "date_taken INTEGER, "
                +     "account_id TEXT, "
                +     "volume REAL, "
                +     "group_id TEXT, "
                +     "reference_y1 REAL, "
                +     "reference_y2 REAL, "
                +     "latitude REAL, "
                +     "longitude REAL, "
                +     "device_angle INTEGER, "
                +     "picture_name TEXT, "
                +     "uploaded INTEGER DEFAULT 0, "
                +     "preexisting INTEGER DEFAULT 0, "
                +     "api_measurement_id INTEGER DEFAULT 0, "
                +     "deleted INTEGER DEFAULT 0, "
                +     "extension TEXT, "
                +     "comment TEXT, "
                +     "storage_id INTEGER, "
                +     "reference_size REAL, "
                +     "measured_manually INTEGER, "
                +     "limit_decrease DOUBLE, "
                +     "type DOUBLE, "
                +     "timber_type_id INTEGER, "
                +     "truck_license TEXT, "
                +     "owner TEXT, "
                +     "shipment_code TEXT "
                + ") ");

        // A pile is identified by its measurement and pile_index, so one measurement may own
        // several piles; they are deleted with the measurement when foreign keys are enforced.
        db.execSQL("CREATE TABLE IF NOT EXISTS pile "
                + "( "
                +     "measurement_id INTEGER, "
                +     "pile_index INTEGER, "
                +     "target_json TEXT, "
                +     "volume REAL, "
                +     "timber_type_id INTEGER, "
                +     "timber_quality_id INTEGER, "
                +     "timber_characteristic_id INTEGER, "
                +     "coefficient REAL, "
                +     "coefficient_comment TEXT, "
                +     "log_length REAL, "
                +     "load_width REAL, "
                +     "height REAL, "
                +     "PRIMARY KEY (measurement_id, pile_index), "
                +     "FOREIGN KEY(measurement_id) REFERENCES measurement(_id) "
                +         "ON DELETE CASCADE"
                + ") ");

        // Fires on updates to volume, deleted or storage_id and recomputes the total of the
        // storage named by NEW.storage_id; the storage a row leaves is recomputed by
        // createOldStorageVolumeTrigger's trigger.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS storage_volume_on_update_measurement "
                + "AFTER UPDATE OF volume,"
                +                     "deleted, "
                +                     "storage_id"
                +     " ON measurement "
                + "FOR EACH ROW "
                +     "BEGIN UPDATE storages SET "
                +         "total_volume = "
                +             "(SELECT SUM(volume) FROM measurement"
                +                 " WHERE deleted = 0"
                +                     " AND storage_id = NEW.storage_id"
                +             ")"
                +         "WHERE storages._id = "
                +             "NEW.storage_id"
                +         ";"
                +     "END;");

        // Recomputes the deleted row's storage total after the row is gone, so that row no longer
        // counts. It is created without IF NOT EXISTS, so the trigger must not exist yet.
        db.execSQL("CREATE TRIGGER storage_volume_on_delete_measurement "
                + "AFTER DELETE ON measurement "
                + "FOR EACH ROW "
                +   "BEGIN UPDATE storages SET "
                +       "total_volume = "
                +           "(SELECT SUM(volume) FROM measurement"
                +               " WHERE deleted = 0"
                +                   " AND storage_id = storages._id"
                +           ") "
                +       "WHERE storages._id = old.storage_id;"
                +   "END");

        // With no BEFORE or AFTER keyword, SQLite makes this a BEFORE trigger. It stamps the row's
        // storage with the current time in milliseconds, computed as whole seconds times 1000, so
        // the last three digits are always 0. Because it exists before the copy below, every
        // storage that receives copied pictures gets the migration time as last_modified.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS storage_last_modified_on_insert_measurement "
                + "INSERT ON measurement "
                + "FOR EACH ROW "
                +    "BEGIN UPDATE storages SET "
                +        "last_modified = (SELECT STRFTIME('%s', 'now') * 1000) "
                +    "WHERE storages._id = NEW.storage_id"
                +    ";"
                + "END;");

        // Fires only when volume appears in an UPDATE's column list, not when other columns
        // change.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS storage_last_modified_on_update_measurement "
                + "UPDATE OF volume "
                + "ON measurement "
                + "FOR EACH ROW "
                +    "BEGIN UPDATE storages SET "
                +        "last_modified = (SELECT STRFTIME('%s', 'now') * 1000) "
                +    "WHERE storages._id = NEW.storage_id"
                +    ";"
                + "END;");

        copyPicturesToMeasurements(db);
        db.execSQL("DROP TABLE IF EXISTS pictures");
    }

    /**
     * Adds pile width and an automatic-area flag to measurement and creates pile_heights, whose
     * rows are keyed by measurement and marking index and are deleted with their measurement.
     */
    static void addPileWidthAndHeights(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN pile_width REAL");

        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN use_automatic_pile_area INTEGER");

        db.execSQL("CREATE TABLE IF NOT EXISTS pile_heights "
                + "( "
                +     "measurement_id INTEGER, "
                +     "pile_height_index INTEGER, "
                +     "pile_height_y1 REAL, "
                +     "pile_height_y2 REAL, "
                +     "pile_height_x REAL, "
                +     "pile_height_value REAL, "
                +     "PRIMARY KEY (measurement_id, "
                +                       "pile_height_index)"
                +     ", "
                +     "FOREIGN KEY(measurement_id) "
                +         "REFERENCES measurement(_id) "
                +         "ON DELETE CASCADE"
                + ") ");
    }

    static void addWeight(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN weight REAL");
    }

    /**
     * Existing rows get a NULL uuid; nothing in this step generates one.
     */
    static void addUuid(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN uuid TEXT");
    }

    /**
     * Creates a standalone price table with no key, in which every column, the count included, is
     * TEXT.
     */
    static void createPriceTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS price ( "
        +     "package_price TEXT, "
        +     "price_per_picture TEXT, "
        +     "measurement_count TEXT, "
        +     "headline TEXT "
        + ") ");
    }

    static void addTaper(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN taper REAL");
    }

    /**
     * Adds weight_coef to both wood_characteristic and measurement, so a measurement holds a value
     * of its own beside the one on its characteristic.
     */
    static void addWeightCoef(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE wood_characteristic ADD COLUMN weight_coef REAL");
        db.execSQL("ALTER TABLE measurement ADD COLUMN weight_coef REAL");
    }

    /**
     * Creates the diameter profile tables and adds diameter bounds to wood_characteristic.
     * Profiles take their _id from the caller since the column has no AUTOINCREMENT, while the
     * link table mapping a profile to assortment ids generates its own. Neither table declares
     * foreign keys, so deleting a profile does not cascade to its links.
     */
    static void createDiameterProfiles(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS table_diameter_profiles "
                + "( "
                +   "_id INTEGER PRIMARY KEY, "
                +   "account_id INTEGER, "
                +   "name TEXT, "
                +   "cull_id INTEGER"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_diameter_profiles_assortments_values "
                + "( "
                +   "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                +   "diameter_profile_id INTEGER, "
                +   "assortment_id INTEGER"
                + ") ");

        db.execSQL("ALTER TABLE measurement "
                + "ADD COLUMN diam_profile_id INTEGER");

        db.execSQL("ALTER TABLE wood_characteristic "
                + "ADD COLUMN min_diameter REAL");

        db.execSQL("ALTER TABLE wood_characteristic "
                + "ADD COLUMN max_diameter REAL");
    }

    static void addQrCode(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE log_detection "
                + "ADD COLUMN qr_code TEXT");
    }

    /**
     * Turns exactly 0 and exactly 100 into NULL; all other values, including any outside that
     * range, are kept.
     */
    static void clearDiameterTopPercentageExtremes(SQLiteDatabase db) {
        db.execSQL("UPDATE measurement SET diameter_top_percentage= NULL "
                + " WHERE diameter_top_percentage = 0" + " OR "
                +             "diameter_top_percentage = 100");
    }

    static void addQrSize(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE log_detection "
                + "ADD COLUMN qr_size REAL");
    }

    /**
     * Creates truck and truck_load; each load row is keyed by truck and index and is deleted with
     * its truck. addAccountIds drops both tables when it runs.
     */
    static void createTruckTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS truck "
                + "( "
                +     "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                +     "license_plate TEXT, "
                +     "owner TEXT, "
                +     "shipment_code TEXT, "
                +     "reference_size REAL "
                + ") ");

        db.execSQL("CREATE TABLE IF NOT EXISTS truck_load "
                + "( "
                +     "truck_id INTEGER, "
                +     "truck_load_index INTEGER, "
                +     "width REAL, "
                +     "PRIMARY KEY (truck_id, truck_load_index), "
                +     "FOREIGN KEY(truck_id) "
                +         "REFERENCES truck(_id) "
                +         "ON DELETE CASCADE"
                + ") ");
    }

    /**
     * Adds is_measured, set to 1 where volume is present and left at the default 0 otherwise. Adds
     * reference_type, set to 0 everywhere and then to 1 where type equals 4, so the result depends
     * on the type values present when this runs. The QR size columns start NULL.
     */
    static void addReferenceTypeAndQrSizes(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement ADD COLUMN is_measured INTEGER DEFAULT 0");
        db.execSQL("UPDATE measurement SET is_measured= 1 "
                + " WHERE volume IS NOT NULL");

        db.execSQL("ALTER TABLE measurement ADD COLUMN reference_type INTEGER");
        db.execSQL("UPDATE measurement SET reference_type= 0 ");
        db.execSQL("UPDATE measurement SET reference_type= 1 "
                + " WHERE type = 4");

        db.execSQL("ALTER TABLE measurement ADD COLUMN qr_size_real REAL");
        db.execSQL("ALTER TABLE measurement ADD COLUMN qr_size_px REAL");
    }

    /**
     * DEFAULT 0 also applies to existing rows, so every measurement starts with an upload_attempts
     * value of 0.
     */
    static void addUploadAttempts(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement ADD COLUMN upload_attempts INTEGER DEFAULT 0");
    }

    static void addPileHeight(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement ADD COLUMN pile_height REAL");
    }

    /**
     * Adds av_height_marking and height_marking_offset, then sets av_height_marking to the mean of
     * each measurement's pile_heights values. Values are grouped by measurement_id in a map,
     * averaged, and written with one compiled UPDATE reused for every measurement.
     * av_height_marking stays NULL for measurements with no pile_heights rows, and
     * height_marking_offset stays NULL everywhere.
     */
    static void addAverageHeightMarking(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE measurement ADD COLUMN av_height_marking REAL");
        db.execSQL("ALTER TABLE measurement ADD COLUMN height_marking_offset INTEGER");

        // Get all height markings
        Map<Integer, List<Double>> heightMarkingValuesMap = new HashMap<>();
        Cursor cursor = db.query("pile_heights",
                new String[] {
                        "measurement_id",
                        "pile_height_value"
                }, null, null, null, null, "measurement_id");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            double height = cursor.getDouble(1);
            // A list is created only when its first value is added, so no average below divides by
            // zero.
            List<Double> values = heightMarkingValuesMap.get(id);
            if (values == null) {
                values = new ArrayList<>();
                heightMarkingValuesMap.put(id, values);
            }
            values.add(height);
        }
        cursor.close();

        Map<Integer, Double> averageHeightMap = new HashMap<>();
        for(Map.Entry<Integer, List<Double>> entry : heightMarkingValuesMap.entrySet()) {
            double sum = 0.0;
            for(Double h : entry.getValue()) {
                sum += h;
            }
            // Example: heights 2.0, 3.0 and 4.0 for one measurement sum to 9.0 and average 3.0.
            double avg = sum / entry.getValue().size();
            averageHeightMap.put(entry.getKey(), avg);
        }

        SQLiteStatement statement = db.compileStatement("UPDATE measurement"
                + " SET av_height_marking = ?"
                + " WHERE _id = ?");

        // Parameter 1 is the average and parameter 2 the measurement id, matching the order of the
        // placeholders; clearBindings resets both before the next pair is bound.
        for(Map.Entry<Integer, Double> entry : averageHeightMap.entrySet()) {
            statement.bindDouble(1, entry.getValue());
            statement.bindLong(2, entry.getKey());
            statement.executeUpdateDelete();
            statement.clearBindings();
        }
        statement.close();
    }
}
