/*
 * Lists the core feature flags. Each has a label, the key that FeatureRegistry's sources look up,
 * and a default used when no source has a value; only PANO_CAPTURE defaults to on. findByKey turns
 * a key string back into its constant, which DefaultFeatureSource relies on when storing enabled
 * features.
 */
package ee.almemex.util.features

/**
 * Keys must stay unique and stable: they are the preference names flags are stored under, and
 * findByKey returns the first match.
 */
enum class CoreFeature(debugLabelName: String,
                       override val key: String,
                       override val isEnabledByDefault: Boolean = false) : Feature {
    WEIGHT_FIELD("Weight field", "weight"),
    LOADING_ALGORITHM("Loading algorithm tool", "loading_algorithm"),
    SAP_FORMULAS("Sappi formulas", "sappi"),
    ONTARIO_WITH_TAPER("Ontario with taper formula", "ontario_taper"),
    SHOW_LOG_VOLUMES("Show log volumes option", "show_log_volumes"),
    MULTIPLE_ACCOUNTS("Multiple accounts", "multiple_accounts"),
    COPY_DB("Copy database", "copy_db"),
    QR_DETECTION("QR code detection", "qr_code"),
    CLEAR_ALL_LOGS("Clear logs tool", "clear_logs_button"),
    SLOVENIAN_FORMULA("Slovenian formula", "slovenian_formula"),
    CUSTOM_FIELDS("Custom fields", "custom_fields"),
    PILE_WITH_CULLS("Pile with culls measurement type", "pile_with_culls"),
    AVERAGE_HEIGHT_LINE("Draw average height line", "average_height_line"),
    DIAMETER_PROFILE("Diameter profiles", "diameter_profiles"),
    QR_REF("QR as reference", "qr_code_as_ref"),
    PANO_PORTRAIT("Vertical panorama", "pano_portrait"),
    MANUAL_MEASUREMENT("Manual measurement", "manual_measurement"),
    RANDOM_VALIDATION("Random validation", "random_validation"),
    RUMA_METERS("Ruma meters", "ruma_meters"),
    POLISH_INTEGRATION("Polish integration", "polish_integration"),
    REMEMBER_COEF("Remember coef", "remember_coef"),
    HEIGHT_LINES_GROSS_VOLUME("Height lines gross volume", "height_lines_gross_volume"),
    MINIMUM_DIAMETER_DETECTION("Minimum diameter detections", "minimum_diameter_detection"),
    PMT_FORMULA("PMT formula", "formula_pmt"),
    DEVPROM_GOST("Devprom GOST formula", "devprom_gost_formula"),
    HOPPUS_WITH_TAPER("Hoppus with taper", "formula_hoppus_with_taper"),
    GEORGIAN_FORMULA("Georgian formula", "formula_georgian"),
    /**
     * Its key "panorama" is in legacyFeatureKeys, so setEnabledFeatures never stores it; it stays
     * on unless a source reports false.
     */
    PANO_CAPTURE("Panorama capture", "panorama", true),
    ;

    companion object Lookup {
        /**
         * Linear scan over all constants; an unknown key throws IllegalArgumentException, which
         * setEnabledFeatures catches and reports.
         */
        fun findByKey(key: String) = values().firstOrNull { it.key == key }
            ?: throw IllegalArgumentException("Illegal key: $key")
    }
}
