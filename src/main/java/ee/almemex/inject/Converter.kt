/*
 * Contract that turns a tutorial state into a tutorial base object.
 */
package ee.almemex.inject

import ee.almemex.tutorial.TutorialBase
import ee.almemex.tutorial.TutorialState

interface Converter {
	fun convert(state: TutorialState): TutorialBase
}
