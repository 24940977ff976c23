@file:JvmName("DatabaseMigrationsKt")

package ee.almemex.db

import android.database.sqlite.SQLiteDatabase

/**
 * Creates the custom field tables, _key as the primary key
 * @param db Database to run this on
 */
fun createCustomFieldTables(db: SQLiteDatabase) {
	db.execSQL("CREATE TABLE IF NOT EXISTS custom_field2 ( _key TEXT PRIMARY KEY, account_id INTEGER, name TEXT, type INTEGER, hidden INTEGER ) ")
	// Text fields (type 1) become types 3, 4 or 5 by input_type 0, 1 or 2. Other fields keep their
	// type, as do fields with no text row, whose input_type is null after the left join.
	db.execSQL(
		"""
		insert into custom_field2
		select
			api_key,
			account_id,
			name,
			case
				when type=1 and input_type=0 then 3
				when type=1 and input_type=1 then 4
				when type=1 and input_type=2 then 5
				else type
			end,
			hidden
		from custom_field left join custom_text_field
		on _id=field_id"""
	)
	db.execSQL("CREATE TABLE IF NOT EXISTS custom_selection_value2 ( field_key TEXT, value TEXT, rank INTEGER, hidden INTEGER, FOREIGN KEY(field_key) REFERENCES custom_field2(_key) ON DELETE CASCADE) ")  // new table
	// A selection value whose field_id matches no field gets a null field_key from the left join.
	db.execSQL(
		"""
		insert into custom_selection_value2
		select api_key, value, rank, sv.hidden
		from custom_selection_value as sv
		left join custom_field as f on field_id=_id"""
	)
	// The primary key makes the copy below fail if the old table holds two entries for the same
	// measurement and field.
	db.execSQL("CREATE TABLE IF NOT EXISTS custom_field_entry2 ( measurement_id INTEGER, field_key TEXT, value TEXT, PRIMARY KEY (measurement_id, field_key), FOREIGN KEY(measurement_id) REFERENCES measurement(_id) ON DELETE CASCADE, FOREIGN KEY(field_key) REFERENCES custom_field2(_key)) ") // new table
	// This copy still joins custom_field for api_key, so the old tables can only be dropped after
	// it.
	db.execSQL(
		"""
		insert into custom_field_entry2
		select measurement_id, api_key, value
		from custom_field_entry
		left join custom_field on field_id=_id"""
	)
	// drop old tables
	db.execSQL("DROP TABLE custom_field")
	db.execSQL("DROP TABLE custom_selection_value")
	db.execSQL("DROP TABLE custom_field_entry")
	db.execSQL("CREATE INDEX field_entry_measurement_id ON custom_field_entry2(measurement_id)")
}

/**
 * Add the `integration_id` column on measurements
 * @param db DB to run this on
 */
fun addIntegrationId(db: SQLiteDatabase) {
	db.execSQL("ALTER TABLE measurement ADD COLUMN integration_id INTEGER")
}

/**
 * Update measurement types
 * @param db Database to run this on
 */
fun updateMeasurementTypes(db: SQLiteDatabase) {
	// Type 7 is folded into 2 and type 5 into 4. Other types are left unchanged.
	db.execSQL(
		" UPDATE measurement\n" +
			" SET type = 2\n" +
			" WHERE type = 7"
	)
	db.execSQL(
		" UPDATE measurement\n" +
			" SET type = 4\n" +
			" WHERE type = 5"
	)
	// missing reference types default to 1
	db.execSQL(
		" UPDATE measurement\n" +
			" SET reference_type = 1\n" +
			" WHERE reference_type IS NULL"
	)
}

/**
 * Add and populate the `detector_id` column
 * @param db Database to run this on
 */
fun addDetectorId(db: SQLiteDatabase) {
	// The new column is null on existing rows. Only types 1, 4 and 8 are then set to 0.
	db.execSQL(
		" ALTER TABLE measurement\n" +
			" ADD COLUMN detector_id INTEGER\n"
	)
	// existing measurements of types 1, 4 and 8 get detector 0
	db.execSQL(
		" UPDATE measurement\n" +
			" SET detector_id = 0\n" +
			" WHERE\n" +
			"   type = 1 OR\n" +
			"   type = 4 OR\n" +
			"   type = 8\n"
	)
}
