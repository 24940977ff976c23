/*
 * Holds a path string paired with its description text.
 */
package ee.almemex.util

class PathDescription(val path: String, val description: String)
