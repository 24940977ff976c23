/*
 * Shape shared by feature enums: a preference key and a default.
 */
package ee.almemex.util.features

interface Feature {
    val key: String
    val isEnabledByDefault: Boolean
}
