/*
 * Turns a measurement's reference line, detections and contour points into volume, size and weight
 * values. The contour, formula and truck paths first derive a ratio from the reference line, then
 * pass contour area, log detections or truck points to the calc helpers. The measure methods
 * return nothing and write their results onto the measurement and its piles.
 */
package ee.almemex.calc.measure

import ee.almemex.calc.Arithmetic
import ee.almemex.calc.BasalAreaCalc
import ee.almemex.models.Bounds
import ee.almemex.models.IntPair
import ee.almemex.models.IntTriple
import ee.almemex.models.LogDetection
import ee.almemex.models.Measurement
import ee.almemex.models.doesUseRef
import ee.almemex.models.isTypeContour
import ee.almemex.models.isTypeTruck
import ee.almemex.util.distance
import ee.almemex.util.pileTargetsToPoints
import ee.almemex.util.roundToPlaces
import ee.almemex.viewport.LogPartitioner

/** Measurement math for log, contour, formula and truck measurements. */
object MeasurementProcessor {

    /**
     * Log volume is computed only when the measurement uses a reference. The packing coefficient
     * of the logs inside the target contour is stored on the first pile in every case.
     */
    fun measureWithTargets(measurement: Measurement, logs: List<LogDetection>, targets: List<IntPair>, roundDigits: Int) {
        if (measurement.doesUseRef) {
            measureLogs(measurement, logs, roundDigits)
        }
        val coef = TargetMeasures.targetCoefficient(targets, logs)
        measurement.piles[0].coefficient = coef
    }

    /**
     * The pile's log length is passed as the default coefficient. Weight is set only when
     * weightCoef is non-null; otherwise the previous weight stays.
     */
    fun measureLogs(measurement: Measurement, logDetections: List<LogDetection>, roundDigits: Int) {
        val pile = measurement.piles[0]
        val volume = BasalAreaCalc.sumVolume(
            detections = logDetections,
            formulaId = measurement.formula!!,
            defaultCoef = pile.logLength!!,
            roundDigits = roundDigits,
            defaultFormula = measurement.timberTypeId!!,
            taper = measurement.taper,
        )
        measurement.volume = volume
        pile.volume = volume
        if (measurement.weightCoef != null) {
            measurement.weight = scaleIfValid(volume, measurement.weightCoef!!)
        }
    }

    /**
     * Throws if any reference coordinate or the reference size is null.
     */
    fun calcVolumeRatio(measurement: Measurement): Double {
        val distance = distance(
            x1 = measurement.referenceX1!!,
            y1 = measurement.referenceY1!!,
            x2 = measurement.referenceX2!!,
            y2 = measurement.referenceY2!!,
        )
        // Reference pixel distance over referenceSize * 100; example: 200 and 2.0 give 1.0.
        return Arithmetic.divideByPercent(
            ratio = distance,
            percent = measurement.referenceSize!!
        )
    }

    /**
     * Rejects non-contour measurements up front; the pile's coefficient and logLength must already
     * be set.
     */
    fun measureTargets(measurement: Measurement, targets: List<IntPair>, bounds: List<Bounds>?) {
        require(measurement.isTypeContour) { "Invalid measurement type: ${measurement.type!!}" }

        val ratio = calcVolumeRatio(measurement)
        val pile = measurement.piles[0]
        val volume = ContourStats.pileVolume(
            pileTargets = targets,
            pileRatio = ratio,
            length = pile.logLength!!,
            coefficient = pile.coefficient!!
        )
        measurement.volume = volume
        pile.volume = volume

        val size = ContourStats.contourSize(targets)
        // Pixel extents are divided by the ratio and then by 100, e.g. a width of 400 with ratio
        // 2.0 gives 2.0.
        measurement.pileWidth = Arithmetic.divideToPercent(size.width, ratio)
        measurement.pileHeight = Arithmetic.divideToPercent(size.height, ratio)

        if (measurement.weightCoef != null) {
            measurement.weight = scaleIfValid(volume, measurement.weightCoef!!)
        }
        // A null bounds list leaves avHeightLine untouched, while an empty list clears it to null.
        bounds?.let { measurement.avHeightLine = if (it.isEmpty()) null else averageDiameter(it) }
    }

    fun measureFormula(
        measurement: Measurement,
        logs: List<LogDetection>,
        targets: List<IntPair>,
        bounds: List<Bounds>?,
        roundDigits: Int
    ) {
        val ratio = calcVolumeRatio(measurement)
        val pileTargets = pileTargetsToPoints(targets)
        val contourArea = LogPartitioner.area(pileTargets)
        val pileAssortment = measurement.piles[0].assortmentId
        // Logs of the pile's own assortment are excluded, so only logs of other assortments feed
        // the basal area and volume passed to interpolate.
        val otherLogs = logs.filter { it.assortment != pileAssortment }
        val f = Arithmetic.divideBySquareScaled(contourArea, ratio)
        val fCalc = Arithmetic.divideBySquareScaled(BasalAreaCalc.sumBasalArea(otherLogs), ratio)
        val volCalc = BasalAreaCalc.sumVolume(
            detections = otherLogs,
            formulaId = measurement.formula!!,
            defaultCoef = measurement.piles[0].logLength!!,
            roundDigits = roundDigits,
            defaultFormula = measurement.timberTypeId!!,
            taper = measurement.taper,
        )
        val length = measurement.piles[0].logLength!!
        val coef = measurement.piles[0].coefficient!!
        val volume = interpolate(f, fCalc, volCalc, coef, length)

        measurement.volume = volume
        measurement.piles[0].volume = volume

        val size = ContourStats.contourSize(targets)
        measurement.pileWidth = Arithmetic.divideToPercent(size.width, ratio)
        measurement.pileHeight = Arithmetic.divideToPercent(size.height, ratio)

        bounds?.let { measurement.avHeightLine = if (it.isEmpty()) null else averageDiameter(it) }
    }

    /**
     * Expects one truck point per pile at the same index; fewer points than piles throws an index
     * error.
     */
    fun measureTruck(measurement: Measurement, truckTargets: List<IntTriple>) {
        require(measurement.isTypeTruck) { "Invalid measurement type: ${measurement.type!!}" }

        val piles = measurement.piles
        val ratio = calcVolumeRatio(measurement)

        var sum = 0.0
        for (i in piles.indices) {
            // Height is rounded to two places before it is stored and multiplied into the pile
            // volume.
            val height = roundToPlaces(distanceFromTop(truckTargets[i], ratio), 2)
            val pile = piles[i]
            pile.height = height
            val volume = multiplyFactors(height, pile.logLength!!, pile.loadWidth!!, pile.coefficient!!)

            sum += volume
            pile.volume = volume
        }
        // The measurement volume is the sum of all pile volumes; zero piles give 0.0.
        measurement.volume = sum
    }
}
