/*
 * Reads and writes custom field strings under a "custom_"-prefixed key, and lets an editor chain
 * an int-list write.
 */
package ee.almemex.util.customfields

import android.content.SharedPreferences
import ee.almemex.util.writeIntList

fun SharedPreferences.getCustomField(fieldKey: String): String? = getString("custom_$fieldKey", null)

fun SharedPreferences.Editor.putCustomField(fieldKey: String, value: String) =
    putString("custom_$fieldKey", value)

fun SharedPreferences.Editor.putListOfInts(key: String, value: List<Int>): SharedPreferences.Editor {
    writeIntList(this, key, value)
    // Returns the editor so calls chain before apply.
    return this
}
