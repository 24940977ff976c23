/*
 * Extension helpers on Cursor that turn SQL NULL columns into Kotlin nulls rather than default
 * values, and read an integer column as a boolean where any nonzero value counts as true.
 */
package ee.almemex.db

import android.database.Cursor

fun Cursor.getNullableString(columnIndex: Int): String? = if (isNull(columnIndex)) null else getString(columnIndex)

fun Cursor.getNullableInt(columnIndex: Int): Int? = if (isNull(columnIndex)) null else getInt(columnIndex)

fun Cursor.getNullableLong(columnIndex: Int): Long? = if (isNull(columnIndex)) null else getLong(columnIndex)

fun Cursor.getNullableDouble(columnIndex: Int): Double? = if (isNull(columnIndex)) null else getDouble(columnIndex)

fun Cursor.getBoolean(columnIndex: Int): Boolean = getInt(columnIndex) != 0
