/*
 * Checks a measurement against its picture file and forwards path lookups to PictureFiles. The
 * check compares the stored imageHash with the file's size in bytes.
 */
package ee.almemex.util

import android.content.Context
import ee.almemex.models.Measurement
import java.io.File

object MeasurementFiles {

    // A stored non-zero size must match the size of the picture file
    @JvmStatic
    fun isMeasurementValid(context: Context, measurement: Measurement): Boolean = !(measurement.imageHash != null
            && measurement.imageHash != 0
            && measurement.imageHash != getMeasurementFileSize(context, measurement))

    fun getMeasurementFileSize(context: Context, measurement: Measurement): Int {
        val filePath = PictureFiles.getPictureFilePath(context, measurement)
        return getFileLength(filePath)
    }

    @JvmStatic
    fun getFileLength(path: String): Int = File(path).length().toInt()

    @JvmStatic
    fun getPictureFilePath(context: Context, measurement: Measurement): String =
        PictureFiles.getPictureFilePath(context, measurement)

    @JvmStatic
    fun getPictureJpegPath(context: Context, measurement: Measurement): String =
        PictureFiles.getPictureJpegPath(context, measurement)
}
