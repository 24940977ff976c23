/*
 * Stores lists of integers in SharedPreferences as one comma-separated string, with readers and
 * writers offered both as extensions and as plain functions. It also has helpers that put a
 * nullable Int or Double, or remove the key when the value is null.
 */
@file:JvmName("IntListPrefsKt")

package ee.almemex.util

import android.content.SharedPreferences
import java.util.ArrayList
import java.util.StringTokenizer

fun SharedPreferences.getIntList(key: String): List<Int> {
    return readIntList(this, key)
}

fun readIntList(prefs: SharedPreferences, key: String): List<Int> {
    // A missing key reads as an empty string, which parses to an empty list.
    val asString = prefs.getString(key, "")!!
    return asString.parseIntList()
}

fun SharedPreferences.Editor.putIntList(key: String, values: List<Int>): SharedPreferences.Editor {
    writeIntList(this, key, values)
    return this
}

fun writeIntList(editor: SharedPreferences.Editor, key: String, values: List<Int>): SharedPreferences.Editor {
    val serialized = values.format()
    editor.putString(key, serialized)
    return editor
}

fun putIntOrRemove(editor: SharedPreferences.Editor, key: String, value: Int?) {
    if (value == null) {
        editor.remove(key)
    } else {
        editor.putInt(key, value)
    }
}

fun putDoubleOrRemove(editor: SharedPreferences.Editor, key: String, value: Double?) {
    if (value == null) {
        editor.remove(key)
    } else {
        // The Double is stored as a Float, so precision beyond Float is lost when it is read back.
        editor.putFloat(key, value.toFloat())
    }
}

private fun String.parseIntList(): List<Int> {
    val parser = StringTokenizer(this, ",")
    val result = ArrayList<Int>()

    while (parser.hasMoreTokens()) {
        // A token that is not an integer makes toInt throw NumberFormatException; StringTokenizer
        // skips empty tokens, so "1,,2" gives [1, 2].
        val value = parser.nextToken().toInt()
        result.add(value)
    }

    return result
}

private fun List<Int>.format(): String {
    val builder = StringBuilder()

    // The separator goes only between items, so [3, 5, 7] becomes "3,5,7" and an empty list
    // becomes an empty string.
    for (i in indices) {
        builder.append(get(i))

        if (i < size - 1) {
            builder.append(",")
        }
    }

    return builder.toString()
}
