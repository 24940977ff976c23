/*
 * Reads an int preference as null when its key is absent.
 */
package ee.almemex.util

import android.content.SharedPreferences

fun SharedPreferences.getNullableInt(key: String): Int? {
    return if (contains(key)) getInt(key, -1) else null
}
