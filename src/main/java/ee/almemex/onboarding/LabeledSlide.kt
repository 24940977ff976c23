/*
 * Gives each onboarding slide a label, used to name analytics steps.
 */
package ee.almemex.onboarding

interface LabeledSlide {
    val label: String
}
