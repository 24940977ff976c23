/*
 * Derives type and capability flags for Measurement from its integer type and refType codes, then
 * combines those basic checks into predicates for which inputs and outputs apply. The three mixed
 * checks scan every pile against the first pile and report any difference.
 */
package ee.almemex.models

// Type and capability predicates derived from the measurement's type code.

val Measurement.isRefTypeManual: Boolean get() = refType == 0
val Measurement.isRefTypeQr: Boolean get() = refType == 2
val Measurement.isTypeManual: Boolean get() = type == 9
val Measurement.isTypeContour: Boolean get() = type == 2
/**
 * Comparing isUseAutoContour with true and false means a null value makes both this and the manual
 * variant false.
 */
val Measurement.isTypeContourAuto: Boolean get() = isTypeContour && isUseAutoContour == true
val Measurement.isTypeContourManual: Boolean get() = isTypeContour && isUseAutoContour == false
val Measurement.isTypePileWithCulls: Boolean get() = type == 8
val Measurement.isTypeDiameter: Boolean get() = type == 1
val Measurement.isTypeTruck: Boolean get() = type == 3
val Measurement.isTypeDensity: Boolean get() = type == 4
val Measurement.isTypeDensityWithoutRef: Boolean get() = isTypeDensity && refType == 1

val Measurement.isCoefMixed: Boolean
    get() {
        // Needs piles to be non-null, non-empty and free of null entries, or the !! operators
        // throw; returns on the first pile whose coefficient differs, so coefficients 0.6, 0.6,
        // 0.7 give true.
        val firstCoefficient = piles!![0]!!.coefficient
        for (pile in piles!!) {
            if (pile!!.coefficient != firstCoefficient) {
                return true
            }
        }
        return false
    }

val Measurement.isLoadWidthMixed: Boolean
    get() {
        // Same first-pile scan as isCoefMixed, applied to loadWidth.
        val firstLoadWidth = piles!![0]!!.loadWidth
        for (pile in piles!!) {
            if (pile!!.loadWidth != firstLoadWidth) {
                return true
            }
        }
        return false
    }

val Measurement.isLogLengthMixed: Boolean
    get() {
        // Same scan again for logLength, with the same requirement for non-empty piles.
        val firstLogLength = piles!![0]!!.logLength
        for (pile in piles!!) {
            if (pile!!.logLength != firstLogLength) {
                return true
            }
        }
        return false
    }

val Measurement.isLogFilteringMandatory: Boolean
    get() = isTypeDiameter || isTypePileWithCulls

/**
 * Yields null when there are no entries, no entry has this key, or the first match has a null
 * value.
 */
fun Measurement.getCustomFieldValue(fieldKey: String): String? =
    customFieldEntries?.firstOrNull { it.fieldKey == fieldKey }?.value

// Value of the last pile, or null when there are no piles.
val Measurement.charSafe: Int?
    get() {
        // Checking emptiness first keeps the index size - 1 from being -1.
        if (piles != null && piles!!.isNotEmpty()) {
            return piles!![piles!!.size - 1]!!.assortmentId
        }
        return null
    }

val Measurement.doesOutputCoef: Boolean get() = isTypeDensity

val Measurement.doesOutputGrossVolume: Boolean
    get() = isTypeContour || isTypeTruck || isTypePileWithCulls

val Measurement.doesOutputPileDimensions: Boolean
    get() = isTypeContour || isTypePileWithCulls

val Measurement.doesOutputVolume: Boolean
    get() = !isTypeDensityWithoutRef && !isReported

val Measurement.doesUseCoefInput: Boolean
    get() = isTypeContour || isTypeTruck || isTypePileWithCulls || isTypeManual

val Measurement.doesUseCustomFormula: Boolean get() = isTypeDiameter

val Measurement.doesUseDiameterProfile: Boolean get() = isTypeDiameter

/**
 * Needs heightLineStep set in addition to the contour or pile-with-culls type.
 */
val Measurement.doesUseHeightLines: Boolean
    get() = (isTypeContour || isTypePileWithCulls) && heightLineStep != null

val Measurement.doesUseLogAssortments: Boolean
    get() = isTypeDiameter || isTypePileWithCulls

val Measurement.doesUseLogDetections: Boolean
    get() = isTypeDiameter || isTypeDensity || isTypePileWithCulls

val Measurement.doesUseTruckTargets: Boolean get() = isTypeTruck

val Measurement.doesUsePileTargets: Boolean
    get() = isTypeContour || isTypeDensity || isTypePileWithCulls

/**
 * Adds the manual type to the exclusions used by doesOutputVolume.
 */
val Measurement.doesUseRef: Boolean
    get() = !isTypeDensityWithoutRef && !isTypeManual && !isReported
