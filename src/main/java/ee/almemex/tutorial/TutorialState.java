/*
 * Serializable snapshot of a tutorial's step that TutorialManager writes to and reads from the
 * state file.
 */
package ee.almemex.tutorial;

import java.io.Serializable;

public class TutorialState implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer currentStep;
	public Integer totalSteps;

	public TutorialState() {
	}

	public TutorialState(Integer totalSteps, Integer currentStep) {
		this.totalSteps = totalSteps;
		this.currentStep = currentStep;
	}

}
