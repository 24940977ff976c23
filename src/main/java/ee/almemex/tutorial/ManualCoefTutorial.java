/*
 * Runs a guided ten-step tutorial as a state machine that walks the user from an intro screen,
 * through a sample measurement, to its results. `start` logs the beginning, registers a fresh
 * instance with `TutorialManager` and opens the intro showcase. After that, activities pass events
 * to the handler that `getStep` returns for the current `state`. The intro step copies a bundled
 * image and circle file into a new `Measurement` and opens `MeasurePictureActivity`. Later steps
 * overlay hints and arrows, check taps against four fixed corner points, and advance through
 * `goToStep`. The final step runs in `PileViewActivity` and clears the current tutorial when it
 * finishes.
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
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.util.AnalyticsTracker;
import ee.almemex.util.DateFormats;
import ee.almemex.util.FileUtils;
import ee.almemex.util.GeometryUtils;
import ee.almemex.util.MeasurementFiles;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.Feature;
import ee.almemex.util.features.ToolFeature;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManualCoefTutorial extends TutorialBase {
    /**
     * Target corners for the four tap steps, forming a near-rectangle about 423 by 430 units. They
     * are compared directly with the "location" extra of tap events, so they share its coordinate
     * space, the one that `unmapScale` converts the tap tolerance into.
     */
    private final PointF point1 = new PointF(800, 647);
    private final PointF point2 = new PointF(1223, 645);
    private final PointF point3 = new PointF(1228, 1078);
    private final PointF point4 = new PointF(795, 1075);
    /**
     * Step handlers are created lazily in `getStep` and cached, so every lookup of the same state
     * returns the same instance.
     */
    private IntroStep introStep;
    private SettingsStep settingsStep;
    private EditLogsStep editLogsStep;
    private AddPoint1Step addPoint1Step;
    private AddPoint2Step addPoint2Step;
    private AddPoint3Step addPoint3Step;
    private AddPoint4Step addPoint4Step;
    private AddPointsNextStep addPointsNextStep;
    private MovePointsStep movePointsStep;
    private ResultsStep resultsStep;

    public ManualCoefTutorial() {
        // A new tutorial begins at state 1, so the intro step receives the first events.
        state = 1;
    }

    /**
     * Every step completion is reported under the tutorial key "manual_coef", with the step label
     * given by the caller.
     */
    private void logStep(final String step) {
        AnalyticsTracker.INSTANCE.logTutorialStepComplete("manual_coef", step);
    }

    /**
     * Builds the sample measurement the tutorial works on and opens the measuring screen for it.
     * The steps must run in order: the directory is created first, the asset image is written to
     * the active picture path, and only then is its length read. All measurement settings are
     * fixed literals, and the one pile shares timber type id 3 with the measurement.
     */
    private void createSampleMeasurement(Context context) {
        String dirPath = PictureFiles.getActivePicturesDir(context);
        File dir = new File(dirPath);
        // The result of `mkdirs` is ignored; the call only ensures the folder exists before the
        // image is written into it.
        dir.mkdirs();

        String imagePath = PictureFiles.getActivePicturePath(context, null);

        FileUtils.saveAssetAsJpeg(context, "Tutorials/manual_coef.jpeg", imagePath);

        Measurement calcInput = Measurement.createFromContext(context);
        calcInput.setType(4);
        calcInput.setRefType(1);
        calcInput.setLimitDecrease(1.0);
        calcInput.setLimitType(2);
        calcInput.setDeviceAngle(90);
        calcInput.setDateTaken(System.currentTimeMillis());
        calcInput.setLatitude(0.0);
        calcInput.setLongitude(0.0);
        calcInput.setTimberTypeId(3);
        calcInput.setFormula(0);
        calcInput.setGroupId(3);
        calcInput.setStorageId(null);
        calcInput.setCaptureType(1);

        Pile pile = new Pile();
        pile.setTimberTypeId(3);
        calcInput.setPiles(new Pile[] {pile});
        // The name embeds the timestamp of `getDateTaken`, so `setDateTaken` above has to run
        // before this line.
        calcInput.setPictureName("Manual Density Sample  " + DateFormats.fileTimestampFormat.format(calcInput.getDateTaken()));
        calcInput.setExtension("jpg");
        // The image hash is the file length of the copied picture, which is only meaningful once
        // `saveAssetAsJpeg` has written it.
        calcInput.setImageHash(MeasurementFiles.getFileLength(imagePath));
        calcInput.setImageId(0);

        Intent intent = new Intent(context, MeasurePictureActivity.class);
        intent.putExtra("measurement", calcInput);
        intent.putExtra("old_image", imagePath);
        // The precomputed circles from the tutorial asset go along with the image, so the
        // measuring screen gets its detections from this file.
        intent.putExtra("tut_detections", FileUtils.readCircles(context, "Tutorials/manual_coef_logs.circles"));
        intent.putExtra("measure_intention", MeasureMode.MEASURE_SAVED_IMAGE);
        intent.putExtra("current_measurement_type_only", true);
        context.startActivity(intent);
    }

    /**
     * Entry point: logs the tutorial start, then makes a new instance current in `TutorialManager`
     * before opening the intro showcase. Registering first means the showcase's events reach this
     * tutorial's intro step.
     */
    public static void start(Activity context) {
        AnalyticsTracker.INSTANCE.logTutorialBegin("manual_coef");
        TutorialManager.getInstance(context).setCurrent(new ManualCoefTutorial());
        Intent intent = new Intent(context, PrincipleShowcaseActivity.class);
        intent.putExtra("principle", PrincipleShowcaseActivity.PrincipleType.MANUAL_COEF_TUTORIAL_INTRO);
        context.startActivity(intent);
    }

    public int getVersion() {
        return 4;
    }

    @Override
    public TutorialState createState() {
        // The saved state pairs `getVersion` (4) with the current step number; `restoreState`
        // below reads back only the step.
        return new TutorialState(getVersion(), state);
    }

    @Override
    public List<Feature> getQueuedTips() {
        // No tips are queued by this tutorial; a new empty list is returned on each call.
        return new ArrayList<>();
    }

    @Override
    public List<Feature> getTipsToShow() {
        // A new modifiable list is built on each call from the fixed set of tool and core features
        // named here.
        return new ArrayList<>(Arrays.asList(
                ToolFeature.SETTINGS_FROM_MEASUREMENT,
                ToolFeature.DEFAULT_HINTS,
                ToolFeature.LOG_ASSORTMENT,
                ToolFeature.HELP_HINTS,
                ToolFeature.SETTINGS_ADVANCED_FIELDS,
                ToolFeature.CHANGE_REF_TYPE,
                ToolFeature.CHANGE_AUTO_CONTOUR_CHECKBOX,
                ToolFeature.FILTER_LOGS,
                CoreFeature.LOADING_ALGORITHM,
                CoreFeature.QR_DETECTION,
                CoreFeature.CLEAR_ALL_LOGS,
                CoreFeature.QR_REF,
                CoreFeature.MINIMUM_DIAMETER_DETECTION
        ));
    }

    @Override
    protected StepHandler getStep(int state) {
        // Maps state numbers to handlers: 1 intro, 2 settings, 3 edit logs, 4 to 7 the four corner
        // taps, 8 press next, 9 move points, 10 results. Any other number, for example 0 or 11,
        // falls through to the exception.
        switch (state) {
            case 1: if (introStep == null) introStep = new IntroStep(); return introStep;
            case 4: if (addPoint1Step == null) addPoint1Step = new AddPoint1Step(); return addPoint1Step;
            case 5: if (addPoint2Step == null) addPoint2Step = new AddPoint2Step(); return addPoint2Step;
            case 6: if (addPoint3Step == null) addPoint3Step = new AddPoint3Step(); return addPoint3Step;
            case 7: if (addPoint4Step == null) addPoint4Step = new AddPoint4Step(); return addPoint4Step;
            case 3: if (editLogsStep == null) editLogsStep = new EditLogsStep(); return editLogsStep;
            case 2: if (settingsStep == null) settingsStep = new SettingsStep(); return settingsStep;
            case 8: if (addPointsNextStep == null) addPointsNextStep = new AddPointsNextStep(); return addPointsNextStep;
            case 9: if (movePointsStep == null) movePointsStep = new MovePointsStep(); return movePointsStep;
            case 10: if (resultsStep == null) resultsStep = new ResultsStep(); return resultsStep;
        }
        throw new IllegalStateException("State: " + state);
    }

    @Override
    protected void exitTutorial(final Activity context) {
        context.finish();
    }

    @Override
    protected void restoreState(Activity activity, TutorialState state) {
        // The step number is copied without a range check; a value outside 1 to 10 fails when
        // `getStep` is next called.
        this.state = state.currentStep;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    /**
     * Shown on the intro showcase. Event 50001 starts the sample measurement, and 50002 asks
     * whether to exit.
     */
    protected class IntroStep implements StepHandler {
        @Override
        public void onEnter(Activity context) {
            Intent intent = new Intent(context, PrincipleShowcaseActivity.class);
            intent.putExtra("principle", PrincipleShowcaseActivity.PrincipleType.MANUAL_COEF_TUTORIAL_INTRO);
            context.startActivity(intent);
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            switch (event) {
                case 50001:
                    logStep("01 - INTRO");
                    // Order matters: the measuring screen is launched, then the showcase is
                    // finished, then the tutorial moves to step 2. The settings step therefore
                    // handles events from the new screen.
                    createSampleMeasurement(context);
                    context.finish();
                    goToStep(context, 2);
                    return true;
                case 50002:
                    showExitDialog(context, args);
                    return false;
            }
            // Any other event returns true, which is the same value these handlers return on a
            // successful advance.
            return true;
        }
    }

    /**
     * Waits for event 4001 to move to the edit-logs step; event 4002 opens the exit dialog.
     * Nothing is shown on entry.
     */
    protected class SettingsStep implements StepHandler {
        @Override
        public void onEnter(Activity context) {
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            if (event == 4001) {
                logStep("02 - SETTINGS");
                goToStep(context, 3);
                return true;
            } else if (event == 4002) {
                showExitDialog(context, args);
                return false;
            }
            return true;
        }
    }

    protected class EditLogsStep implements StepHandler {
        @Override
        public void onEnter(Activity context) {
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            // Events from any activity other than `MeasurePictureActivity` return false before the
            // cast below can fail.
            if (!(context instanceof MeasurePictureActivity))
                return false;

            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            if (event == 2004) {
                logStep("03 - EDIT_LOGS");
                overlay.clearOverlays();
                goToStep(context, 4);
                return true;
            } else if (event == 2012) {
                // Event 2012 only repeats the press-next hint at the 0.25, 0.25 position and does
                // not change step.
                overlay.showCenterHint(act.getString(R.string.coef_tutorial_edit_logs_press_next_hint), 0.25f, 0.25f);
                return true;
            } else if (event == 2014) {
                showExitDialog(context, args);
                return false;
            }
            return true;
        }
    }

    /**
     * Expects `MeasurePictureActivity` as context, since both methods cast without checking.
     * Entering clears earlier overlays and points an arrow at `point1`; a close enough tap with
     * event 2203 moves to step 5.
     */
    protected class AddPoint1Step implements StepHandler {
        @Override
        public void onEnter(Activity context) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            overlay.clearOverlays();
            overlay.showCenterHint(act.getString(R.string.coef_tutorial_add_points_hint), 0.25f, 0.25f);
            overlay.addArrow(point1, 0, R.dimen.xxl);
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            if (event == 2203) {
                PointF point = (PointF) findExtra(args, "location");
                // A tap event without a "location" extra is rejected, and the step stays where it
                // is.
                if (point == null) return false;
                // Tap tolerance is 25 density-independent pixels turned into pixels, e.g. density
                // 2.0 gives 50 and density 3.0 gives 75. The value then goes through the
                // transform's unmapScale (view to image distance) before the strict less-than test against the distance
                // to the target corner.
                double limit = act.getResources().getDisplayMetrics().density * 25.0;
                limit = act.getTransform().unmapScale(limit);
                // The distance must be strictly below the limit; with a converted limit of 40, a
                // tap exactly 40 away from `point1` is rejected and the arrow stays.
                if (GeometryUtils.pointFDistance(point, point1) < limit) {
                    logStep("04 - ADD_POINT_1");
                    overlay.clearOverlays();
                    goToStep(context, 5);
                    return true;
                }
                return false;
            } else if (event == 2014) {
                showExitDialog(context, args);
                return false;
            }
            return true;
        }
    }

    /**
     * Same tap check as the first corner, using `point2`; a hit moves to step 6.
     */
    protected class AddPoint2Step implements StepHandler {
        @Override
        public void onEnter(Activity context) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            overlay.clearOverlays();
            overlay.showCenterHint(act.getString(R.string.coef_tutorial_add_points_hint), 0.25f, 0.25f);
            overlay.addArrow(point2, 0, R.dimen.xxl);
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            if (event == 2203) {
                PointF point = (PointF) findExtra(args, "location");
                if (point == null) return false;
                double limit = act.getResources().getDisplayMetrics().density * 25.0;
                limit = act.getTransform().unmapScale(limit);
                if (GeometryUtils.pointFDistance(point, point2) < limit) {
                    logStep("05 - ADD_POINT_2");
                    overlay.clearOverlays();
                    goToStep(context, 6);
                    return true;
                }
                return false;
            } else if (event == 2014) {
                showExitDialog(context, args);
                return false;
            }
            return true;
        }
    }

    /**
     * Same tap check, using `point3`; a hit moves to step 7.
     */
    protected class AddPoint3Step implements StepHandler {
        @Override
        public void onEnter(Activity context) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            overlay.clearOverlays();
            overlay.showCenterHint(act.getString(R.string.coef_tutorial_add_points_hint), 0.25f, 0.25f);
            overlay.addArrow(point3, 0, R.dimen.xxl);
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            if (event == 2203) {
                PointF point = (PointF) findExtra(args, "location");
                if (point == null) return false;
                double limit = act.getResources().getDisplayMetrics().density * 25.0;
                limit = act.getTransform().unmapScale(limit);
                if (GeometryUtils.pointFDistance(point, point3) < limit) {
                    logStep("06 - ADD_POINT_3");
                    overlay.clearOverlays();
                    goToStep(context, 7);
                    return true;
                }
                return false;
            } else if (event == 2014) {
                showExitDialog(context, args);
                return false;
            }
            return true;
        }
    }

    /**
     * Last corner, using `point4`; a hit moves to step 8. Unlike the earlier tap steps, this one
     * also returns false for event 2001.
     */
    protected class AddPoint4Step implements StepHandler {
        @Override
        public void onEnter(Activity context) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            overlay.clearOverlays();
            overlay.showCenterHint(act.getString(R.string.coef_tutorial_add_points_hint), 0.25f, 0.25f);
            overlay.addArrow(point4, 0, R.dimen.xxl);
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            if (event == 2203) {
                PointF point = (PointF) findExtra(args, "location");
                if (point == null) return false;
                double limit = act.getResources().getDisplayMetrics().density * 25.0;
                limit = act.getTransform().unmapScale(limit);
                if (GeometryUtils.pointFDistance(point, point4) < limit) {
                    logStep("07 - ADD_POINT_4");
                    overlay.clearOverlays();
                    goToStep(context, 8);
                    return true;
                }
                return false;
            } else if (event == 2014) {
                showExitDialog(context, args);
                return false;
            } else if (event == 2001) {
                // Event 2001 is the one that advances the next step. Here it returns false, while
                // the fourth point has not yet been tapped.
                return false;
            }
            return true;
        }
    }

    /**
     * Adds the press-next hint without clearing overlays; step 4's hit has already cleared them
     * before moving here. Further taps (2203) return false, and event 2001 moves to step 9.
     */
    protected class AddPointsNextStep implements StepHandler {
        @Override
        public void onEnter(Activity context) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            overlay.showCenterHint(act.getString(R.string.coef_tutorial_add_points_press_next_hint), 0.25f, 0.25f);
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            if (event == 2014) {
                showExitDialog(context, args);
                return false;
            } else if (event == 2203) {
                return false;
            } else if (event == 2001) {
                logStep("08 - ADD_POINTS_PRESS_NEXT");
                overlay.clearOverlays();
                goToStep(context, 9);
                return true;
            }
            return true;
        }
    }

    /**
     * Event 2018 hands the measurement carried in the event's "measurement" extra to
     * `PileViewActivity` with "short_tutorial" set. It then finishes the measuring screen and
     * moves to step 10.
     */
    protected class MovePointsStep implements StepHandler {
        @Override
        public void onEnter(Activity context) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            overlay.showCenterHint(act.getString(R.string.coef_tutorial_move_points_press_next_hint), 0.25f, 0.25f);
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            MeasurePictureActivity act = (MeasurePictureActivity) context;
            MeasurePictureActivity.Overlay overlay = act.getOverlay();
            if (event == 2014) {
                showExitDialog(context, args);
                return false;
            } else if (event == 2018) {
                logStep("09 - MOVE_POINTS");
                // If the event carries no "measurement" extra, `findExtra`'s result is put into
                // the intent unchecked.
                Measurement calcInput = (Measurement) findExtra(args, "measurement");
                Intent intent = new Intent(context, PileViewActivity.class);
                intent.putExtra("measurement", calcInput);
                intent.putExtra("short_tutorial", true);
                context.startActivity(intent);
                context.finish();
                goToStep(context, 10);
                // The handler returns false after advancing, where the other advancing handlers
                // return true.
                return false;
            }
            return true;
        }
    }

    /**
     * Runs inside `PileViewActivity`. Event 70001 shows the finish hint, 70002 asks whether to
     * exit, and 70003 completes the tutorial.
     */
    protected class ResultsStep implements StepHandler {
        @Override
        public void onEnter(Activity context) {
        }

        @Override
        public boolean onEvent(int event, Activity context, EventArg... args) {
            if (event == 70002) {
                showExitDialog(context, args);
                return false;
            } else if (event == 70001) {
                // The cast assumes event 70001 comes from `PileViewActivity`; from any other
                // activity it throws `ClassCastException`.
                PileViewActivity act = (PileViewActivity) context;
                act.showMeasureTutorial(act.getString(R.string.finish_tutorial), act.getString(R.string.coef_tutorial_view_results_hint));
                return false;
            } else if (event == 70003) {
                AnalyticsTracker.INSTANCE.logTutorialComplete("manual_coef");
                // Logging completion and then setting the current tutorial to null ends this
                // tutorial in `TutorialManager` before the results screen closes.
                TutorialManager.getInstance(context).setCurrent(null);
                context.finish();
                return false;
            }
            return true;
        }
    }
}
