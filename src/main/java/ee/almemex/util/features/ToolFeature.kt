/*
 * Tool feature flags that default to on, unlike CoreFeature, so FeatureRegistry reports them
 * enabled unless some source stores or forces false. DefaultFeatureSource.setEnabledFeatures
 * resolves keys only through CoreFeature, so a key from here fails findByKey there and is reported
 * rather than stored. The constructor label is not kept as a property.
 */
package ee.almemex.util.features

enum class ToolFeature(label: String, override val key: String, override val isEnabledByDefault: Boolean = true) : Feature {
    DITCH("Ditch tool", "ditch"),
    SETTINGS_FROM_MEASUREMENT("Settings from measurement", "settings_from_measurement"),
    DEFAULT_HINTS("Show default hints", "default hints"),
    CAPTURE_MODE_POPUP("Show capture mode popup", "capture_mode_popup"),
    HELP_HINTS("Show help hints", "help_hints"),
    SETTINGS_ADVANCED_FIELDS("Advanced fields in settings", "settings_advanced_fields"),
    AUTOMATIC_SYNC("Automatic sync", "automatic_sync"),
    GPS_DIALOG("GPS dialog", "gps_dialog"),
    PANO_ALIGN_SUCCESS_ALERT("Notify on pano align success", "pano_align_success_alert"),
    CHANGE_REF_TYPE("Change ref type", "change_ref_type"),
    CHANGE_AUTO_CONTOUR_CHECKBOX("Change auto-contour checkbox", "change_auto_contour"),
    LOG_ASSORTMENT("Log assortment and cull", "log_assortment"),
    FILTER_LOGS("Filter logs tool", "filter_logs"),
}
