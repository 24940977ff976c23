/*
 * Holds one price package's values as display strings; the headline may be null.
 */
package ee.almemex.sync

data class MeasurementPackage(
        val pricePerPicture: String,
        val measurementCount: String,
        val price: String,
        val headline: String?)
