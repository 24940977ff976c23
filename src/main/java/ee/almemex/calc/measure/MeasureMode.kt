/*
 * Six named measurement modes; the enum carries no data or behavior.
 */
package ee.almemex.calc.measure

enum class MeasureMode {

    SAVE_WITHOUT_MEASURING,

    MEASURE_AFTER_CAPTURE,

    MEASURE_SAVED_IMAGE,

    MEASURE_AGAIN_NEW,

    EDIT_EXISTING,

    EDIT_SETTINGS_ONLY,
}
