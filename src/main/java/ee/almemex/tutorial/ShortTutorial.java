/*
 * Drives a short guided measuring tutorial as a state machine with eight numbered steps. Each step
 * has a StepHandler that is built on first use, and TutorialBase routes every activity event to
 * the handler for the current step. start() makes a fresh instance current in TutorialManager and
 * opens the intro showcase. The intro step copies a sample picture and opens
 * MeasurePictureActivity, where later steps draw overlay hints and advance on specific event
 * codes. The save step hands the saved measurement to PileViewActivity, and the last step marks
 * the intro completed, clears the current tutorial and finishes the activity.
 */
package ee.almemex.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import ee.almemex.MeasurePictureActivity;
import ee.almemex.PileViewActivity;
import ee.almemex.PrincipleShowcaseActivity;
import ee.almemex.R;
import ee.almemex.LauncherActivity;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.inject.Injector;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.util.AnalyticsTracker;
import ee.almemex.util.DateFormats;
import ee.almemex.util.FileUtils;
import ee.almemex.util.MeasurementFiles;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.Feature;
import ee.almemex.util.features.ToolFeature;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Step numbers held in state are the STATE_ constants below; restoreState replaces the starting
 * value from a saved TutorialState.
 */
public class ShortTutorial extends TutorialBase {

	/**
	 * True because the sample measurement opened by createSampleMeasurement carries a prepared
	 * perimeter in the tut_hull extra.
	 */
	@Override
	public boolean providesHull() {
		return true;
	}

	private IntroStep introStep;
	private SettingsStep settingsStep;
	private RefStartStep refStartStep;
	private RefMoveStep refMoveStep;
	private FilterStep filterStep;
	private LastStep lastStep;
	private SaveWaitStep saveWaitStep;
	private CompletionStep completionStep;

	/**
	 * Start and end of the finger hint drawn by FilterStep; filterHintTo also anchors the arrow
	 * shown on entering that step and again on event 2202.
	 */
	private PointF filterHintFrom = new PointF(1400, 60);
	private PointF filterHintTo = new PointF(1010, 160);

	/**
	 * Starts at STATE_INTRO (1), matching start(), which opens the intro showcase right after
	 * construction.
	 */
	public ShortTutorial() {
		this.state = 1;
	}

	@Override
	public TutorialState createState() {
		// TutorialState takes (totalSteps, currentStep), so totalSteps receives getDefaultStep()
		// (3) and currentStep the current state; restoreState reads back only currentStep.
		return new TutorialState(getDefaultStep(), this.state);
	}

	@Override
	public boolean isSkippable() {
		return true;
	}

	@Override
	public boolean isModal() {
		return true;
	}

	/**
	 * Nothing is queued; with getTipsToShow this feeds the FeatureOverrides that
	 * TutorialBase.createTipState builds when the tutorial becomes current.
	 */
	@Override
	public List<Feature> getQueuedTips() {
		return new ArrayList<>();
	}

	@Override
	public List<Feature> getTipsToShow() {
		// Builds a new mutable list on each call, so a caller changing it cannot alter later
		// results.
		return new ArrayList<>(Arrays.asList(ToolFeature.CAPTURE_MODE_POPUP, ToolFeature.SETTINGS_FROM_MEASUREMENT, ToolFeature.DEFAULT_HINTS, ToolFeature.LOG_ASSORTMENT, ToolFeature.HELP_HINTS, ToolFeature.SETTINGS_ADVANCED_FIELDS, ToolFeature.FILTER_LOGS,
				CoreFeature.PANO_CAPTURE, CoreFeature.LOADING_ALGORITHM, CoreFeature.QR_DETECTION, CoreFeature.CLEAR_ALL_LOGS, CoreFeature.QR_REF, CoreFeature.MINIMUM_DIAMETER_DETECTION));
	}

	/**
	 * True when the intro_completed preference is missing or false; CompletionStep reads it before
	 * setting that flag.
	 */
	private static boolean isIntroPending(Context context) {
		return !PreferencesProvider.getDefaultPreferences(context).getBoolean("intro_completed", false);
	}

	/**
	 * Step numbers stored in state and persisted through TutorialState; getStep accepts only 1 to
	 * 8.
	 */
	private static final int STATE_INTRO = 1;
	private static final int STATE_SETTINGS = 2;
	private static final int STATE_REF_START = 3;
	private static final int STATE_REF_MOVE = 4;
	private static final int STATE_FILTER = 5;
	private static final int STATE_LAST = 6;
	private static final int STATE_SAVE_WAIT = 7;
	private static final int STATE_COMPLETION = 8;

	/**
	 * In this class it is read only by createState, where it fills the totalSteps slot of the
	 * saved state.
	 */
	public int getDefaultStep() {
		return STATE_REF_START;
	}

	@Override
	protected StepHandler getStep(int state) {
		// Each handler is created on first request and cached in its field, so re-entering a step
		// with goToStep reuses the same object.
		switch (state) {
		case STATE_INTRO:
			if (this.introStep == null) this.introStep = new IntroStep();
			return this.introStep;
		case STATE_SETTINGS:
			if (this.settingsStep == null) this.settingsStep = new SettingsStep();
			return this.settingsStep;
		case STATE_REF_START:
			if (this.refStartStep == null) this.refStartStep = new RefStartStep();
			return this.refStartStep;
		case STATE_REF_MOVE:
			if (this.refMoveStep == null) this.refMoveStep = new RefMoveStep();
			return this.refMoveStep;
		case STATE_FILTER:
			if (this.filterStep == null) this.filterStep = new FilterStep();
			return this.filterStep;
		case STATE_LAST:
			if (this.lastStep == null) this.lastStep = new LastStep();
			return this.lastStep;
		case STATE_SAVE_WAIT:
			if (this.saveWaitStep == null) this.saveWaitStep = new SaveWaitStep();
			return this.saveWaitStep;
		case STATE_COMPLETION:
			if (this.completionStep == null) this.completionStep = new CompletionStep();
			return this.completionStep;
		}

		// Any number outside 1 to 8, such as 0 or 9, ends here.
		throw new IllegalStateException("State: " + state);
	}

	@Override
	protected void exitTutorial(Activity activity) {
		// Called from TutorialBase.showExitDialog after the manager's current tutorial has been
		// cleared.
		activity.finish();
	}

	@Override
	protected void restoreState(Activity activity, TutorialState state) {
		// Unboxes currentStep, so a state whose currentStep is null throws here; totalSteps is
		// ignored.
		this.state = (int)state.currentStep;
	}

	private void trackStep(Activity activity, String stepTitle) {
		// Reports under the tutorial name short, the same name that start() and CompletionStep
		// use.
		AnalyticsTracker.INSTANCE.logTutorialStepComplete("short", stepTitle);
	}

	/**
	 * Step 1: the showcase activity reports its events here, and leaving it creates the sample
	 * measurement and moves to step 2.
	 */
	protected class IntroStep implements StepHandler {

		@Override
		public void onEnter(Activity activity) {
			// This is the same showcase that start() opens, so re-entering this step shows the
			// intro again.
			Intent intent = new Intent(activity, PrincipleShowcaseActivity.class);
			intent.putExtra("principle", PrincipleShowcaseActivity.PrincipleType.SHORT_TUTORIAL_INTRO);
			activity.startActivity(intent);
		}

		@Override
		public boolean onEvent(int eventType, Activity activity, EventArg... args) {
			switch (eventType) {
			// The showcase is finished before the step changes; SettingsStep.onEnter does nothing,
			// so it never touches the finishing activity.
			case 50001:
				trackStep(activity, "01 - INTRO");
				createSampleMeasurement(activity);
				activity.finish();
				goToStep(activity, STATE_SETTINGS);
				break;
			// The step stays unchanged; the exit dialog decides whether the tutorial ends.
			case 50002:
				showExitDialog(activity, args);
				return false;
			}

			return true;
		}
	}

	/**
	 * Copies the tutorial picture into the active picture folder, builds a fixed sample
	 * measurement around it and opens MeasurePictureActivity, so the measuring screen starts with
	 * known detections.
	 */
	private void createSampleMeasurement(Context context) {
		new File(PictureFiles.getActivePicturesDir(context)).mkdirs();

		String oldImagePath = PictureFiles.getActivePicturePath(context, null);
		FileUtils.saveAssetAsJpeg(context, "Tutorials/short.jpg", oldImagePath);

		MeasurementFormatter formatter = Injector.component().measurementFormatter();

		// The reference size is the formatter's secondary diameter scale converted to base units.
		// The log length is 3.0 when getUnitSystemKind() returns 65536; otherwise it is 120
		// converted through the radius field.
		final double diam = formatter.toBaseUnit(formatter.secondaryScale(Field.Diameter.INSTANCE), Field.Diameter.INSTANCE);
		final double length = formatter.getUnitSystemKind() == 65536
			? 3.0
			: formatter.toBaseUnit(120, Field.Radius.INSTANCE);

		// Fixed settings keep the sample the same on every run apart from the capture time;
		// location is zeroed and no storage or diameter cull is set.
		Measurement measurement = Measurement.createFromContext(context);
		measurement.setLimitDecrease(1.0);
		measurement.setLimitType(2);
		measurement.setDeviceAngle(90);
		measurement.setDateTaken(System.currentTimeMillis());
		measurement.setLatitude(0.0);
		measurement.setLongitude(0.0);
		measurement.setRefType(0);
		measurement.setReferenceSize(diam);
		measurement.setTimberTypeId(3);
		measurement.setFormula(0);
		measurement.setGroupId(3);
		measurement.setStorageId(null);
		measurement.setDiameterCull(null);
		measurement.setCaptureType(1);
		measurement.setType(1);

		// One pile with the same timber type as the measurement and the length computed above.
		Pile pile = new Pile();
		pile.setTimberTypeId(3);
		pile.setLogLength(length);
		measurement.setPiles(new Pile[] {pile});

		// The name has two spaces before the timestamp formatted from the capture time set above.
		measurement.setPictureName("Diameter Sample  " + DateFormats.fileTimestampFormat.format(measurement.getDateTaken()));
		measurement.setExtension("jpg");
		// Runs after saveAssetAsJpeg, so the length is that of the copied image.
		measurement.setImageHash(MeasurementFiles.getFileLength(oldImagePath));
		measurement.setImageId(0);

		Intent intent = new Intent(context, MeasurePictureActivity.class);
		intent.putExtra("measurement", measurement);
		intent.putExtra("old_image", oldImagePath);
		// Prepared perimeter points and log circles from the tutorial assets back providesHull and
		// providesDetections.
		intent.putExtra("tut_hull", FileUtils.readPoints(context, "Tutorials/short_hull.points"));
		intent.putExtra("tut_detections", FileUtils.readCircles(context, "Tutorials/short_logs.circles"));
		intent.putExtra("measure_intention", MeasureMode.MEASURE_SAVED_IMAGE);
		intent.putExtra("current_measurement_type_only", true);
		context.startActivity(intent);
	}

	/**
	 * Step 2, active while MeasurePictureActivity opens; it waits for event 4001 before moving on.
	 */
	protected class SettingsStep implements StepHandler {

		@Override
		public void onEnter(Activity activity) {
		}

		@Override
		public boolean onEvent(int eventType, Activity activity, EventArg... args) {
			switch (eventType) {
			// RefStartStep.onEnter draws nothing, so its hints only appear when a later 2012 event
			// arrives.
			case 4001:
				trackStep(activity, "02 - FIRST SETTINGS");

				goToStep(activity, STATE_REF_START);
				return true;
			// The cast requires this event to come from MeasurePictureActivity; it draws the same
			// reference hints that RefStartStep draws for 2012.
			case 2012:
				final MeasurePictureActivity measureActivity = (MeasurePictureActivity) activity;
				final MeasurePictureActivity.Overlay overlayHelper = measureActivity.getOverlay();

				overlayHelper.clearOverlays();
				overlayHelper.showCenterHint(measureActivity.getString(R.string.tutorial_move_refs), 0.25f, 0.85f);
				overlayHelper.addTutorialArrows(false, R.dimen.xxxl);
				overlayHelper.showFingerRefHints(new PointF(720, 270), new PointF(730, 470));
				return true;
			case 4002:
				showExitDialog(activity, args);
				return false;
			}

			return true;
		}

	}

	/**
	 * Step 3: reference hints are redrawn on each 2012 event, and event 2001 moves to step 4.
	 */
	protected class RefStartStep implements StepHandler {

		@Override
		public void onEnter(Activity activity) {
		}

		@Override
		public boolean onEvent(int eventType, Activity activity, EventArg... args) {
			// Events from other activities are rejected before the casts below.
			if (!(activity instanceof MeasurePictureActivity)) return false;

			final MeasurePictureActivity measureActivity = (MeasurePictureActivity) activity;
			final MeasurePictureActivity.Overlay overlayHelper = measureActivity.getOverlay();

			switch (eventType) {
			case 2012:
				overlayHelper.clearOverlays();
				overlayHelper.showCenterHint(measureActivity.getString(R.string.tutorial_move_refs), 0.25f, 0.85f);
				overlayHelper.addTutorialArrows(false, R.dimen.xxxl);
				overlayHelper.showFingerRefHints(new PointF(720, 270), new PointF(730, 470));
				return true;
			case 2001:
				trackStep(activity, "03 - REF START");

				goToStep(activity, STATE_REF_MOVE);
				return true;
			case 2015:
				// Events 2015 and 2016 choose which of the two reference finger hints is shown.
				overlayHelper.setFingerHintMode(R.id.finger_ref_1);

				return false;
			case 2016:
				overlayHelper.setFingerHintMode(R.id.finger_ref_2);

				return false;
			case 2000:
			case 2005:
				return false;
			case 2014:
				// Unlike the other steps, this also hides the finger hint when it opens the
				// dialog.
				showExitDialog(activity, args);
				overlayHelper.hideFingerHint();
				return false;
			}

			return true;
		}
	}

	/**
	 * Step 4: entering draws arrows at the same two points the finger hints used in step 3, and
	 * event 2000 moves to step 5.
	 */
	protected class RefMoveStep implements StepHandler {

		@Override
		public void onEnter(Activity activity) {
			// The activity must be a MeasurePictureActivity; RefStartStep checks this before it
			// calls goToStep.
			final MeasurePictureActivity measureActivity = (MeasurePictureActivity) activity;
			final MeasurePictureActivity.Overlay overlayHelper = measureActivity.getOverlay();

			overlayHelper.clearOverlays();
			overlayHelper.showCenterHint(measureActivity.getString(R.string.tutorial_move_refs), 0.25f, 0.85f);
			overlayHelper.addArrow(new PointF(720, 270), -90, R.dimen.xxxl);
			overlayHelper.addArrow(new PointF(730, 470), -90, R.dimen.xxxl);
		}

		@Override
		public boolean onEvent(int eventType, Activity activity, EventArg... args) {
			// There is no instanceof check here, so every event must come from
			// MeasurePictureActivity.
			final MeasurePictureActivity.Overlay overlayHelper = ((MeasurePictureActivity) activity).getOverlay();

			switch (eventType) {
			case 2000:
				trackStep(activity, "04 - REF MOVE");

				overlayHelper.hideFingerHint();
				goToStep(activity, STATE_FILTER);
				return true;
			case 2012:
				// Going to the current step reruns onEnter, which clears and redraws the arrows.
				goToStep(activity, STATE_REF_MOVE);
				return true;
			case 2015:
				overlayHelper.setFingerHintMode(R.id.finger_ref_1);
				return false;
			case 2016:
				overlayHelper.setFingerHintMode(R.id.finger_ref_2);
				return false;
			case 2014:
				showExitDialog(activity, args);
				return false;
			case 2005:
				return false;
			}

			return true;
		}

	}

	/**
	 * Step 5: shows a finger hint from filterHintFrom to filterHintTo, and event 2003 moves to
	 * step 6.
	 */
	protected class FilterStep implements StepHandler {

		@Override
		public void onEnter(Activity activity) {
			final MeasurePictureActivity measureActivity = (MeasurePictureActivity) activity;
			final MeasurePictureActivity.Overlay overlayHelper = measureActivity.getOverlay();

			overlayHelper.clearOverlays();
			// The finger hint from step 4 is hidden before the filter hint replaces it.
			overlayHelper.hideFingerHint();
			overlayHelper.showCenterHint(measureActivity.getString(R.string.tutorial_short_filter), 0.1f, 0.78f);
			overlayHelper.showFingerHint(filterHintFrom, filterHintTo);
			overlayHelper.addArrow(filterHintTo, 90, R.dimen.xxxl);
		}

		@Override
		public boolean onEvent(int eventType, Activity activity, EventArg... args) {
			MeasurePictureActivity measureActivity = (MeasurePictureActivity)activity;
			MeasurePictureActivity.Overlay overlay = measureActivity.getOverlay();
			switch (eventType) {
			case 2014:
				showExitDialog(activity, args);
				return false;
			case 2012:
				// Rerunning onEnter restores the original filter hint, undoing the text change
				// made on event 2202.
				goToStep(activity, STATE_FILTER);
				return true;
			case 2003:
				trackStep(activity, "05 - FILTER");

				overlay.hideFingerHint();
				overlay.clearOverlays();
				goToStep(activity, STATE_LAST);
				return true;
			// Switches the finger hint to the hull target and replaces the hint text while keeping
			// the arrow at filterHintTo; the step does not change.
			case 2202:
				overlay.setFingerHintMode(R.id.finger_hull_target);

				overlay.clearOverlays();
				overlay.showCenterHint(measureActivity.getString(R.string.tutorial_short_correct_position), 0.1f, 0.78f);
				overlay.addArrow(filterHintTo, 90, R.dimen.xxxl);
				return true;
			}

			return true;
		}
	}

	/**
	 * Step 6: shows the last hint and waits for event 2004.
	 */
	protected class LastStep implements StepHandler {

		@Override
		public void onEnter(Activity activity) {
			MeasurePictureActivity measureActivity = (MeasurePictureActivity)activity;
			MeasurePictureActivity.Overlay overlay = measureActivity.getOverlay();
			overlay.clearOverlays();
			overlay.showCenterHint(measureActivity.getString(R.string.tutorial_short_last_step), 0.25f, 0.25f);
		}

		@Override
		public boolean onEvent(int eventType, Activity activity, EventArg... args) {
			switch (eventType) {
			case 2004:
				trackStep(activity, "06 - FINISH EDITING");

				goToStep(activity, STATE_SAVE_WAIT);
				return true;
			case 2014:
				showExitDialog(activity, args);
				return false;
			case 2012:
				goToStep(activity, STATE_LAST);
				return true;
			}

			return true;
		}

	}

	/**
	 * Step 7: enters without drawing anything and waits for event 2018, which carries the saved
	 * measurement.
	 */
	protected class SaveWaitStep implements StepHandler {

		@Override
		public void onEnter(Activity activity) {
		}

		@Override
		public boolean onEvent(int eventType, Activity activity, EventArg... args) {
			switch (eventType) {
			case 2018:
				trackStep(activity, "07 - WAIT FOR SAVE");

				// findExtra returns null when no argument has the key measurement, and
				// PileViewActivity then receives a null extra.
				Measurement measurement = (Measurement) findExtra(args, "measurement");

				Intent intent = new Intent(activity, PileViewActivity.class);
				intent.putExtra("measurement", measurement);
				intent.putExtra("short_tutorial", true);
				// PileViewActivity is started before this activity finishes, and the step changes
				// last; CompletionStep.onEnter does nothing, so the finished activity is not used.
				activity.startActivity(intent);
				activity.finish();

				goToStep(activity, STATE_COMPLETION);
				return false;
			}

			return true;
		}

	}

	/**
	 * Step 8, driven by PileViewActivity: event 70001 shows the closing dialog and event 70003
	 * ends the tutorial.
	 */
	protected class CompletionStep implements StepHandler {

		@Override
		public void onEnter(Activity activity) {
		}

		@Override
		public boolean onEvent(int eventType, Activity activity, EventArg... args) {
			switch (eventType) {
			case 70001:
				// The cast requires the event to come from PileViewActivity.
				PileViewActivity pileViewActivity = (PileViewActivity) activity;
				pileViewActivity.showMeasureTutorial(pileViewActivity.getString(R.string.finish_tutorial), pileViewActivity.getString(R.string.tutorial_pileview_text));
				return false;
			case 70002:
				showExitDialog(activity, args);
				return false;
			case 70003:
				// Read before the flag is written below; reading it afterwards would give false
				// and the launcher would not open.
				boolean introPending = isIntroPending(activity);

				AnalyticsTracker.INSTANCE.logTutorialComplete("short");
				PreferencesProvider.getDefaultPreferences(activity).edit().putBoolean("intro_completed", true).apply();
				// Clears the current tutorial and, through setCurrent, the feature overrides it
				// installed.
				TutorialManager.getInstance(activity).setCurrent(null);
				// Only a run where the intro was still pending continues to LauncherActivity;
				// otherwise the activity just finishes.
				if (introPending)
					activity.startActivity(new Intent(activity.getApplicationContext(), LauncherActivity.class));
				activity.finish();
				return true;
			}

			return true;
		}

	}

	/**
	 * Creates a fresh tutorial at step 1 and makes it current so its tip overrides take effect,
	 * then opens the intro showcase that IntroStep also shows.
	 */
	public static void start(Activity activity) {
		AnalyticsTracker.INSTANCE.logTutorialBegin("short");
		TutorialBase tutorial = new ShortTutorial();
		TutorialManager.getInstance(activity).setCurrent(tutorial);

		Intent intent = new Intent(activity, PrincipleShowcaseActivity.class);
		intent.putExtra("principle", PrincipleShowcaseActivity.PrincipleType.SHORT_TUTORIAL_INTRO);
		activity.startActivity(intent);
	}
}
