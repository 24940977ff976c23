/*
 * Averages the formula's rounded diameter over log detections or over marks. The formula object is
 * chosen by formulaId from the injected component, and every item gets the same defaults, rounding
 * and taper.
 */
package ee.almemex.calc

import ee.almemex.inject.BaseInjector
import ee.almemex.models.LogDetection
import ee.almemex.models.Mark

object DetectionAverages {

    /**
     * Divides the sum by the count, e.g. rounded diameters 20 and 24 average 22.0; an empty list
     * yields NaN from 0/0.
     */
    fun averageCoefficient(
        detections: List<LogDetection>,
        formulaId: Int,
        defaultCoef: Double,
        roundDigits: Int,
        defaultFormula: Int,
        taper: Double?
    ): Double {
        val component = BaseInjector.component()
        val formula = component.volumeFormulas.get(formulaId)
        return detections.sumOf {
            formula.roundedDiameter(it.cmRadius!!, defaultCoef, roundDigits, defaultFormula, taper)
        }.toDouble() / detections.size.toDouble()
    }

    fun averageCoefficientOfMarks(
        detections: List<Mark>,
        formulaId: Int,
        defaultCoef: Double,
        roundDigits: Int,
        defaultFormula: Int,
        taper: Double?
    ): Double {
        val component = BaseInjector.component()
        val formula = component.volumeFormulas.get(formulaId)
        return detections.sumOf {
            formula.roundedDiameter(it.width!!, defaultCoef, roundDigits, defaultFormula, taper)
        }.toDouble() / detections.size.toDouble()
    }

}
