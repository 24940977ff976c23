/*
 * Adds up per-log basal areas in pixel units, and per-log volumes from a formula object taken from
 * the injected component. For each log, volume uses a coefficient and a formula id from its
 * assortment record, or the caller's defaults when there is none. The Mark variants either convert
 * marks to logs first or read the mark fields directly.
 */
package ee.almemex.calc

import ee.almemex.db.AssortmentStore
import ee.almemex.inject.BaseInjector
import ee.almemex.models.LogDetection
import ee.almemex.models.Mark
import ee.almemex.util.detectionsToLogs
import kotlin.math.pow

/** Sums of basal area and volume over log detections. */
object BasalAreaCalc {

    /**
     * Each radius is rounded to two places before squaring, e.g. 10.004 → 10.0 → π·100 ≈ 314.16; a
     * null pxRadius throws, and an empty list gives 0.0.
     */
    @JvmStatic
    fun sumBasalArea(detections: List<LogDetection>): Double =
        detections.sumOf { Math.PI * SquareCalc.roundToHundredths(it.pxRadius!!).pow(2.0) }

    @JvmStatic
    fun sumBasalAreaOfDetections(detections: List<Mark>): Double =
        sumBasalArea(detectionsToLogs(detections))

    /**
     * formulaId picks one formula object for the whole list; defaultCoef and defaultFormula apply
     * only to logs whose assortment is null, not found, or lacks the matching field.
     */
    @JvmStatic
    fun sumVolume(
        detections: List<LogDetection>,
        formulaId: Int,
        defaultCoef: Double,
        roundDigits: Int,
        defaultFormula: Int,
        taper: Double?
    ): Double {
        val component = BaseInjector.component()
        val formula = component.volumeFormulas.get(formulaId)
        val assortmentStore = BaseInjector.component().assortmentStore
        return detections.sumOf { log ->
            val coef = resolveMeasure(log.assortment, assortmentStore, defaultCoef)
            val resolvedFormula = resolveFormula(
                assortmentId = log.assortment,
                assortmentStore = assortmentStore,
                defaultFormula = defaultFormula,
            )
            formula.volume(
                log.cmRadius!!,           // cm
                coef,
                roundDigits,
                resolvedFormula,
                taper,
            )
        }
    }

    /** Sums volumes and stores each detection's volume into [Mark.depth]. */
    @JvmStatic
    fun sumVolumeAndStore(
        detections: List<Mark>,
        formulaId: Int,
        defaultCoef: Double,
        roundDigits: Int,
        defaultFormula: Int,
        taper: Double?
    ): Double {
        val component = BaseInjector.component()
        val formula = component.volumeFormulas.get(formulaId)
        val assortmentStore = BaseInjector.component().assortmentStore
        var sum = 0.0
        detections.forEach {
            val coef = resolveMeasure(it.group, assortmentStore, defaultCoef)
            val dFormula = resolveFormula(
                assortmentId = it.group,
                assortmentStore = assortmentStore,
                defaultFormula = defaultFormula,
            )
            val volume = formula.volume(
                it.width!!,          // cm
                coef,
                roundDigits,
                dFormula,
                taper,
            )
            // Depth is written before the sum grows, so if a later mark has a null width and
            // throws, the marks already processed keep their new depth.
            it.depth = volume
            sum += volume
        }
        return sum
    }

    /**
     * The assortment's ratio overrides defaultCoef when present, e.g. a ratio of 3 replaces a
     * default of 4.0 with 3.0.
     */
    private fun resolveMeasure(
        assortmentId: Int?,
        assortmentStore: AssortmentStore,
        defaultCoef: Double,
    ): Double {
        var coef = defaultCoef
        if (assortmentId != null) {
            assortmentStore.findById(assortmentId)?.let {
                if (it.ratio != null) coef = it.ratio!!.toDouble()
            }
        }
        return coef
    }

    /**
     * The assortment's minimum field is the formula id, with defaultFormula as the fallback; this
     * does its own findById, so each log is looked up twice.
     */
    private fun resolveFormula(
        assortmentId: Int?,
        assortmentStore: AssortmentStore,
        defaultFormula: Int,
    ): Int {
        return if (assortmentId != null) {
            assortmentStore.findById(assortmentId)?.let {
                if (it.minimum != null) it.minimum!! else defaultFormula
            } ?: defaultFormula
        } else {
            defaultFormula
        }
    }

}
