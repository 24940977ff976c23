/*
 * Draws a white 800x600 card with the measurement's picture name and, when it has one, its
 * formatted volume, and writes it to the path PictureFiles gives for that measurement. An existing
 * file at that path is never overwritten.
 */
package ee.almemex.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import ee.almemex.color.Field
import ee.almemex.models.Measurement
import java.io.File
import java.io.FileOutputStream

/**
 * Makes the picture of a measurement that has none (a measurement entered without a photo): a
 * card with its name and volume, saved where its picture belongs.
 */
class PictureGenerator(private val context: Context, private val formatter: ee.almemex.color.MeasurementFormatter) {

    fun generate(measurement: Measurement) {
        val path = PictureFiles.getPictureFilePath(context, measurement)
        if (File(path).exists()) {
            return
        }
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.BLACK
        paint.textSize = 48f
        // A null picture name draws an empty line.
        canvas.drawText(measurement.pictureName ?: "", 40f, 120f, paint)
        measurement.volume?.let {
            canvas.drawText(formatter.formatWithUnitPattern(it, Field.Density, "0.00"), 40f, 220f, paint)
        }
        // Creates missing folders so the stream can open the path.
        File(path).parentFile?.mkdirs()
        // PNG for a "png" extension in any case, JPEG otherwise; the quality 90 only affects JPEG,
        // and use closes the stream after writing.
        val format = if ("png".equals(measurement.extension, ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        FileOutputStream(path).use { bitmap.compress(format, 90, it) }
    }
}
