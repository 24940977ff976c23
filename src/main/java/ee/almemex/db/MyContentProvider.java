/*
 * Exposes a set of SQLite tables through the Android content-provider interface, with one fixed
 * URI per table under a single authority. Each call matches the URI to an integer code and maps
 * that code to a table name. It checks that the operation is allowed for that table, runs it on
 * the database from the helper created in onCreate, and then notifies observers of that URI.
 * Writes to measurement also notify the storages and measurement_w_hidden URIs. A batch of
 * operations runs inside one database transaction, so it commits or rolls back as a whole.
 */
package ee.almemex.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class MyContentProvider extends ContentProvider {

    /**
     * Authority shared by every URI below and by the matcher; callers pass it to applyBatch, so it
     * must equal the authority under which the provider is registered.
     */
    public static final String AUTHORITY = "ee.almemex.AlmeMex";

    public static final Uri storagesUri = Uri.parse("content://" + AUTHORITY + "/storages");
    public static final Uri woodTypeUri = Uri.parse("content://" + AUTHORITY + "/wood_type");
    public static final Uri woodQualityUri = Uri.parse("content://" + AUTHORITY + "/wood_quality");
    public static final Uri woodCharacteristicUri = Uri.parse("content://" + AUTHORITY + "/wood_characteristic");
    public static final Uri measurementUri = Uri.parse("content://" + AUTHORITY + "/measurement");
    public static final Uri pileUri = Uri.parse("content://" + AUTHORITY + "/pile");
    public static final Uri pileTargetUri = Uri.parse("content://" + AUTHORITY + "/pile_target");
    public static final Uri truckTargetUri = Uri.parse("content://" + AUTHORITY + "/truck_target");
    public static final Uri logDetectionUri = Uri.parse("content://" + AUTHORITY + "/log_detection");
    public static final Uri cullTypeUri = Uri.parse("content://" + AUTHORITY + "/cull_type");
    public static final Uri measurementWHiddenUri = Uri.parse("content://" + AUTHORITY + "/measurement_w_hidden");
    public static final Uri pileHeightsUri = Uri.parse("content://" + AUTHORITY + "/pile_heights");
    public static final Uri priceUri = Uri.parse("content://" + AUTHORITY + "/price");
    public static final Uri tableDiameterProfilesUri = Uri.parse("content://" + AUTHORITY + "/table_diameter_profiles");
    public static final Uri tableDiameterProfilesAssortmentsValuesUri = Uri.parse("content://" + AUTHORITY + "/table_diameter_profiles_assortments_values");
    public static final Uri customField2Uri = Uri.parse("content://" + AUTHORITY + "/custom_field2");
    public static final Uri customSelectionValue2Uri = Uri.parse("content://" + AUTHORITY + "/custom_selection_value2");
    public static final Uri customFieldEntry2Uri = Uri.parse("content://" + AUTHORITY + "/custom_field_entry2");

    /**
     * Match codes returned by the matcher; they only need to be distinct from each other, and the
     * public ones can be compared by code outside this class.
     */
    private static final int URI_STORAGES = 3;
    private static final int URI_WOOD_TYPES = 5;
    private static final int URI_WOOD_QUALITIES = 7;
    private static final int URI_WOOD_CHARACTERISTICS = 9;
    public static final int URI_MEASUREMENT = 13;
    public static final int URI_PILE = 15;
    public static final int URI_PILE_TARGET = 19;
    public static final int URI_TRUCK_TARGET = 21;
    public static final int URI_LOG_DETECTION = 23;
    public static final int URI_CULL_TYPE = 25;
    private static final int URI_MEASUREMENT_W_HIDDEN_DISTINCT = 27;
    private static final int URI_PILE_HEIGHTS = 28;
    private static final int URI_PRICE = 29;
    private static final int URI_TABLE_DIAMETER_PROFILES = 30;
    private static final int URI_TABLE_DIAMETER_PROFILES_ASSORTMENTS_VALUES = 31;
    private static final int URI_CUSTOM_FIELD2 = 32;
    private static final int URI_CUSTOM_SELECTION_VALUE2 = 33;
    private static final int URI_CUSTOM_FIELD_ENTRY2 = 36;

    /**
     * With NO_MATCH, match() returns -1 for any unregistered URI; only exact paths are registered,
     * so a URI with an id appended, such as .../pile/5, does not match and is rejected.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "storages", URI_STORAGES);
        uriMatcher.addURI(AUTHORITY, "wood_type", URI_WOOD_TYPES);
        uriMatcher.addURI(AUTHORITY, "wood_quality", URI_WOOD_QUALITIES);
        uriMatcher.addURI(AUTHORITY, "wood_characteristic", URI_WOOD_CHARACTERISTICS);
        uriMatcher.addURI(AUTHORITY, "measurement", URI_MEASUREMENT);
        uriMatcher.addURI(AUTHORITY, "pile", URI_PILE);
        uriMatcher.addURI(AUTHORITY, "pile_target", URI_PILE_TARGET);
        uriMatcher.addURI(AUTHORITY, "truck_target", URI_TRUCK_TARGET);
        uriMatcher.addURI(AUTHORITY, "log_detection", URI_LOG_DETECTION);
        uriMatcher.addURI(AUTHORITY, "cull_type", URI_CULL_TYPE);
        uriMatcher.addURI(AUTHORITY, "measurement_w_hidden", URI_MEASUREMENT_W_HIDDEN_DISTINCT);
        uriMatcher.addURI(AUTHORITY, "pile_heights", URI_PILE_HEIGHTS);
        uriMatcher.addURI(AUTHORITY, "price", URI_PRICE);
        uriMatcher.addURI(AUTHORITY, "table_diameter_profiles", URI_TABLE_DIAMETER_PROFILES);
        uriMatcher.addURI(AUTHORITY, "table_diameter_profiles_assortments_values", URI_TABLE_DIAMETER_PROFILES_ASSORTMENTS_VALUES);
        uriMatcher.addURI(AUTHORITY, "custom_field2", URI_CUSTOM_FIELD2);
        uriMatcher.addURI(AUTHORITY, "custom_selection_value2", URI_CUSTOM_SELECTION_VALUE2);
        uriMatcher.addURI(AUTHORITY, "custom_field_entry2", URI_CUSTOM_FIELD_ENTRY2);

    }

    /**
     * Set in onCreate and used by every operation to get the database that reads and writes go
     * through.
     */
    private MeasurementDatabaseHelper dbHelper;

    public MyContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // Android calls onCreate before any query or write reaches the provider, so every other
        // method can rely on dbHelper being set; returning true reports a successful start.
        dbHelper = new MeasurementDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // An unregistered URI gives -1, and tableForMatch then throws IllegalArgumentException
        // before the switch is reached.
        int uriType = uriMatcher.match(uri);
        String tableName = tableForMatch(uriType);

        // Every code that has a table may be read, including measurement_w_hidden, which the write
        // methods reject.
        switch (uriType) {
            case URI_PILE:
            case URI_PILE_TARGET:
            case URI_MEASUREMENT:
            case URI_WOOD_TYPES:
            case URI_WOOD_QUALITIES:
            case URI_LOG_DETECTION:
            case URI_WOOD_CHARACTERISTICS:
            case URI_TRUCK_TARGET:
            case URI_STORAGES:
            case URI_CULL_TYPE:
            case URI_CUSTOM_FIELD_ENTRY2:
            case URI_TABLE_DIAMETER_PROFILES:
                break;
            case URI_PILE_HEIGHTS:
            case URI_CUSTOM_FIELD2:
            case URI_TABLE_DIAMETER_PROFILES_ASSORTMENTS_VALUES:
            case URI_CUSTOM_SELECTION_VALUE2:
            case URI_PRICE:
                break;
            case URI_MEASUREMENT_W_HIDDEN_DISTINCT:
                break;
            default:
                throw new IllegalArgumentException("Invalid URI for query: " + uri);
        }

        // The query always reads a single table named after the URI path; no joins are set up
        // here.
        queryBuilder.setTables(tableName);

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Projection, selection, arguments and sort order go straight through to SQLite; a null
        // projection returns all columns, and grouping and having are not used.
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The caller owns the returned cursor and must close it.
        return cursor;
    }

    /**
     * Maps a match code to its table name; each name equals the path the code was registered
     * under, e.g. URI_PRICE (29) gives "price". Any other code, including -1 for no match, throws
     * IllegalArgumentException with the code in the message.
     */
    private String tableForMatch(int uriType) {
        switch (uriType) {
            case URI_PILE:
                return "pile";
            case URI_PILE_TARGET:
                return "pile_target";
            case URI_CUSTOM_FIELD2:
                return "custom_field2";
            case URI_CUSTOM_SELECTION_VALUE2:
                return "custom_selection_value2";
            case URI_MEASUREMENT:
                return "measurement";
            case URI_WOOD_TYPES:
                return "wood_type";
            case URI_WOOD_QUALITIES:
                return "wood_quality";
            case URI_STORAGES:
                return "storages";
            case URI_WOOD_CHARACTERISTICS:
                return "wood_characteristic";
            case URI_TRUCK_TARGET:
                return "truck_target";
            case URI_LOG_DETECTION:
                return "log_detection";
            case URI_CULL_TYPE:
                return "cull_type";
            case URI_CUSTOM_FIELD_ENTRY2:
                return "custom_field_entry2";
            case URI_MEASUREMENT_W_HIDDEN_DISTINCT:
                return "measurement_w_hidden";
            case URI_PILE_HEIGHTS:
                return "pile_heights";
            case URI_PRICE:
                return "price";
            case URI_TABLE_DIAMETER_PROFILES:
                return "table_diameter_profiles";
            case URI_TABLE_DIAMETER_PROFILES_ASSORTMENTS_VALUES:
                return "table_diameter_profiles_assortments_values";
            default:
                throw new IllegalArgumentException("Id " + uriType + " does not exist");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Set by the insert in each case to the new row id; SQLite returns -1 when the row could
        // not be inserted.
        long id = 0;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.execSQL("PRAGMA foreign_keys=ON"); //we need to enable this for every query to use foreign keys

        Uri returnUri = null;

        int uriType = uriMatcher.match(uri);
        String tableName = tableForMatch(uriType);

        // CONFLICT_REPLACE deletes any existing row that clashes on a primary or unique key and
        // inserts the new one, so sending the same _id again overwrites the row instead of
        // failing.
        switch (uriType) {
            case URI_WOOD_QUALITIES:
                id = database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The returned URI is relative, holding only table and id, e.g. wood_quality/42.
                returnUri = Uri.parse(tableName + "/" + id);
                break;
            case URI_TABLE_DIAMETER_PROFILES_ASSORTMENTS_VALUES:
            case URI_CUSTOM_SELECTION_VALUE2:
            case URI_TABLE_DIAMETER_PROFILES:
            case URI_CUSTOM_FIELD_ENTRY2:
            case URI_WOOD_CHARACTERISTICS:
            case URI_PILE:
            case URI_STORAGES:
            case URI_WOOD_TYPES:
            case URI_CULL_TYPE:
            case URI_PILE_HEIGHTS:
                id = database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                returnUri = Uri.parse(tableName + "/" + id);
                break;
            // These tables get plain inserts, so a key clash is not replaced; the id is -1 and the
            // returned URI becomes e.g. price/-1.
            case URI_CUSTOM_FIELD2:
            case URI_PRICE:
                id = database.insert(tableName, null, values);
                returnUri = Uri.parse(tableName + "/" + id);
                break;
            // Measurement inserts take this path too, and also fire the extra notifications after
            // the switch.
            case URI_MEASUREMENT:
            case URI_PILE_TARGET:
            case URI_TRUCK_TARGET:
            case URI_LOG_DETECTION:
                id = database.insert(tableName, null, values);
                returnUri = Uri.parse(tableName + "/" + id);
                break;

            default:
                throw new IllegalArgumentException("Invalid URI for insert: " + uri);
        }

        if (uriType == URI_MEASUREMENT) {
            //measurement changes also affect storages and measurement_w_hidden
            getContext().getContentResolver().notifyChange(MyContentProvider.storagesUri, null);
            getContext().getContentResolver().notifyChange(MyContentProvider.measurementWHiddenUri, null);
        }

        // Every table except log_detection is passed to the insert hook with the values and the
        // new id.
        if (isTrackedTable(uriType)) {
            onRowInserted(tableName, values, id);
        }

        // Observers of the exact URI are notified after the write, even when the insert returned
        // -1.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Same flow as insert: resolve the table, enable foreign keys, check the code, run the
        // delete, then notify.
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.execSQL("PRAGMA foreign_keys=ON"); //we need to enable this for every query to use foreign keys
        int rowsDeleted = 0;
        String tableName = tableForMatch(uriType);

        // measurement_w_hidden has a table name but is not listed here, so deleting from it
        // throws.
        switch (uriType) {
            case URI_PILE:
            case URI_PILE_TARGET:
            case URI_MEASUREMENT:
            case URI_WOOD_TYPES:
            case URI_STORAGES:
            case URI_WOOD_QUALITIES:
            case URI_LOG_DETECTION:
            case URI_WOOD_CHARACTERISTICS:
            case URI_TRUCK_TARGET:
            case URI_CULL_TYPE:
            case URI_CUSTOM_FIELD_ENTRY2:
                break;
            case URI_PILE_HEIGHTS:
            case URI_TABLE_DIAMETER_PROFILES:
            case URI_TABLE_DIAMETER_PROFILES_ASSORTMENTS_VALUES:
            case URI_CUSTOM_FIELD2:
            case URI_CUSTOM_SELECTION_VALUE2:
            case URI_PRICE:
                break;
            default:
                throw new IllegalArgumentException("Invalid URI for delete: " + uri);
        }

        // A null selection deletes every row of the table; with foreign keys on, a delete that
        // breaks a constraint throws instead of returning a count.
        rowsDeleted = database.delete(tableName, selection, selectionArgs);

        if (uriType == URI_MEASUREMENT) {
            //measurement changes also affect storages and measurement_w_hidden
            getContext().getContentResolver().notifyChange(MyContentProvider.storagesUri, null);
            getContext().getContentResolver().notifyChange(MyContentProvider.measurementWHiddenUri, null);
        }

        // The hook receives the selection and the count rather than the deleted rows, which no
        // longer exist at this point.
        if (isTrackedTable(uriType)) {
            onRowsDeleted(tableName, selection, selectionArgs, rowsDeleted);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.execSQL("PRAGMA foreign_keys=ON"); //we need to enable this for every query to use foreign keys
        int rowsUpdated = 0;
        String tableName = tableForMatch(uriType);

        // Only the listed codes may be updated; custom_selection_value2, custom_field_entry2,
        // price and measurement_w_hidden fall through to the exception.
        switch (uriType) {
            case URI_PILE:
            case URI_PILE_TARGET:
            case URI_MEASUREMENT:
            case URI_STORAGES:
            case URI_WOOD_TYPES:
            case URI_WOOD_QUALITIES:
            case URI_WOOD_CHARACTERISTICS:
            case URI_TRUCK_TARGET:
            case URI_LOG_DETECTION:
            case URI_CULL_TYPE:
                break;
            case URI_TABLE_DIAMETER_PROFILES:
            case URI_TABLE_DIAMETER_PROFILES_ASSORTMENTS_VALUES:
            case URI_PILE_HEIGHTS:
            case URI_CUSTOM_FIELD2:
                break;
            default:
                throw new IllegalArgumentException("Invalid URI for update: " + uri);
        }

        // Returns the number of rows changed; a null selection updates every row.
        rowsUpdated = database.update(tableName, values, selection, selectionArgs);

        if (uriType == URI_MEASUREMENT) {
            //measurement changes also affect storages and measurement_w_hidden
            getContext().getContentResolver().notifyChange(MyContentProvider.storagesUri, null);
            getContext().getContentResolver().notifyChange(MyContentProvider.measurementWHiddenUri, null);
        }

        if (isTrackedTable(uriType)) {
            onRowsUpdated(tableName, values, selection, selectionArgs, rowsUpdated);
        }

        // Observers are notified even when no row matched and the count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * super.applyBatch calls insert, update or delete on this provider for each operation in
     * order; because they get the same database from the helper, all of them run inside the
     * transaction opened here.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only when every operation succeeded; if one throws, endTransaction in
            // finally rolls back all earlier operations of the batch.
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts all rows in one transaction and returns how many were accepted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int uriType = uriMatcher.match(uri);
        int count = 0;
        String tableName = tableForMatch(uriType);

        // Only these six tables accept bulk inserts; any other matched code throws before the
        // database is opened.
        switch (uriType) {
            case URI_PILE_HEIGHTS:
            case URI_MEASUREMENT:
            case URI_PILE_TARGET:
            case URI_TRUCK_TARGET:
            case URI_LOG_DETECTION:
            case URI_PRICE:
                break;
            default:
                throw new IllegalArgumentException("No implementation for uri " + uri.toString());
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();

        ContentValues contentValues;
        for (int i = 0; i < values.length; i++) {
            contentValues = values[i];
            // Plain insert: a row SQLite rejects returns -1 and is skipped without stopping the
            // loop, e.g. 5 rows with one rejected return 4.
            long id = database.insert(tableName, null, contentValues);
            if (id != -1) {
                count++;
            }
        }
        // The transaction commits even when some rows were rejected.
        database.setTransactionSuccessful();
        database.endTransaction();

        return count;
    }

    /**
     * Selects the tables whose writes are passed to the row hooks; every code except
     * URI_LOG_DETECTION qualifies.
     */
    private boolean isTrackedTable(int uriType) {
        return uriType != URI_LOG_DETECTION;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Row hooks called after inserts, updates and deletes on tracked tables; they receive the
     * table, the written values or selection, and the new id or row count.
     */
    private void onRowInserted(String tableName, ContentValues values, long id) {
    }

    private void onRowsUpdated(String tableName, ContentValues values, String selection, String[] selectionArgs, int rowsUpdated) {
    }

    private void onRowsDeleted(String tableName, String selection, String[] selectionArgs, int rowsDeleted) {
    }

}
