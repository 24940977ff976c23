/*
 * Turns a saved TutorialState back into a tutorial object chosen by its step count.
 */
package ee.almemex.tutorial

import ee.almemex.inject.Converter

class TutorialStepFactory : Converter {

    override fun convert(tutorialState: TutorialState): TutorialBase {
        // Each step count maps to one tutorial class; any count other than 1, 3, 4 or 5 throws
        // IllegalStateException.
        val tutorial = when (tutorialState.totalSteps) {
            1 -> DiameterTutorial()
            3 -> ShortTutorial()
            5 -> AutoCoefTutorial()
            4 -> ManualCoefTutorial()
            else -> {
                throw IllegalStateException("Invalid tutorial id: ${tutorialState.totalSteps}")
            }
        }

        // The state is restored before the tutorial is returned, with null as the first argument.
        tutorial.restoreState(null, tutorialState)
        return tutorial
    }
}
