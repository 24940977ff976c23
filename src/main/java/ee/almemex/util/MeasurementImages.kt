/*
 * Composes a shareable measurement image: the source photo on the left, measurement overlays drawn
 * onto it, and a text panel of measurement details to its right. `renderMeasurementImage` drives
 * the pipeline. It reads the photo size, renders the text panel to a bitmap, allocates an output
 * wide enough for both, and paints a white background. It then draws the photo in vertical strips,
 * draws the overlays enabled by the measurement's flags, and finally draws the text panel. The
 * overlays use photo pixel coordinates directly, which only works because the photo is drawn at
 * the origin of the output.
 */
package ee.almemex.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import ee.almemex.R
import ee.almemex.calc.measure.ContourStats
import ee.almemex.db.AssortmentLoader
import ee.almemex.detector.DetectorRepository
import ee.almemex.inject.Injector
import ee.almemex.locale.ChineseLocale
import ee.almemex.locale.JapaneseLocale
import ee.almemex.locale.LocaleHelper
import ee.almemex.models.LogDetection
import ee.almemex.models.Measurement
import ee.almemex.models.doesOutputCoef
import ee.almemex.models.doesOutputPileDimensions
import ee.almemex.models.doesOutputVolume
import ee.almemex.models.doesUseCoefInput
import ee.almemex.models.doesUseCustomFormula
import ee.almemex.models.doesUseHeightLines
import ee.almemex.models.doesUseLogAssortments
import ee.almemex.models.doesUseLogDetections
import ee.almemex.models.doesUsePileTargets
import ee.almemex.models.doesUseRef
import ee.almemex.models.isRefTypeManual
import ee.almemex.models.isRefTypeQr
import ee.almemex.models.isTypeTruck
import ee.almemex.pilefields.FieldValues
import ee.almemex.repo.WoodQualityRepository
import ee.almemex.repo.WoodTypeRepository
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import ee.almemex.color.Field
import org.opencv.core.Size
import java.io.IOException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.HashMap
import java.util.Locale

/**
 * Stateless holder of rendering helpers. Data for the overlays and text comes from the injected
 * component, so every call reads current stored values for the measurement.
 */
object MeasurementImages {

    /**
     * The text panel is rendered before the output bitmap is allocated because its measured width
     * and height set the final size. File reads and decoding can throw, and the exception
     * propagates to the caller.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun renderMeasurementImage(context: Context, measurement: Measurement) : Bitmap {
        val inputPath = PictureFiles.getPictureFilePath(context, measurement)
        val imageSize = getImageSize(inputPath)

        val textLayer = renderTextToBitmap(context, buildMeasurementText(context, measurement))

        // For example, a 4000×3000 photo and an 800×1200 text layer give a 4800×3000 output. The
        // strip under the shorter text panel keeps the white fill.
        val combinedSize = combineSizes(imageSize, Size(textLayer.width.toDouble(), textLayer.height.toDouble()))
        val outputBitmap = createBlankBitmap(combinedSize)

        // The white fill must come first so that areas not covered by the photo or text stay white
        // rather than transparent.
        val canvas = createWhiteCanvas(outputBitmap)

        // Overlays must be drawn after the photo, and the text last. Reordering these calls would
        // hide overlays under the photo.
        drawTiledImage(canvas, inputPath, imageSize)
        drawOverlays(canvas, measurement, imageSize)
        drawBitmapAtOffset(canvas, textLayer, imageSize)

        return outputBitmap
    }

    /**
     * Each overlay is gated by its own measurement flag, and several may be drawn together. Later
     * calls paint over earlier ones, so log detections end up on top and the pile polygon at the
     * bottom. The average height line needs both pile targets and the enabled feature.
     */
    private fun drawOverlays(canvas: Canvas, measurement: Measurement, imageSize: Size) {
        if (measurement.doesUsePileTargets) {
            drawPolygon(canvas, measurement)
        }
        if (measurement.doesUseHeightLines) {
            drawHeightMarkings(canvas, measurement)
        }
        if (measurement.doesUsePileTargets && FeatureRegistry.isFeatureEnabled(CoreFeature.AVERAGE_HEIGHT_LINE)) {
            drawAverageHeightLine(canvas, measurement, imageSize)
        }
        if (measurement.isTypeTruck) {
            drawDiameterMarks(canvas, measurement)
        }
        if (measurement.isRefTypeManual) {
            drawReferenceLines(canvas, measurement, imageSize)
        }
        if (measurement.doesUseLogDetections) {
            drawLogDetections(canvas, measurement)
        }
    }

    private fun createWhiteCanvas(bitmap: Bitmap): Canvas {
        val whiteCanvas = Canvas(bitmap)
        whiteCanvas.drawColor(Color.WHITE)
        return whiteCanvas
    }

    /**
     * Lays out an off-screen TextView, with red text on white, 20sp text and a width capped at
     * 850px, and returns its drawing cache as the bitmap. The layout call sizes the view to its
     * measured dimensions so that the cache has a non-zero size.
     */
    private fun renderTextToBitmap(context: Context, textBody: String): Bitmap {
        val textView = TextView(context)
        textView.isDrawingCacheEnabled = true
        textView.setPadding(10, 10, 20, 10)
        textView.text = textBody
        textView.textSize = 20f
        textView.setBackgroundColor(Color.WHITE)
        textView.setTextColor(Color.RED)
        textView.maxWidth = 850
        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.layout(0, 0, textView.measuredWidth, textView.measuredHeight)
        return textView.drawingCache
    }

    /**
     * The OpenCV Size holds doubles, so the values are truncated to ints. ARGB_8888 gives full
     * colour for the overlays.
     */
    private fun createBlankBitmap(size: Size): Bitmap {
        return Bitmap.createBitmap(size.width.toInt(), size.height.toInt(), Bitmap.Config.ARGB_8888)
    }

    /**
     * Each truck target is a triple of x, top y and bottom y. Each is drawn as an I-beam: a
     * vertical line with horizontal bars of twice the `xxxl` dimension at both ends. It is
     * labelled with its 1-based index, in green.
     */
    private fun drawDiameterMarks(canvas: Canvas, measurement: Measurement) {
        val triples = Injector.component().truckTargets().findByMeasurement(measurement)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.GREEN
        paint.strokeWidth = 3f
        paint.style = Paint.Style.FILL

        val context = Injector.component().context()
        val metrics = context.resources
        // 40dp is converted to pixels so that the label size follows screen density. At density
        // 2.0 this gives 80px.
        val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics.displayMetrics)
        paint.textSize = textSize

        val halfBarWidth = context.resources.getDimension(R.dimen.xxxl)

        for (i in triples.indices) {
            val triple = triples[i]
            // Both y values are clamped to at least 1, so a zero or negative stored value is drawn
            // at the top row instead.
            val y1 = Math.max(triple.second, 1)
            val y2 = Math.max(triple.third, 1)
            // The label sits one text size to the left of the line and is vertically centred
            // between the bars. With x=500, y1=100, y2=300 and textSize 80, it is drawn at (420,
            // 280).
            val xText = (triple.first - textSize).toInt()
            val yText = (y1 + y2) / 2 + textSize / 2
            val number = i + 1

            canvas.drawLine(triple.first.toFloat(), y1.toFloat(), triple.first.toFloat(), y2.toFloat(), paint)
            canvas.drawLine(triple.first - halfBarWidth, y1.toFloat(), triple.first + halfBarWidth, y1.toFloat(), paint)
            canvas.drawLine(triple.first - halfBarWidth, y2.toFloat(), triple.first + halfBarWidth, y2.toFloat(), paint)
            // Draw numbers after lines to make sure numbers are always on top of lines (not the other way around)
            canvas.drawText(number.toString(), xText.toFloat(), yText.toFloat(), paint)
        }
    }

    /**
     * Manual reference data comes in two forms. If x1 is set, the reference is a segment between
     * two points, marked with small end circles. If only y values exist, it is two full-width
     * horizontal lines. In both cases the other coordinates of the chosen form must be non-null,
     * or the `!!` throws.
     */
    private fun drawReferenceLines(canvas: Canvas, measurement: Measurement, imageSize: Size) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = Color.RED
        val x1 = measurement.referenceX1
        val y1 = measurement.referenceY1
        val x2 = measurement.referenceX2
        val y2 = measurement.referenceY2
        if (x1 != null) {
            canvas.drawLine(x1.toFloat(), y1!!.toFloat(), x2!!.toFloat(), y2!!.toFloat(), paint)
            canvas.drawCircle(x1.toFloat(), y1.toFloat(), 3f, paint)
            canvas.drawCircle(x2.toFloat(), y2.toFloat(), 3f, paint)
        } else if (y1 != null) {
            // The y values are rounded to whole pixels before drawing. The lines span only the
            // photo width, not the text panel.
            val y1Int = Math.round(y1).toInt()
            val y2Int = Math.round(y2!!).toInt()
            val imageWidth = imageSize.width.toFloat()
            canvas.drawLine(0f, y1Int.toFloat(), imageWidth, y1Int.toFloat(), paint)
            canvas.drawLine(0f, y2Int.toFloat(), imageWidth, y2Int.toFloat(), paint)
        }
    }

    /**
     * Draws one horizontal line across the photo at the y given by `ContourStats.minWidth` of the
     * pile contour.
     */
    private fun drawAverageHeightLine(canvas: Canvas, measurement: Measurement, imageSize: Size) {
        val contour = Injector.component().pileTargets().findByMeasurement(measurement)
        val w = imageSize.width.toFloat()
        val paint = Paint()
        paint.isAntiAlias = true
        paint.strokeWidth = 5f
        paint.color = Injector.component().context().resources.getColor(R.color.timbeter_red)

        val minWidth = ContourStats.minWidth(contour).toFloat()
        canvas.drawLine(0f, minWidth, w, minWidth, paint)
    }

    /**
     * Places the bitmap directly right of the photo, at x = photo width and y = 0, matching the
     * width sum used when the output was sized.
     */
    private fun drawBitmapAtOffset(canvas: Canvas, bitmap: Bitmap, imageSize: Size) {
        canvas.drawBitmap(bitmap, imageSize.width.toFloat(), 0f, null)
    }

    /**
     * Each height line is stored as a Rect whose fields are reused. top is the x position, left
     * and right are the two y ends of a vertical white line, and bottom is the value to print. The
     * label is centred 60px below the right end, in red with a black shadow for legibility.
     */
    private fun drawHeightMarkings(canvas: Canvas, measurement: Measurement) {
        val heights = Injector.component().pileHeights().getHeightLines(measurement)
        val formatter = Injector.component().measurementFormatter()
        val paint = Paint().apply {
            color =  Color.WHITE
            strokeWidth = 3f
            isAntiAlias = true
        }
        val textPaint = Paint().apply {
            color =  Color.RED
            strokeWidth = 3f
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = 50f
            textAlign = Paint.Align.CENTER
            setShadowLayer(2f, 0f, 0f, Color.BLACK)
        }
        // Any failure while formatting or drawing is reported to Bugsnag and swallowed. The image
        // is still produced, but without the remaining height labels.
        try {
            for (rect in heights) {
                val p1 = PointF(rect.top.toFloat(), rect.left.toFloat())
                val p2 = PointF(rect.top.toFloat(), rect.right.toFloat())
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint)
                val label = rect.bottom
                // The fixed ratio 2 is passed to the rounding formatter with each label value.
                val ratio = 2

                val labelStr = formatter.toPreferredUnitRounded(label, Field.Taper, ratio).toString()
                canvas.drawText(labelStr, p2.x, p2.y + 60, textPaint)
            }
        } catch (e: Exception) {
            BugsnagReporter.reportThrowable(e)
        }
    }

    /**
     * Draws a green circle for every detected log, using its pixel radius rounded to a whole
     * pixel. A cull, meaning a detection with a non-null cullType, also gets an X formed by the
     * two diagonals of its bounding square.
     */
    private fun drawLogDetections(canvas: Canvas, measurement: Measurement) {
        val detections = Injector.component().logDetections().getDetections(measurement)
        val formatter = Injector.component().measurementFormatter()
        val paintCircle = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeWidth = 3f
            isAntiAlias = true
        }
        for (detection in detections) {
            canvas.drawCircle(detection.x.toFloat(), detection.y.toFloat(), Math.round(detection.pxRadius).toFloat(), paintCircle)
            if (detection.cullType != null) {
                val x = detection.x.toDouble()
                val y = detection.y.toDouble()
                val r = detection.pxRadius
                canvas.drawLine((x - r).toFloat(), (y - r).toFloat(), (x + r).toFloat(), (y + r).toFloat(), paintCircle)
                canvas.drawLine((x - r).toFloat(), (y + r).toFloat(), (x + r).toFloat(), (y - r).toFloat(), paintCircle)
            }
        }
        // Render diameter if image has reference
        if (measurement.doesUseRef) {
            val paintText = Paint().apply {
                color = Color.WHITE
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
                textSize = 30f
                setShadowLayer(2f, 0f, 0f, Color.BLACK)
            }
            // A US-locale formatter always prints a dot as the decimal separator, with one
            // decimal, whatever the device locale.
            val format = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
            format.applyPattern("0.0")
            // Offsets the text so that it is vertically centred on the log centre. For example,
            // with ascent −28 and descent 7 the baseline shift is 10.5px.
            val baseline = -1 * (paintText.descent() + paintText.ascent()) / 2
            for (detection in detections) {
                val preferredUnit = formatter.toPreferredUnit(detection.cmRadius, Field.Stack)
                // The diameter is twice the radius after conversion to the preferred unit. A 12.3
                // radius prints "24.6".
                canvas.drawText(format.format(2 * preferredUnit), detection.x.toFloat(), detection.y.toFloat() + baseline, paintText)
            }
            paintText.setShadowLayer(0f, 0f, 0f, 0)
        }
    }

    /**
     * Connects each contour point to the next. The index wraps with modulo so that the last point
     * joins the first and closes the polygon. An empty contour draws nothing. Yellow marks
     * measurements that output a coefficient; all others are drawn in green.
     */
    private fun drawPolygon(canvas: Canvas, measurement: Measurement) {
        val contour = Injector.component().pileTargets().findByMeasurement(measurement)
        val paint = Paint()
        paint.strokeWidth = 3f
        paint.isAntiAlias = true
        paint.color = if (measurement.doesOutputCoef) Color.YELLOW else Color.GREEN
        for (i in contour.indices) {
            canvas.drawLine(contour[i].first.toFloat(), contour[i].second.toFloat(), contour[(i + 1) % contour.size].first.toFloat(), contour[(i + 1) % contour.size].second.toFloat(), paint)
        }
    }

    /**
     * Builds the plain text for the side panel, one "label: value" entry per line. Sections are
     * separated by blank lines and ordered as follows: header and volume, reference, truck data,
     * log counts, assortment and cull breakdowns, per-pile details, date, location, custom fields
     * and comment. Detections are loaded once up front and reused by the later counting passes.
     */
    private fun buildMeasurementText(context: Context, measurement: Measurement): String {
        val measurementFormatter = Injector.component().measurementFormatter()
        val assortmentStore = Injector.component().assortmentStore

        // Need to precompute
        var logCount = 0
        var truckDetectionsHaveEqualAssortment = false
        var cullDetectionsPresent = false
        var detections: List<LogDetection>? = null
        val currentLocale = LocaleHelper.getCurrentLocale(context)
        val valueLabelSeparator: String
        // Chinese and Japanese locales use a full-width colon without a trailing space. Other
        // locales use an ASCII colon followed by a space.
        if (currentLocale is ChineseLocale || currentLocale is JapaneseLocale) {
            // full width colon
            valueLabelSeparator = "："
        } else {
            valueLabelSeparator = ": "
        }
        if (measurement.doesUseLogDetections) {
            detections = Injector.component().logDetections().getDetections(measurement)
        }
        val textBody = StringBuilder()
        textBody.append(measurement.pictureName).append("\n")
        // A reported measurement shows the manual volume with a fixed two-decimal pattern.
        // Otherwise the volume pattern depends on type and formula, and the custom formula label
        // is added when one applies.
        if (measurement.isReported) {
            textBody.append(context.getString(R.string.manual_measurement) + valueLabelSeparator + measurementFormatter.formatWithUnitPattern(measurement.volume, Field.Density, "0.00") + "\n")
        } else if (measurement.doesOutputVolume) {
            val volumeStr = measurementFormatter.formatWithUnitPattern(measurement.volume, Field.Density, getDecimalPattern(measurement.type, measurement.formula))
            textBody.append(context.getString(R.string.volume)).append(valueLabelSeparator).append(volumeStr).append("\n")
            if (measurement.doesUseCustomFormula) {
                val formula = Injector.component().volumeFormulas.get(measurement.formula)

                textBody.append(context.getString(R.string.formula_)).append(" ").append(formula.getLabel(context)).append("\n")
            }
        }
        if (measurement.doesUseLogDetections) {
            val detectorValue = DetectorRepository.nameFor(context, measurement.detectorId)
            textBody.append(context.getString(R.string.detector)).append(valueLabelSeparator).append(detectorValue).append("\n")
        }
        // The reference size is skipped for reported measurements, even when the reference type is
        // manual.
        if (measurement.isRefTypeManual && !measurement.isReported) {
            val referenceSizeStr = measurementFormatter.formatWithUnitPattern(measurement.referenceSize, Field.Height, "0.##")
            textBody.append(context.getString(R.string.reference_size)).append(valueLabelSeparator).append(referenceSizeStr).append("\n")
        }
        if (measurement.isRefTypeQr) {
            val referenceSizeStr = measurementFormatter.formatWithUnitPattern(measurement.qrSizeReal, Field.Length, "0.##")
            textBody.append(context.getString(R.string.qr_size)).append(valueLabelSeparator).append(referenceSizeStr).append("\n")
        }
        if (measurement.isTypeTruck) {

            if (measurement.truckLicense != null) {
                textBody.append(context.getString(R.string.license_plate)).append(valueLabelSeparator).append(measurement.truckLicense).append("\n")

            }
            if (measurement.owner != null) {
                textBody.append(context.getString(R.string.owner)).append(valueLabelSeparator).append(measurement.owner).append("\n")

            }
            if (measurement.shipmentNumber != null) {
                textBody.append(context.getString(R.string.shipment_number)).append(valueLabelSeparator).append(measurement.shipmentNumber).append("\n")

            }
        }
        // A single pass counts culls into `logCount` and sets the two flags used below. The flag
        // named `truckDetectionsHaveEqualAssortment` becomes true when a non-cull detection's
        // assortment differs from the first pile's. This needs detections loaded above and at
        // least one pile; otherwise the `!!` or the index access throws.
        if (measurement.doesUseLogAssortments) {
            val assortmentId = measurement.getPiles()[0].assortmentId
            for (detection in detections!!) {
                if (detection.cullType != null) {
                    ++logCount
                    cullDetectionsPresent = true
                } else if (assortmentId != null && detection.assortment != assortmentId) {
                    truckDetectionsHaveEqualAssortment = true
                }
            }
        }
        // The log count is the total number of detections, culls included.
        if (detections != null) {
            textBody.append("\n")
            textBody.append(context.getString(R.string.log_count_w_colon)).append(" ").append(detections.size).append("\n")
        }
        // Truck measurements already printed the shipment number in their own block, so here it
        // appears only for other types.
        if (measurement.shipmentNumber != null && !measurement.isTypeTruck) {
            textBody.append(context.getString(R.string.shipment_number)).append(valueLabelSeparator).append(measurement.shipmentNumber).append("\n")
        }
        if (measurement.weight != null) {
            val value = measurementFormatter.formatWithUnitPattern(measurement.weight, Field.Weight, "0")
            textBody.append(context.getString(R.string.weight)).append(valueLabelSeparator).append(value).append("\n")
        }
        // Counts non-cull detections per assortment. It prints the first pile's assortment first,
        // then every other assortment with a non-zero count. SparseIntArray keeps keys sorted, so
        // those follow in ascending id order. For example, a pile assortment of 3 with counts
        // {1:4, 3:10} prints 3 with 10, then 1 with 4.
        if (truckDetectionsHaveEqualAssortment) {
            val assortmentId = measurement.getPiles()[0].assortmentId
            val detectionsHaveAssortment = detections!!.any { it.cullType == null && it.assortment != assortmentId }
            if (detectionsHaveAssortment) {
                val assortmentCounts = SparseIntArray()
                for (detection in detections) {
                    if (detection.cullType == null) {
                        val assortment = detection.assortment
                        assortmentCounts.put(assortment, assortmentCounts.get(assortment, 0) + 1)
                    }
                }
                // The cast requires the first pile to have an assortment. `get` returns 0 when no
                // detection matched it.
                val assortmentOnPile = assortmentId as Int
                textBody.append(assortmentStore.nameFor(assortmentOnPile)).append(valueLabelSeparator).append(assortmentCounts.get(assortmentOnPile)).append("\n")
                var i = 0
                val ii = assortmentCounts.size()
                while (i < ii) {
                    val assortment = assortmentCounts.keyAt(i)
                    if ((assortmentId == null || assortment != assortmentId) && assortmentCounts.get(assortment, 0) != 0) {
                        textBody.append(assortmentStore.nameFor(assortment)).append(valueLabelSeparator).append(assortmentCounts.get(assortment)).append("\n")
                    }
                    ++i
                }
            }
        }
        // Prints the total cull count, then a per-reason breakdown built in a HashMap. The reasons
        // therefore come out in hash order, not sorted.
        if (cullDetectionsPresent) {
            textBody.append(context.getString(R.string.culls_)).append(" ").append(logCount).append("\n")
            val countLookup = HashMap<Int, Int>()
            for (detection in detections!!) {
                if (detection.cullType != null) {
                    val count = countLookup[detection.cullType]
                    if (count != null) {
                        countLookup[detection.cullType] = count + 1
                    } else {
                        countLookup[detection.cullType] = 1
                    }
                }
            }
            textBody.append("\n").append(context.getString(R.string.reason)).append(valueLabelSeparator).append("\n")
            val cullStore = Injector.component().cullStore()
            for ((key, value) in countLookup) {
                textBody.append(cullStore.nameFor(key)).append(valueLabelSeparator).append(value).append("\n")
            }
        }
        val piles = measurement.piles
        // One block per pile. A 1-based pile number heads each block only when there is more than
        // one pile.
        for (j in piles.indices) {
            textBody.append("\n")
            val pile = piles[j]
            if (piles.size > 1) textBody.append(j + 1).append("\n")
            // Truck measurements that are not reported show per-pile volume and load height.
            if (measurement.isTypeTruck && !measurement.isReported) {
                val volumeStr = measurementFormatter.formatWithUnitPattern(pile.volume, Field.Density, "0.##")
                textBody.append(context.getString(R.string.volume)).append(valueLabelSeparator).append(volumeStr).append("\n")

                val heightStr = measurementFormatter.formatWithUnitPattern(pile.height, Field.Load, "0.##")
                textBody.append(context.getString(R.string.load_height)).append(valueLabelSeparator).append(heightStr).append("\n")
            }
            if (measurement.doesOutputVolume) {
                textBody.append(context.getString(R.string.log_length)).append(valueLabelSeparator)
                        .append(measurementFormatter.formatWithUnitPattern(pile.logLength, Field.Circumference,  "0.##")).append("\n")
            }
            if (measurement.doesUseCoefInput || measurement.doesOutputCoef) {
                val coefficient = pile.coefficient

                // The coefficient is printed with up to four decimals and a US dot separator, so
                // 0.65 prints as "0.65".
                if (coefficient != null) {
                    val format = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
                    format.applyPattern("0.####")
                    textBody.append(context.getString(R.string.pile_coefficient)).append(valueLabelSeparator).append(format.format(pile.coefficient)).append("\n")
                }
            }
            // Pile width, pile height and average height come from the measurement itself, not the
            // pile. With several piles, they repeat in every pile block.
            if (measurement.doesOutputPileDimensions) {
                if (measurement.pileWidth != null) textBody.append(context.getString(R.string.pile_width_w_colon)).append(" ").append(measurementFormatter.formatWithUnitPattern(measurement.pileWidth, Field.Taper, "0.##")).append("\n")
            }
            if (measurement.doesOutputPileDimensions) {
                if (measurement.pileHeight != null) textBody.append(context.getString(R.string.pile_height_w_colon)).append(" ").append(measurementFormatter.formatWithUnitPattern(measurement.pileHeight, Field.Taper, "0.##")).append("\n")
            }
            if (measurement.doesUseHeightLines) {
                if (measurement.avHeightLine != null) textBody.append(context.getString(R.string.height_marking_average_w_colon)).append(" ").append(measurementFormatter.formatWithUnitPattern(measurement.avHeightLine, Field.Taper, "0.##")).append("\n")
            }
            if (measurement.isTypeTruck) {
                val widthValue = measurementFormatter.formatWithUnitPattern(pile.loadWidth, Field.Load, "0.##")
                textBody.append(context.getString(R.string.load_width)).append(valueLabelSeparator).append(widthValue).append("\n")
            }

            // The type, quality and assortment names are looked up by id and are only appended
            // when the pile has that id set.
            val timberTypeId = pile.timberTypeId
            if (timberTypeId != null) {
                textBody.append(context.getString(R.string.timber_type)).append(valueLabelSeparator)
                textBody.append(WoodTypeRepository.getInstance(context).getNameById(timberTypeId)).append("\n")
            }
            val timberQualityId = pile.timberQualityId
            if (timberQualityId != null) {
                textBody.append(context.getString(R.string.timber_quality)).append(valueLabelSeparator)
                textBody.append(WoodQualityRepository.getInstance(context).getNameById(timberQualityId)).append("\n")
            }
            val assortmentId = pile.assortmentId
            if (assortmentId != null) {
                textBody.append(context.getString(R.string.timber_characteristic)).append(valueLabelSeparator).append(assortmentStore.nameFor(assortmentId)).append("\n")
            }
        }
        textBody.append("\n")
        // The date and time are both formatted from the same `dateTaken` value.
        textBody.append(context.getString(R.string.date)).append(valueLabelSeparator).append(DateFormats.formatDate(measurement.dateTaken)).append("\n")
        textBody.append(context.getString(R.string.time)).append(valueLabelSeparator).append(DateFormats.formatTime(measurement.dateTaken)).append("\n")
        val latitude = measurement.latitude
        val longitude = measurement.longitude
        // Coordinates are printed only when both are present and not both zero. This treats (0, 0)
        // as no location.
        if (latitude != null && longitude != null && (latitude != 0.0 || longitude != 0.0)) {
            textBody.append(context.getString(R.string.latitude_)).append(" ").append(latitude).append("\n")
            textBody.append(context.getString(R.string.longitude_)).append(" ").append(longitude).append("\n")
        }

        // Custom field entries with a null value are skipped. Each remaining entry's field
        // definition is loaded by key to get its display name and the type used for formatting.
        val customFieldEntries = measurement.customFieldEntries
        if (customFieldEntries != null && !customFieldEntries.isEmpty()) {
            textBody.append("\n")
            val accountManager = Injector.component().profileRepository()
            val assortmentLoader = AssortmentLoader(context, accountManager)
            for (entry in customFieldEntries) {
                if (entry.value == null) continue
                val customField = assortmentLoader.load(entry.fieldKey)
                textBody.append(customField.name).append(valueLabelSeparator).append(FieldValues.formatEntry(context, entry, customField.type)).append("\n")
            }
        }
        if (measurement.comment != null) {
            textBody.append("\n")
            textBody.append(context.getString(R.string.comment)).append(valueLabelSeparator).append(measurement.comment).append("\n")
        }
        return textBody.toString()
    }


    /**
     * Decodes the photo in vertical strips with BitmapRegionDecoder, so the full image is never
     * held in memory at once. Each strip covers the full height. The decoder is released in
     * `finally`, even if decoding fails.
     */
    @Throws(IOException::class)
    private fun drawTiledImage(canvas: Canvas, inputPath: String, outputSize: Size) {
        val bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputPath, false)
        // The strip width is at least 5000px, or a third of the width rounded up if that is
        // larger. A 12000px-wide photo gives strips of 0–5000, 5000–10000 and 10000–12000.
        val step = Math.max(5000.0, Math.ceil(outputSize.width / 3)).toInt()
        val rect = Rect(0, 0, Math.min(step, outputSize.width.toInt()), outputSize.height.toInt())
        try {
            while (rect.left < outputSize.width) {
                canvas.drawBitmap(bitmapRegionDecoder.decodeRegion(rect, null), rect.left.toFloat(), 0f, null)
                rect.left = rect.left + step
                // The right edge is clamped to the image width so that the last strip never asks
                // the decoder for pixels past the edge. The loop ends once left passes the width.
                rect.right = Math.min(rect.right + step, outputSize.width.toInt())
            }
        } finally {
            bitmapRegionDecoder.recycle()
        }
    }

    private fun getImageSize(imagePath: String): Size {
        return FileUtils.readImageSize(imagePath)
    }

    /**
     * The widths are added because the panels sit side by side. The height is the taller of the
     * two. Both are truncated to whole pixels.
     */
    private fun combineSizes(size1: Size, size2: Size) : Size {
        return Size((size1.width + size2.width).toInt().toDouble(), Math.max(size1.height, size2.height).toInt().toDouble())
    }
}
