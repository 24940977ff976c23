/*
 * Holds detection marks split into those inside a perimeter and the rest.
 */
package ee.almemex.viewport

import ee.almemex.models.Mark

class LogPartition(
        val inside: List<Mark>,
        val outside: List<Mark>) {
}
