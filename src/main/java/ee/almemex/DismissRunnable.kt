/*
 * Runnable that clears every hint on the given tutorial overlay when run.
 */
package ee.almemex

import ee.almemex.overlay.TutorialHintOverlay

internal class DismissRunnable(
	private val overlay: TutorialHintOverlay
) : Runnable {

	override fun run() {
		overlay.clearHints()
	}
}
