/*
 * Picks the directory used for file storage. That is the path saved under "accessibleFileStorage"
 * in the default preferences when it still exists, otherwise the app's default external files
 * directory. It also lists the external directories, each with a label built from its index, free
 * space and total size. setStoragePath writes the preference that getStoragePath reads.
 */
@file:JvmName("StorageKt")

package ee.almemex.util

import android.content.Context
import android.os.Build
import android.os.StatFs
import androidx.core.content.ContextCompat
import ee.almemex.R.string as StringIds
import java.io.File
import java.text.DecimalFormat
import kotlin.math.min

fun getStoragePath(context: Context): String {
    val settingsPath = PreferencesProvider.getDefaultPreferences(context)
        .getString("accessibleFileStorage", null)

    // Falls back to the default path when no path was saved or the saved path no longer exists.
    return if (settingsPath == null || !FileUtils.exists2(settingsPath)) {
        getDefaultStoragePath(context)
    } else {
        settingsPath
    }
}

fun getStorageLabel(context: Context): String {
    val currentStoragePath = getStoragePath(context)

    // falls back to the first storage when no option matches
    val currentIndex = getStorageOptions(context)
        .indexOfFirst { currentStoragePath == it.path }
        .coerceAtLeast(0)


    // The label uses the option index in the same format as the id line built in
    // getStorageOptions.
    return "${context.getString(StringIds.storage)}: $currentIndex"
}

private fun getDefaultStoragePath(context: Context): String {
    // getExternalFilesDir can return null when external storage is unavailable, and the !! then
    // throws.
    return context.getExternalFilesDir(null)!!.absolutePath
}

fun getStorageOptions(context: Context): List<PathDescription> {

    return getExternalDirs(context)
        .mapIndexed { index, file ->
            val path = file.absolutePath
            val id = "${context.getString(StringIds.storage)}: $index"
            val space = "${context.getString(StringIds.space)}: ${file.formattedFreeSpace}"
            val size = "${context.getString(StringIds.size)}: ${file.formattedSize}"

            // trimMargin removes everything up to each "|", leaving the id on one line and "space
            // / size" on the next.
            val description = """
                |$id
                |$space / $size
            """.trimMargin()

            PathDescription(path, description)
        }
}

/**
 * Returns the available external storages.
 */
fun getExternalDirs(context: Context): List<File> {
    val rawOptions = ContextCompat.getExternalFilesDirs(context, null)

    val defaultDir = getDefaultStoragePath(context)

    return rawOptions
        .filterNotNull()
        .map {
            // a directory sharing its prefix with the default path is replaced by the default path
            val prefixLenght = min(defaultDir.length, it.absolutePath.length)
            // Only the first min(length) characters are compared, so if one path is a prefix of
            // the other the entry is replaced by the default path.
            val rawParent = it.absolutePath.substring(0, prefixLenght)
            val defaultParent = defaultDir.substring(0, prefixLenght)

            if (rawParent == defaultParent) {
                File(defaultDir)
            } else {
                it
            }
        }
}

private fun formatSize(size: Double): String {
    val unit = 1024

    // Sizes arrive in MB; 1024 or more is shown as GB with up to two decimals, so 1536 gives
    // "1.5GB" and 512.25 gives "512.25MB".
    return if (size >= unit) {
        "${DecimalFormat("##.##").format(size / unit)}GB"
    } else {
        "${DecimalFormat("##.##").format(size)}MB"
    }
}

private val File.formattedFreeSpace: String
    get() {
        // The !! throws if DeviceUtils returns null for this directory.
        val availableMB = DeviceUtils.getAvailableMegabytes(this)!!
        return formatSize(availableMB)
    }

private val File.formattedSize: String
    get() {
        val stat = StatFs(path)

        // The long-returning StatFs methods exist only from JELLY_BEAN_MR2; 1048576 is 1024 × 1024
        // bytes, and the integer division drops any partial MB.
        val totalMB = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stat.blockCountLong * stat.blockSizeLong / 1048576
        } else {
            @Suppress("DEPRECATION")
            stat.blockCount.toLong() * stat.blockSize / 1048576
        }

        return formatSize(totalMB.toDouble())
    }

/**
 * apply stores the path without waiting for the disk write, and getStoragePath will ignore the
 * path if it does not exist.
 */
fun setStoragePath(context: Context, path: String) {
    PreferencesProvider
        .getDefaultPreferences(context)
        .edit()
        .putString("accessibleFileStorage", path)
        .apply()
}
