/*
 * Base for step-driven tutorials. state holds the current step number, dispatchEvent passes each
 * event to the StepHandler that getStep returns for that number, and goToStep or changeStep run
 * the next handler's onEnter before recording its number. Subclasses supply the handlers, the
 * saved TutorialState, the exit action and the tip lists that createTipState packs into
 * FeatureOverrides.
 */
package ee.almemex.tutorial;

import ee.almemex.R;
import android.app.Activity;
import android.view.ViewGroup;

import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.util.features.Feature;
import ee.almemex.util.features.FeatureOverrides;

import java.util.List;

public abstract class TutorialBase {

	protected int state;

	public abstract boolean isSkippable();
	public boolean isModal() { return false; }
	protected abstract TutorialState createState();
	public abstract List<Feature> getQueuedTips();
	public abstract List<Feature> getTipsToShow();
	protected abstract StepHandler getStep(int step);
	protected abstract void exitTutorial(Activity activity);
	protected abstract void restoreState(Activity activity, TutorialState state);

	FeatureOverrides createTipState() {
		return new FeatureOverrides(this.getTipsToShow(), this.getQueuedTips());
	}

	/**
	 * Every tutorial gives the measuring screen its own log detections ("tut_detections").
	 */
	public boolean providesDetections() {
		return true;
	}

	/**
	 * Whether the tutorial gives the measuring screen a perimeter ("tut_hull").
	 */
	public boolean providesHull() {
		return false;
	}

	/**
	 * Returns the handler's result unchanged; a state that getStep does not know throws there.
	 */
	public boolean dispatchEvent(Activity activity, int event, EventArg... args) {
		StepHandler step = getStep(this.state);
		return step.onEvent(event, activity, args);
	}

	void goToStep(Activity activity, int newState) {
		changeStep(activity, newState, false);
	}

	/**
	 * onEnter runs while state still holds the old step, so if it throws the step does not switch;
	 * with exitAfterChange the activity finishes after the switch.
	 */
	void changeStep(Activity activity, int newState, boolean exitAfterChange) {
		StepHandler step = getStep(newState);
		step.onEnter(activity);

		this.state = newState;

		if (exitAfterChange) activity.finish();
	}

	/**
	 * Only the confirm click ends anything: it clears the manager's current tutorial, then calls
	 * exitTutorial.
	 */
	void showExitDialog(Activity activity, EventArg... args) {
		PopupHelper.showDialog(activity, R.string.EXIT_TUTORIAL_PROMPT, new PopupHelper.DialogClickListener() {

			@Override
			public void onClick(Dialog2 dialog) {
				TutorialManager.getInstance(activity).setCurrent(null);
				exitTutorial(activity);
			}
		}).show();
	}

	public void onViewReady(Activity activity, ViewGroup root) {
	}

	/**
	 * The first argument whose key equals the given key wins, and null is returned when none
	 * match; key must not be null.
	 */
	Object findExtra(EventArg[] eventArgs, String key) {
		for (EventArg arg : eventArgs)
			if (key.equals(arg.key)) return arg.value;

		return null;
	}

	protected interface StepHandler {

		void onEnter(Activity activity);

		boolean onEvent(int eventType, Activity activity, EventArg... args);

	}

}
