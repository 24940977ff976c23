/*
 * Turns a measurement and its detected marks into the data rows of the report tables. buildReport
 * computes a base volume, groups the marks, and for pile-with-culls measurements replaces that
 * volume with an interpolated one and regroups with it. It then builds a total row, either one
 * pile-labelled row or one row per assortment, a cull summary row, and one row per cull type. Row
 * shares are fractions of the adjusted total volume and of the raw mark count.
 */
package ee.almemex.dialogs

import android.content.Context
import ee.almemex.R
import ee.almemex.calc.Arithmetic
import ee.almemex.calc.BasalAreaCalc
import ee.almemex.calc.measure.MeasurementProcessor
import ee.almemex.calc.measure.interpolate
import ee.almemex.inject.Injector
import ee.almemex.models.Species as Assortment
import ee.almemex.models.IntPair
import ee.almemex.models.Mark
import ee.almemex.models.Measurement
import ee.almemex.models.Pile
import ee.almemex.models.isTypePileWithCulls
import ee.almemex.repo.WoodQualityRepository
import ee.almemex.repo.WoodTypeRepository
import ee.almemex.util.DetectionConverter
import ee.almemex.util.DetectionGrouping
import ee.almemex.util.GroupingResult
import ee.almemex.viewport.LogPartitioner

/** Builds the rows shown in the report tables. */
internal class ReportBuilder {

    /**
     * orientationPoints may be null only for measurements that are not pile-with-culls; otherwise
     * computeAdjustedVolume dereferences it with !!.
     */
    fun buildReport(context: Context, measurement: Measurement, detections: List<Mark>, orientationPoints: List<IntPair>?): ReportRows {
        val totalCount: Int = detections.size
        val baseVolume: Double = this.computeVolume(detections, measurement)
        val grouping: GroupingResult = DetectionGrouping.groupDetections(detections)
        val adjustedVolume: Double = this.computeAdjustedVolume(measurement, detections, orientationPoints, grouping, baseVolume)
        // Must come after computeAdjustedVolume, because the regrouping is driven by the adjusted
        // volume.
        val adjustedGrouping: GroupingResult = this.applyAssortmentFilter(measurement, grouping, adjustedVolume)
        // A mark without group and code makes a single pile-labelled row replace the per-assortment rows
        val hasGroupedRows: Boolean = detections.any { it.group == null && it.code == null }

        val mainRows: MutableList<RangedEntry> = mutableListOf()
        // The total row passes null for both shares, which ReportTableBuilder renders as empty
        // percentage cells.
        mainRows.add(this.makeTotalRow(context, adjustedVolume, totalCount))
        if (hasGroupedRows) {
            mainRows.add(this.makeLabelRow(context, measurement, adjustedVolume, totalCount, adjustedGrouping))
        } else {
            // Rows follow the order of StorageComparator rather than the key order of the grouping
            // map.
            for (assortment in this.loadAssortments(adjustedGrouping.countsByAssortment.keys)) {
                mainRows.add(this.makeAssortmentRow(assortment.id, adjustedVolume, totalCount, adjustedGrouping))
            }
        }
        // Added even when there are no cull types; the sums over empty maps are then 0 volume and
        // 0 count.
        mainRows.add(this.makeCullSummaryRow(context, adjustedVolume, totalCount, adjustedGrouping))

        val cullRows: MutableList<LabelledValue> = mutableListOf()
        // Cull rows follow the key iteration order of volumesByCullType.
        for (cullTypeId in adjustedGrouping.volumesByCullType.keys) {
            cullRows.add(this.makeCullRow(cullTypeId, adjustedGrouping))
        }

        return ReportRows(mainRows, cullRows)
    }

    private fun computeVolume(marks: List<Mark>, measurement: Measurement): Double {
        // Each !! throws if the formula, the first pile's log length or timberTypeId is null, and
        // piles[0] throws on a measurement with no piles.
        val formula: Int = measurement.formula!!
        val firstPile: Pile = measurement.piles[0]
        val logLength: Double = firstPile.logLength!!
        val unitSystemKind: Int = Injector.component().measurementFormatter().getUnitSystemKind()
        val taperCoefficient: Int = measurement.timberTypeId!!
        return BasalAreaCalc.sumVolumeAndStore(marks, formula, logLength, unitSystemKind, taperCoefficient, measurement.taper)
    }

    private fun makeTotalRow(context: Context, totalVolume: Double, totalCount: Int): RangedEntry {
        val label: String = context.getString(R.string.total)
        return RangedEntry(label, totalVolume, null, totalCount, null)
    }

    /**
     * Names the row after the first pile's quality when set, else its type. The totals cover the
     * default group plus every assortment and leave culls out. Example: default 2.0, assortments
     * 3.0 and 1.0, total 8.0 gives volume 6.0 and share 0.75.
     */
    private fun makeLabelRow(context: Context, measurement: Measurement, totalVolume: Double, totalCount: Int, grouping: GroupingResult): RangedEntry {
        val firstPile: Pile = measurement.getPiles()[0]
        val timberQualityId: Int? = firstPile.timberQualityId
        val timberTypeId: Int? = firstPile.timberTypeId
        val label: String = if (timberQualityId != null) {
            WoodQualityRepository.getInstance(context).getNameById(timberQualityId)
        } else {
            WoodTypeRepository.getInstance(context).getNameById(timberTypeId!!)
        }
        val volume: Double = grouping.defaultVolume + grouping.volumesByAssortment.values.sum()
        val count: Int = grouping.countsByAssortment.values.sum() + grouping.defaultCount
        return RangedEntry(label, volume, volume / totalVolume, count, count.toDouble() / totalCount)
    }

    /**
     * Each assortment id is resolved once through findOrCreate, and the list is then sorted in
     * place.
     */
    private fun loadAssortments(assortmentIds: Set<Int>): List<Assortment> {
        val assortmentStore = Injector.component().assortmentStore
        val assortments: MutableList<Assortment> = mutableListOf()
        for (assortmentId in assortmentIds) {
            assortments.add(assortmentStore.findOrCreate(assortmentId))
        }
        assortments.sortWith(StorageComparator())
        return assortments
    }

    private fun makeAssortmentRow(assortmentId: Int, totalVolume: Double, totalCount: Int, grouping: GroupingResult): RangedEntry {
        val label: String = Injector.component().assortmentStore.nameFor(assortmentId)
        // getValue throws if an id is absent; the ids come from countsByAssortment, so
        // volumesByAssortment must hold the same keys.
        val volume: Double = grouping.volumesByAssortment.getValue(assortmentId)
        val count: Int = grouping.countsByAssortment.getValue(assortmentId)
        return RangedEntry(label, volume, volume / totalVolume, count, count.toDouble() / totalCount)
    }

    private fun makeCullSummaryRow(context: Context, totalVolume: Double, totalCount: Int, grouping: GroupingResult): RangedEntry {
        val label: String = context.getString(R.string.cull)
        val volume: Double = grouping.volumesByCullType.values.sum()
        val count: Int = grouping.countsByCullType.values.sum()
        return RangedEntry(label, volume, volume / totalVolume, count, count.toDouble() / totalCount)
    }

    private fun makeCullRow(cullTypeId: Int, grouping: GroupingResult): LabelledValue {
        val label: String = Injector.component().cullStore().nameFor(cullTypeId)
        val volume: Double = grouping.volumesByCullType.getValue(cullTypeId)
        // The id comes from volumesByCullType keys, so countsByCullType must contain every one of
        // them.
        val count: Int = grouping.countsByCullType.getValue(cullTypeId)
        return LabelledValue(label, volume, count)
    }

    /**
     * Other measurement types return the base volume unchanged. For pile-with-culls the pile area
     * from the orientation points, the basal area of marks outside the first pile's assortment and
     * the other assortment and cull volumes are fed into interpolate.
     */
    private fun computeAdjustedVolume(measurement: Measurement, marks: List<Mark>, orientationPoints: List<IntPair>?, grouping: GroupingResult, baseVolume: Double): Double {
        if (!measurement.isTypePileWithCulls) {
            return baseVolume
        }
        val coefficient: Double = MeasurementProcessor.calcVolumeRatio(measurement)
        val logPartition = LogPartitioner.area(DetectionConverter.pileTargetsToPoints(orientationPoints!!))
        val log1: Double = Arithmetic.divideBySquareScaled(logPartition, coefficient)
        val firstPile: Pile = measurement.piles[0]
        val assortmentId: Int? = firstPile.assortmentId
        val stubMarks: MutableList<Mark> = mutableListOf()
        for (mark in marks) {
            // Marks with a null group count as stub marks whenever the first pile's assortmentId
            // is non-null.
            if (mark.group != assortmentId) {
                stubMarks.add(mark)
            }
        }
        val stubDiameter: Double = Arithmetic.divideBySquareScaled(BasalAreaCalc.sumBasalAreaOfDetections(stubMarks), coefficient)
        val assortmentVolumesWithoutStub: MutableMap<Int, Double> = mutableMapOf()
        for (assortmentVolume in grouping.volumesByAssortment) {
            // Example: assortment volumes {1: 4.0, 2: 1.5}, assortmentId 1 and cull volumes {7:
            // 0.5} give an unknown volume of 1.5 + 0.5 = 2.0.
            if (assortmentVolume.key != assortmentId) {
                assortmentVolumesWithoutStub[assortmentVolume.key] = assortmentVolume.value
            }
        }
        val convertedUnknownVolume: Double = assortmentVolumesWithoutStub.values.sum() + grouping.volumesByCullType.values.sum()
        return interpolate(log1, stubDiameter, convertedUnknownVolume, firstPile.coefficient!!, firstPile.logLength!!)
    }

    /**
     * Leaves the grouping untouched for other measurement types. For pile-with-culls it requires
     * the first pile's assortmentId to be non-null.
     */
    private fun applyAssortmentFilter(measurement: Measurement, grouping: GroupingResult, adjustedVolume: Double): GroupingResult {
        if (!measurement.isTypePileWithCulls) {
            return grouping
        }
        val firstPile: Pile = measurement.piles[0]
        return DetectionGrouping.withAdjustedDiameter(grouping, adjustedVolume, firstPile.assortmentId!!)
    }
}
