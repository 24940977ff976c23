/*
 * Turns numeric feature codes into Feature values through a fixed lookup table. toFeatures looks
 * up each code in featureByCode in input order, so duplicates are kept and codes without an entry
 * vanish; for example [4, 5, 4] gives [PANO_CAPTURE, PANO_CAPTURE]. The table mixes ToolFeature
 * and CoreFeature entries under their shared Feature type. The JvmName annotation lets Java call
 * toFeatures as a static method of FeatureCodes.
 */
@file:JvmName("FeatureCodes")

package ee.almemex.features

import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.Feature
import ee.almemex.util.features.ToolFeature

/**
 * Codes are not contiguous: 5, 9, 15, 17, 19, 20, 32 and 33 have no entry, so toFeatures drops
 * them like any other unknown code.
 */
private val featureByCode: Map<Int, Feature> =
    mapOf(
        1 to ToolFeature.LOG_ASSORTMENT,
        3 to ToolFeature.DITCH,

        2 to ToolFeature.SETTINGS_FROM_MEASUREMENT,
        6 to ToolFeature.DEFAULT_HINTS,
        7 to ToolFeature.CAPTURE_MODE_POPUP,
        8 to ToolFeature.HELP_HINTS,
        11 to ToolFeature.SETTINGS_ADVANCED_FIELDS,
        12 to ToolFeature.AUTOMATIC_SYNC,
        13 to ToolFeature.GPS_DIALOG,
        14 to ToolFeature.PANO_ALIGN_SUCCESS_ALERT,
        28 to ToolFeature.FILTER_LOGS,
        34 to ToolFeature.CHANGE_REF_TYPE,
        35 to ToolFeature.CHANGE_AUTO_CONTOUR_CHECKBOX,

        4 to CoreFeature.PANO_CAPTURE,
        10 to CoreFeature.DIAMETER_PROFILE,
        16 to CoreFeature.LOADING_ALGORITHM,
        18 to CoreFeature.WEIGHT_FIELD,
        21 to CoreFeature.SAP_FORMULAS,
        22 to CoreFeature.ONTARIO_WITH_TAPER,
        23 to CoreFeature.SHOW_LOG_VOLUMES,
        24 to CoreFeature.MULTIPLE_ACCOUNTS,
        25 to CoreFeature.COPY_DB,
        26 to CoreFeature.QR_DETECTION,
        27 to CoreFeature.PANO_PORTRAIT,
        29 to CoreFeature.CLEAR_ALL_LOGS,
        30 to CoreFeature.SLOVENIAN_FORMULA,
        31 to CoreFeature.QR_REF,
        36 to CoreFeature.CUSTOM_FIELDS,
        37 to CoreFeature.PILE_WITH_CULLS,
        38 to CoreFeature.AVERAGE_HEIGHT_LINE,
    )

// Unknown feature codes are skipped.
fun toFeatures(featureCodes: List<Int>): List<Feature> = featureCodes.mapNotNull { featureByCode[it] }
