/*
 * Drives the measuring of one photo, step by step: it loads the image into a zoomable view and a
 * native log detector, then leads the user through numbered steps. The steps cover the reference
 * line, contour points, ditch lines, log detection, the perimeter filter, log editing, height
 * lines and truck loads, and the activity ends by computing and saving the measurement.
 * currentStep holds the active step. goToStep hides every control and shows only those that step
 * needs, while a StepFlow chosen by measurement type in setMeasurement decides what Next does and
 * how steps are numbered. Overlay fragments are attached by tag in setupFragments and get touches
 * through onTouch according to the step. Detection runs in the background and is watched by
 * pollers, and the detection state, step, scale and set-aside logs survive recreation through
 * onSaveInstanceState and restoreState.
 */
package ee.almemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bugsnag.android.Bugsnag;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import ee.almemex.api.upload.UploadService;
import ee.almemex.calc.Arithmetic;
import ee.almemex.calc.BasalAreaCalc;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.calc.measure.MeasurementProcessor;
import ee.almemex.calc.measure.SampleSpacingKt;
import ee.almemex.calc.measure.TargetMeasures;
import ee.almemex.db.AssortmentStore;
import ee.almemex.inject.AppComponent;
import ee.almemex.inject.Injector;
import ee.almemex.dialogs.AssortmentDialog;
import ee.almemex.dialogs.DitchDepthDialog;
import ee.almemex.dialogs.LoadingAlgorithmDialog;
import ee.almemex.dialogs.NotEditedWarningDialog;
import ee.almemex.overlay.FingerHint;
import ee.almemex.overlay.HelpOverlay;
import ee.almemex.overlay.MagnifierOverlay;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.overlay.TutorialHintOverlay;
import ee.almemex.settings.ContourEditFragment;
import ee.almemex.settings.ContourFragment;
import ee.almemex.settings.DrawingFragment;
import ee.almemex.settings.LogEditFragment;
import ee.almemex.settings.DetectionFragment;
import ee.almemex.settings.PileHeightFragment;
import ee.almemex.settings.ReferenceLineFragment;
import ee.almemex.settings.TargetOverlayFragment;
import ee.almemex.settings.TargetsFragment;
import ee.almemex.mapview.MapController;
import ee.almemex.mapview.MapViewport;
import ee.almemex.viewport.ContourValidator;
import ee.almemex.viewport.AspectFit;
import ee.almemex.viewport.LogPartitioner;
import ee.almemex.viewport.LogPartition;
import ee.almemex.viewport.ViewTransform;
import ee.almemex.viewport.hull.ContourSimplifier;
import ee.almemex.jni.JniConcaveHull;
import ee.almemex.jni.LogDetector;
import ee.almemex.jni.QrDetectionRunner;
import ee.almemex.loading.LoadConfig;
import ee.almemex.loading.LoadingPile;
import ee.almemex.models.Batch;
import ee.almemex.models.Bounds;
import ee.almemex.models.Circle;
import ee.almemex.models.DetectionParams;
import ee.almemex.models.IntTriple;
import ee.almemex.models.IntPair;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Mark;
import ee.almemex.models.Measurement;
import ee.almemex.models.Species;
import ee.almemex.models.TypePredicatesKt;
import ee.almemex.models.ValueCount;
import ee.almemex.tutorial.EventArg;
import ee.almemex.tutorial.TutorialBase;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.ui.view.ArrowView;
import ee.almemex.ui.view.EdgeMarkerView;
import ee.almemex.ui.view.LineView;
import ee.almemex.ui.view.ElementHandle;
import ee.almemex.ui.view.ScalingImageView;
import ee.almemex.util.AccountIdStore;
import ee.almemex.util.AnalyticsEvents;
import ee.almemex.util.AnalyticsTracker;
import ee.almemex.util.AppLog;
import ee.almemex.util.BugsnagReporter;
import ee.almemex.util.EqualityUtil;
import ee.almemex.util.FileUtils;
import ee.almemex.util.GeometryUtils;
import ee.almemex.util.HintPreferences;
import ee.almemex.util.ListFileStore;
import ee.almemex.util.MeasurementFiles;
import ee.almemex.util.MeasurementSaver;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.RandomValidationKt;
import ee.almemex.util.ViewUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.Feature;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.util.features.ToolFeature;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.color.Field.Circumference;
import ee.almemex.color.Field.Density;
import ee.almemex.color.Field.Diameter;
import ee.almemex.color.Field.Height;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Serves as the MapController that the fragments ask for scale, transform, zoom and loupe. It
 * receives contour changes through ContourFragment.Callbacks and pile-count changes through
 * PileHeightFragment.OffsetListener, and it detects one log at a tapped point for LogEditFragment
 * through CircleDetector.
 */
public class MeasurePictureActivity extends BaseActivity
        implements View.OnTouchListener, MapController, ContourFragment.Callbacks, PileHeightFragment.OffsetListener, LogEditFragment.CircleDetector {
    /**
     * Set once the user picks continue in the not-edited reference warning, after which
     * checkRefNotEdited stops blocking Next. It is saved and restored with the instance state.
     */
    private boolean refNotEditedContinue = false;
    /**
     * Set when detection found fewer than 5 QR codes. While it stays true, the QR flows'
     * applyMeasurement and a resumed onCreate show the not-enough-QR warning again.
     */
    private boolean notEnoughQrs = false;
    /**
     * Size of the QR code in image pixels, or null until known. It comes from the stored
     * measurement or the detector's QR result, and getZoomLevel divides it by the real QR size for
     * QR references.
     */
    private Double qrRefSizePx;
    /**
     * Full-resolution colour image shared with the detector, the magnifier and QR classification.
     * setDitchOffset swaps it for a taller copy, and releaseAndFinish releases it.
     */
    private Mat imageMat;
    /**
     * Fallback transform that getTransform returns before the image view reports its first zoom or
     * pan state; it also serves as the first lastConverter.
     */
    private final ViewTransform defaultConverter = new ViewTransform(1.0F, 100000.0F, 100000.0F);
    private Context context = this;
    private AccountIdStore helpTracker = new HintPreferences();
    private MeasurementFormatter unitFormatter = Injector.component().measurementFormatter();
    /**
     * Viewport listeners told about every zoom or pan through ZoomPanListener, with both the old
     * and the new transform.
     */
    private List<MapViewport.ViewportListener> zoomListeners = new ArrayList<>();
    /**
     * Scale listeners that updateCoefficients notifies when the cm-to-pixel coefficient changes.
     */
    private List<MapController.ScaleListener> coefListeners = new ArrayList<>();
    /**
     * Used only to post the delayed hint hide; hideHint removes every pending message on it.
     */
    private Handler handler = new Handler();
    /**
     * Classifies the current logs against QR codes in startDetectionFromQr; onTouch ignores step
     * 14 touches while it is running.
     */
    private QrDetectionRunner logClassifier = new QrDetectionRunner();
    /**
     * Created by startDetection while the detector is still working, and stopped by onDestroy and
     * by going back.
     */
    private DetectionPoller detectionPoller;
    /**
     * Created for each QR classification run and polled until logsLoaded turns true.
     */
    private LogLoadPoller logLoadPoller;

    /**
     * Makes the diameter-range message for formula 11 in DetectionSteps appear once per activity
     * instance.
     */
    private boolean mainePromptShown = false;
    /**
     * Set by the flows whose measurement uses height lines.
     */
    private boolean heightsEnabled;
    /**
     * Set by CombinedSteps, and step 7 then shows the encircle-assortments button.
     */
    private boolean encircleAssortmentsEnabled;
    /**
     * Cleared by setMeasurement and set again only by DetectionSteps, when the formula is
     * supported and the feature is enabled.
     */
    private boolean loadingAlgorithmEnabled = false;
    /**
     * Cleared by setMeasurement and set again only by DetectionSteps from the QR detection feature
     * flag.
     */
    private boolean qrDetectionEnabled = false;
    /**
     * True while settings must be filled in before measuring. A cancelled settings screen then
     * ends the activity, and onActivityResult clears the flag after applying the result.
     */
    private boolean requiresSettings = false;
    /**
     * True from openSettings until the settings result arrives. A recreation during that time
     * skips step restoration and leaves the resume to onActivityResult.
     */
    private boolean openingSettings = false;
    private boolean diameterProfile = false;
    /**
     * Once true, detection results skip the perimeter filter step. It becomes true when editing an
     * existing measurement, after a filter is applied, or when detection ends without needing one.
     */
    private boolean alreadyFiltered = false;

    /**
     * True only for MeasureMode.EDIT_EXISTING; saving then keeps the stored measuring time and
     * validation flag.
     */
    private boolean editExisting;
    /**
     * True for editing and for MEASURE_AGAIN_NEW; it lets a manual reference be restored into
     * refsFragment.
     */
    private boolean measureAgain;

    /**
     * Native detector obtained through LogDetector.getInstance(detectionId) in prepareDetector.
     */
    private LogDetector detector;
    /**
     * Progress of log detection, from NOT_STARTED through DETECTING and NEEDS_FILTER to EDITING.
     * startDetection reads it to choose the next step, and it is saved under the key
     * "diameterStep".
     */
    private DetectionState detectionState = DetectionState.NOT_STARTED;
    /**
     * Completion flag that LogLoadPoller polls. startDetectionFromQr sets it false before
     * classification and true after the result is applied.
     */
    private boolean logsLoaded = false;

    /**
     * -1 until the first step is entered. onBackPressed ignores back presses at -1, and goBack3
     * treats -1 like step 0.
     */
    private int currentStep = -1;
    /**
     * Step logic for the current measurement type, replaced on each setMeasurement.
     */
    private StepFlow measurementSteps;
    /**
     * Receives the remove-all and remove-last buttons. PileSteps, TruckSteps and ContourSteps set
     * it in init; DetectionSteps and CombinedSteps leave it null.
     */
    private TargetActions stepHandler;

    /**
     * Not-enough-QR warning. It is kept so that showNotEnoughQrDialog does not stack a second copy
     * and so that dismissWarningDialog can close it.
     */
    private Dialog2 warningDialog;
    private DitchDepthDialog ditchDialog;
    private AssortmentDialog assortmentDialog;

    private MeasureMode measureIntention;
    private Measurement measurement;
    /**
     * 0 means unset. prepareDetector assigns the current time in milliseconds, and the value is
     * saved so that a recreated activity asks LogDetector for the same id.
     */
    private long detectionId = 0;
    private String imagePath;
    private String thumbnailPath;
    /**
     * True while a non-zero ditch depth is applied and its marker lines are shown.
     */
    private boolean ditchLinesVisible = false;
    /**
     * Current tutorial, or null. When set, tutorial events can block actions and the tutorial may
     * supply detections and hull points.
     */
    private TutorialBase tutorial;
    /**
     * Created only when a tutorial is running.
     */
    private Overlay overlay;

    private RelativeLayout cameraView;
    private View nextButton;
    private View removeAllButton;
    private View removeLastButton;
    private TextView hintPopup;
    private View settingsButton;
    private View helpButton;
    private TextView stepCountText;
    private TextView logLengthText;
    private View parametersArrow;
    private ImageButton loadingAlgorithmButton;
    private ImageButton detectQrButton;
    private ImageButton measureDitchButton;
    private ImageButton hideShowLogsButton;
    private ImageButton clearLogsButton;
    private View filterLogsButton;
    private TextView coefText;
    private TextView refSizeText;
    private ImageButton encircleAssortmentsButton;
    private ImageButton undoDrawButton;
    /**
     * Last coefficient sent to coefListeners; updateCoefficients notifies again only when the new
     * value differs.
     */
    private Double lastCoef;

    private PileHeightFragment heightsFragment;
    private LogEditFragment diameterFragment;
    private ReferenceLineFragment refsFragment;
    private TargetsFragment truckFragment;
    private DrawingFragment encircleFragment;
    private ContourEditFragment autoContourFragment;
    private TargetOverlayFragment manualContourFragment;
    private TargetOverlayFragment logFilterFragment;

    /**
     * View-pixel distance that LogsTouchListener keeps between the measure points of the top and
     * bottom ditch lines.
     */
    private int ditchGap;
    private EdgeMarkerView topLine;
    private EdgeMarkerView bottomLine;
    /**
     * Set while the loupe is shown by zoomAt or panBy and cleared by refresh. Next on steps 3, 13
     * and 19 is ignored while it is set.
     */
    private boolean dragging = false;
    /**
     * Makes onReady run its one-time work only once.
     */
    private boolean imageReady = false;
    /**
     * Stops saveMeasurement from saving or finishing twice.
     */
    private boolean measurementSaved = false;
    private ScalingImageView image;
    /**
     * Transform from the image view's latest zoom and pan state, or null before the first state
     * arrives.
     */
    private ViewTransform converter;
    /**
     * Transform restored from saved state and applied in onReady once the image can be animated.
     */
    private ViewTransform pendingConverter;
    /**
     * Transform before the latest zoom or pan. ZoomPanListener uses it to move views from their
     * old screen position to the new one.
     */
    private ViewTransform lastConverter;
    private FingerHint fingerHint;
    private TutorialHintOverlay centerPaneHint;
    private List<ArrowView> arrowViews;
    private List<LineView> lineViews;
    private HelpOverlay helpOverlay;
    private MagnifierOverlay pictureRenderer;
    private boolean touchActive = false;
    /**
     * Assortment group chosen in the assortment dialog and applied to the logs that step 17
     * encircles.
     */
    private Integer pendingAssortmentId;

    /**
     * Wall-clock time of the last onResume, which is the start of the current measuring interval.
     */
    private long resumedAt;
    /**
     * Measuring time from before the last recreation, restored from "measuringTimePrevious".
     */
    private long elapsedBeforeResume = 0;

    // Currently applied ditch depth (default 0)
    private int ditchSetting = 0;
    /**
     * Depth before the last change. Going back from step 2 reapplies it, and a failed allocation
     * of the taller image rolls back to it.
     */
    private int previousDitchSetting = 0;
    /**
     * How many times the not-edited reference warning has opened; the count is passed to the
     * dialog and kept across recreation.
     */
    private int refNotEditedOpenCount = 0;

    /**
     * Detections set aside before the loading algorithm or QR classification replaces them, so
     * going back can restore them. They are persisted to a file by ListFileStore rather than in
     * the bundle.
     */
    private List<Mark> tempLogs;

    /**
     * Sets up a full-screen, title-less window, reads the measurement and mode from the intent and
     * loads the image into both the view and the detector. It then either starts the first step or
     * resumes the saved one. Missing images finish with result 2 and failed allocations with
     * result 1, before any step is entered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_measure_picture);
        // The tutorial is read first because later choices, such as skipping detection, depend on
        // it.
        initTutorial();

        Intent startData = getIntent();
        measureIntention = (MeasureMode) startData.getSerializableExtra("measure_intention");
        measurement = (Measurement) startData.getSerializableExtra("measurement");

        // MEASURE_AGAIN_NEW and EDIT_EXISTING both count as measuring again; only the second
        // counts as editing.
        editExisting = measureIntention == MeasureMode.EDIT_EXISTING;
        measureAgain = editExisting || measureIntention == MeasureMode.MEASURE_AGAIN_NEW;
        boolean completedSettings = startData.getBooleanExtra("settings_completed", false);
        // Settings open first unless the caller reports them completed. When editing, only
        // manual-type measurements need them, so editing a non-manual measurement gives false
        // whatever the extra says.
        requiresSettings = (!editExisting || TypePredicatesKt.isTypeManual(measurement)) && !completedSettings;
        diameterProfile = isFeatureEnabled(CoreFeature.DIAMETER_PROFILE);

        // The stored QR size also keeps QR detection switched off in loadDetectorImage.
        if (measurement.getQrSizePx() != null) {
            // A stored QR scale takes precedence over detection
            qrRefSizePx = measurement.getQrSizePx();
        }

        // An "old_image" extra points at an existing picture and thumbnail; otherwise PictureFiles
        // derives both paths from the measurement.
        if (startData.hasExtra("old_image")) {
            imagePath = startData.getStringExtra("old_image");
            thumbnailPath = startData.getStringExtra("old_thumbnail");
        } else {
            imagePath = PictureFiles.getPictureFilePath(context, measurement);
            thumbnailPath = PictureFiles.getPictureJpegPath(context, measurement);
        }

        cameraView = (RelativeLayout) findViewById(R.id.rl_camera_view);
        ImageButton backButton = (ImageButton) findViewById(R.id.button_back);
        nextButton = findViewById(R.id.rl_next_button);
        stepCountText = (TextView) findViewById(R.id.text_step_count);
        parametersArrow = findViewById(R.id.image_parameters_arrow);
        measureDitchButton = (ImageButton) findViewById(R.id.btn_measure_ditch);
        hideShowLogsButton = (ImageButton) findViewById(R.id.btn_hide_show_logs);
        clearLogsButton = (ImageButton) findViewById(R.id.btn_clear_logs);
        hintPopup = (TextView) findViewById(R.id.text_hint_popup);
        detectQrButton = (ImageButton) findViewById(R.id.btn_detect_qr);
        settingsButton = findViewById(R.id.rl_settings_button);
        helpButton = findViewById(R.id.button_help);
        ImageView imageZoomedPreview = (ImageView) findViewById(R.id.image_zoomed_preview);
        logLengthText = (TextView) findViewById(R.id.text_log_length);
        coefText = (TextView) findViewById(R.id.text_coef);
        refSizeText = (TextView) findViewById(R.id.text_ref_size);
        filterLogsButton = findViewById(R.id.btn_filter_logs);
        loadingAlgorithmButton = (ImageButton) findViewById(R.id.btn_loading_algorithm);
        encircleAssortmentsButton = (ImageButton) findViewById(R.id.btn_encircle_assortments);
        removeAllButton = findViewById(R.id.rl_targets_remove_all_button);
        removeLastButton = findViewById(R.id.rl_targets_remove_last_button);
        undoDrawButton = (ImageButton) findViewById(R.id.btn_undo_draw);
        image = (ScalingImageView) findViewById(R.id.cstm_image);

        // On a first start the file of set-aside logs is deleted and a new measurement is tracked
        // unless editing. After recreation, every saved field is read back instead.
        if (savedInstanceState == null) {
            clearTempLogsStorage();

            if (!editExisting) {
                AnalyticsEvents.INSTANCE.trackNewMeasurement(this, measurement.toString());
            }
        } else {
            restoreState(savedInstanceState);
        }
        // Fragments must exist before applyMeasurementState and setMeasurement below hand them
        // data.
        setupFragments();

        String imagePath = this.imagePath;

        // A null size means the file could not be read, so the activity ends with result 2 before
        // any step.
        Size size = FileUtils.readImageSize(imagePath);
        if (size == null) {
            AppLog.logError("Image not found at " + this.imagePath);
            setResult(2);
            releaseAndFinish();
            return;
        }
        // Fails when the detector's image buffer or the image Mat cannot be set up; the activity
        // then ends with result 1.
        boolean success = loadDetectorImage(size, imagePath);
        if (!success) {
            AppLog.logError("Not enough memory");
            setResult(1);
            releaseAndFinish();
            return;
        }

        int imageWidth = (int) size.width;
        int imageHeight = (int) size.height;

        // A preview bitmap decoded to fit 1024 by 1024 is shown while the view loads the full-size
        // image from the uri with the given dimensions.
        Bitmap bitmap = FileUtils.decodeSampledBitmapTo(this.imagePath, 1024, 1024);
        image.setImage(
                ImageSource.uri(this.imagePath).dimensions(imageWidth, imageHeight),
                ImageSource.bitmap(bitmap)
        );
        // Double-tap-and-drag zoom is disabled, and the minimum DPI of 80 limits how far out the
        // image can zoom.
        image.setQuickScaleEnabled(false);
        image.setMinimumDpi(80);

        // The first zoom or pan state is compared with the default transform, because no earlier
        // one exists.
        lastConverter = defaultConverter;
        boolean firstStart = savedInstanceState == null;
        // After recreation, the steps are resumed only if settings were not open. Otherwise
        // onActivityResult drives the continuation.
        boolean resumeSteps = !firstStart && !openingSettings;
        if (firstStart) {
            // Existing targets, logs and heights go into the fragments before setMeasurement
            // configures them.
            applyMeasurementState(measurement);

            // Start log detection unless editing or the tutorial supplies the detections
            boolean skipDetection;
            // Editing never restarts detection, because the stored logs are loaded instead; a
            // tutorial that supplies detections also skips it.
            if (!editExisting) {
                skipDetection = tutorial != null && tutorial.providesDetections();
            } else {
                skipDetection = true;
            }
            // Detection starts early here so it runs while the user is still on the reference
            // step.
            if (!detector.isBusy() && !skipDetection) {
                detector.startDetection();
                detectionState = DetectionState.DETECTING;
            }

            // Editing jumps straight to log editing with the filter treated as already done.
            if (editExisting) {
                detectionState = DetectionState.EDITING;
                alreadyFiltered = true;
            }
            // Settings open with request code 0 and onActivityResult continues from there;
            // otherwise the first step starts directly.
            if (requiresSettings) {
                openSettings(true);
            } else {
                setMeasurement(measurement);
                // Seeding lastCoef with the stored scale means updateCoefficients notifies
                // listeners only if the reference has actually changed.
                if (editExisting && TypePredicatesKt.getDoesUseRef(measurement)) {
                    lastCoef = computeCoefficient();
                }
                // A manual reference starts at step 0 (reference lines); an automatic one goes
                // straight into detection.
                if (TypePredicatesKt.isRefTypeManual(measurement)) {
                    goToStep(0);
                } else {
                    startDetection();
                }
            }
        } else if (resumeSteps) {
            // Rebuilds the step flow for the restored measurement, which also re-shows or clears
            // the QR warning.
            setMeasurement(measurement);

            if (TypePredicatesKt.isRefTypeQr(measurement) && notEnoughQrs && !openingSettings) {
                showNotEnoughQrDialog();
            }
            // Step 4 is the detection progress step. The poller of the previous instance is gone,
            // so startDetection is called to rebuild it or to take the finished result.
            int step = this.currentStep;
            if (step == 4) {
                startDetection();
            } else {
                goToStep(step);
            }
        }

        // The magnifier draws from imageMat, so it must be replaced whenever setDitchOffset swaps
        // the Mat.
        pictureRenderer = new MagnifierOverlay(imageMat, image, imageZoomedPreview);

        if (!isFeatureEnabled(ToolFeature.SETTINGS_FROM_MEASUREMENT)) {
            settingsButton.setVisibility(View.GONE);
        }
        if (!isFeatureEnabled(ToolFeature.HELP_HINTS)) {
            helpButton.setVisibility(View.INVISIBLE);
        }

        // Image touches go through onTouch, which forwards them to the fragment that owns the
        // current step.
        image.setOnTouchListener(this);
        image.setOnZoomPanListener(new ZoomPanListener());
        image.setOnImageReadyListener(new ImageReadyListener());
        nextButton.setOnClickListener(new NextClickListener());
        helpButton.setOnClickListener(new HelpClickListener());
        settingsButton.setOnClickListener(new SettingsClickListener());
        removeAllButton.setOnClickListener(new RemoveAllClickListener());
        removeLastButton.setOnClickListener(new RemoveLastClickListener());
        filterLogsButton.setOnClickListener(new FilterLogsClickListener());
        loadingAlgorithmButton.setOnClickListener(new LoadingAlgorithmClickListener());
        detectQrButton.setOnClickListener(new DetectQrClickListener());
        measureDitchButton.setOnClickListener(new MeasureDitchClickListener());
        backButton.setOnClickListener(new BackClickListener());
        hideShowLogsButton.setOnClickListener(new HideShowLogsClickListener());
        clearLogsButton.setOnClickListener(new ClearLogsClickListener());
        encircleAssortmentsButton.setOnClickListener(new AssortmentClickListener());
        undoDrawButton.setOnClickListener(new ResetContourListener());
        final View content = findViewById(android.R.id.content);
        // One-shot layout listener: it aligns the parameters arrow, sends tutorial event 2019,
        // then removes itself so it does not run on every later layout.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Align the parameters arrow with the bottom bar
                parametersArrow.setY(findViewById(R.id.rl_bottombar).getY());

                // The return value is ignored; this only notifies the tutorial.
                isBlockedByTutorial(2019);

                ViewTreeObserver obs = content.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only have
                // the deprecated spelling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Checks whether the image buffers needed for detection can be allocated.
     */
    public static boolean buildImageMats(Size size, boolean hull) {
        // Allocates throwaway Mats of the image size only to see whether OpenCV can: one gray,
        // plus one colour and two more gray when hull is true. Each is released in finally and a
        // collection is requested, so the result is a yes/no check and no buffer is kept.
        Size newSize = new Size(size.width, size.height * 1.0);
        Mat grayFileMat = null;
        Mat colFileMat = null;
        Mat hullWithEdgesFileMat = null;
        Mat hullEdgesFileMat = null;
        try {
            grayFileMat = new Mat(newSize, CvType.CV_8UC1);
            if (hull) {
                colFileMat = new Mat(newSize, CvType.CV_8UC3);
                hullWithEdgesFileMat = new Mat(newSize, CvType.CV_8UC1);
                hullEdgesFileMat = new Mat(newSize, CvType.CV_8UC1);
            }

            return true;
        } catch (CvException e) {
            // CvException from an allocation is taken as not enough memory.
            return false;
        } finally {
            if (grayFileMat != null) grayFileMat.release();
            if (hullEdgesFileMat != null) hullEdgesFileMat.release();
            if (colFileMat != null) colFileMat.release();
            if (hullWithEdgesFileMat != null) hullWithEdgesFileMat.release();
            System.gc();
        }
    }

    /**
     * Routes image touches by step. Steps 1 and 3 go to the manual contour fragment, 7 to the log
     * editor, 13 to the auto contour, 17 to the encircle fragment and 18 to the truck fragment.
     * Step 14 goes to the log editor only while QR classification is idle. Step 2 sends touches
     * between the ditch lines to the bottom line and all others to the manual contour; remaining
     * steps return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int currentStep = this.currentStep;
        if (currentStep != 1) {
            if (currentStep != 2) {
                if (currentStep == 3) {
                    return manualContourFragment.getTouchListener().onTouch(v, event);
                }
                if (currentStep == 7) {
                    return diameterFragment.getTouchListener().onTouch(v, event);
                }
                if (currentStep == 13) {
                    return autoContourFragment.getTouchListener().onTouch(v, event);
                }
                if (currentStep != 14) {
                    if (currentStep != 17) {
                        if (currentStep != 18) {
                            return false;
                        }
                        return truckFragment.getTouchListener().onTouch(v, event);
                    }
                    return encircleFragment.getTouchListener().onTouch(v, event);
                }
                // When the classifier is running, control falls out of this block to the step 14
                // check below, which drops the touch.
                if (!logClassifier.isRunning()) {
                    return diameterFragment.getTouchListener().onTouch(v, event);
                }
            }
            // While QR classification runs, step 14 takes no touches.
            if (currentStep == 14) {
                return false;
            }
            // Touches between the ditch lines move the lines
            if (event.getRawY() > topLine.getY() && event.getRawY() < bottomLine.getY() + bottomLine.getHeight()) {
                // The bottom line's LogsTouchListener moves both lines, keeping them ditchGap
                // apart.
                return bottomLine.dispatchTouchEvent(event);
            }
        }
        // Reached by step 1 and by step 2 touches outside the ditch-line band.
        return manualContourFragment.getTouchListener().onTouch(v, event);
    }

    /**
     * Stopping both pollers removes their posted callbacks, so none runs against a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (detectionPoller != null) {
            detectionPoller.stop();
        }
        if (logLoadPoller != null) {
            logLoadPoller.stop();
        }

        if (ditchDialog != null) {
            ditchDialog.hide();
            ditchDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Starts a new measuring interval; elapsedMeasuringTime adds it to the time kept from before
     * recreation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumedAt = System.currentTimeMillis();
    }

    /**
     * Saves the state that restoreState reads back. Step 2 is saved as step 0 because the ditch
     * lines are rebuilt by setDitchOffset and not from saved state. The set-aside logs go to a
     * file instead of the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The ditch depth step is restored as the reference step
        int currentStep = this.currentStep;
        // Records whether the saved step is one to resume, meaning anything except -1, 0 and the
        // ditch step.
        boolean restoreStep = currentStep != -1 && currentStep != 0 && currentStep != 2;
        if (currentStep == 2) {
            currentStep = 0;
        }

        // detectionId is written only once assigned; restoreState falls back to 0 when the key is
        // missing.
        if (detectionId != 0) {
            outState.putLong("detectionId", detectionId);
        }
        outState.putSerializable("diameterStep", detectionState);
        outState.putInt("step", currentStep);
        outState.putSerializable("measurement", measurement);
        outState.putBoolean("requiresSettings", requiresSettings);
        outState.putBoolean("setStep", restoreStep);
        // Saved so that onReady can restore the zoom and centre once the new image view is ready.
        if (converter != null) {
            outState.putSerializable("converter", converter);
        }
        // Example: with 30000 ms kept from earlier and a resume 5000 ms ago, 35000 is stored.
        outState.putLong("measuringTimePrevious", elapsedMeasuringTime());
        if (qrRefSizePx != null) {
            outState.putDouble("qrRefSizePx", qrRefSizePx);
        }
        outState.putBoolean("notEnoughQrsForRef", notEnoughQrs);
        outState.putBoolean("openingSettings", openingSettings);
        outState.putBoolean("alreadyFiltered", alreadyFiltered);
        if (lastCoef != null) {
            outState.putDouble("lastCmToPxCoef", lastCoef);
        }
        outState.putBoolean("refNotEditedContinue", refNotEditedContinue);
        outState.putInt("refNotEditedOpenCount", refNotEditedOpenCount);

        ListFileStore.saveList(context, getClass(), "tempLogs", tempLogs);

        super.onSaveInstanceState(outState);
    }

    /**
     * System back does nothing before the first step is entered; from then on it behaves like the
     * on-screen back button.
     */
    @Override
    public void onBackPressed() {
        if (currentStep != -1) {
            goBack3();
        }
    }

    public Overlay getOverlay() {
        return overlay;
    }

    /**
     * Clamps the requested scale to the view's maximum. For example, a request for 8 with a
     * maximum of 4 animates to 4 with quad easing; nothing runs while the activity is finishing.
     */
    @Override
    public void setCenter(PointF center, float scale, boolean interruptible) {
        if (!isFinishing()) {
            float validScale = Math.min(image.getMaxScale(), scale);
            image.animateScaleAndCenter(validScale, center)
                    .withEasing(SubsamplingScaleImageView.EASE_IN_OUT_QUAD)
                    .withInterruptible(interruptible)
                    .start();
        }
    }

    /**
     * Returns the cm-to-pixel scale. For a manual reference it asks refsFragment for the ratio of
     * its line to the reference size, and gives null while that fragment is missing. For a QR
     * reference it combines the detected QR pixel size with the real QR size through
     * Arithmetic.divideByPercent. Any other reference type throws.
     */
    @Override
    public Double getZoomLevel() {
        if (TypePredicatesKt.isRefTypeManual(measurement)) {
            ReferenceLineFragment refsFragment = this.refsFragment;
            return refsFragment != null ? Double.valueOf(refsFragment.getLengthRatio(measurement.getReferenceSize().doubleValue())) : null;
        }
        if (!TypePredicatesKt.isRefTypeQr(measurement)) {
            throw new IllegalStateException("Illegal reference type");
        }
        return Arithmetic.divideByPercent(qrRefSizePx, measurement.getQrSizeReal());
    }

    /**
     * Unmaps the view's corners (0,0) and (width,height) through the current transform, rounds
     * them into a rect and maps that rect back through the same transform. It needs converter to
     * be set by a zoom or pan state first.
     */
    @Override
    public Rect getViewBounds() {
        int left = Math.round(converter.unmapX(0.0F));
        int right = Math.round(converter.unmapX(image.getWidth()));
        int top = Math.round(converter.unmapY(0.0F));
        int bottom = Math.round(converter.unmapY(image.getHeight()));
        return converter.mapRect(new Rect(left, top, right, bottom));
    }

    @Override
    public ViewTransform getTransform() {
        return converter == null ? defaultConverter : converter;
    }

    @Override
    public void addListener(MapViewport.ViewportListener scaleListener) {
        zoomListeners.add(scaleListener);
    }

    @Override
    public void removeListener(MapViewport.ViewportListener scaleListener) {
        zoomListeners.remove(scaleListener);
    }

    /**
     * Reports the image view's maximum scale.
     */
    @Override
    public float getScale() {
        return image.getMaxScale();
    }

    /**
     * Opens the QR scanner with request code 1; onActivityResult stores the scanned code as the
     * log editor's note.
     */
    @Override
    public void reset() {
        startActivityForResult(new Intent(context, ZxingQrScanActivity.class), 1);
    }

    /**
     * The whole source image in source pixels.
     */
    @Override
    public Rect getVisibleBounds() {
        return new Rect(0, 0, image.getSWidth(), image.getSHeight());
    }

    @Override
    public Rect getContentBounds() {
        return converter.mapRect(getVisibleBounds());
    }

    /**
     * Hides the loupe and ends the dragging state that blocks Next on the move steps.
     */
    @Override
    public void refresh() {
        pictureRenderer.hideLoupe();
        dragging = false;
    }

    /**
     * Marks dragging so that Next is ignored until refresh hides the loupe again.
     */
    @Override
    public void zoomAt(float ratio, float center, double duration) {
        dragging = true;
        pictureRenderer.showAngledLoupe(ratio, center, duration);
    }

    @Override
    public void panBy(float dx, float dy) {
        dragging = true;
        pictureRenderer.showLoupe(dx, dy);
    }

    /**
     * Records whether a touch is active, and pauses the detector's start while the image is not
     * loaded or the reference is being touched on step 0.
     */
    @Override
    public void setLocked(boolean locked) {
        touchActive = locked;

        if (detector != null) {
            boolean imageNotLoaded = !image.isImageLoaded();
            boolean touched = currentStep == 0 && locked;
            boolean pause = imageNotLoaded || touched;
            detector.setInitialSuspended(pause);
        }
    }

    /**
     * On step 3 of a density measurement, the contour coefficient is cleared while contour lines
     * cross and recomputed otherwise.
     */
    @Override
    public void onTargetsChanged() {
        if (currentStep == 3 && TypePredicatesKt.isTypeDensity(measurement)) {
            if (manualContourFragment.highlightIntersections()) {
                coefText.setText("");
            } else {
                updateCoefText();
            }
        }
    }

    /**
     * Resamples the height lines for the new pile count along whichever contour the measurement
     * uses (auto or manual), at the current scale.
     */
    @Override
    public void onOffsetChanged(int pileCount) {
        List<Bounds> bounds = SampleSpacingKt.sampleTargets(
                measurement.isUseAutoContour().booleanValue() ? autoContourFragment.getTargetPixels() : manualContourFragment.getTargetPixels(),
                measurement.getHeightLineStep(), getZoomLevel(), pileCount);
        heightsFragment.setHeights(bounds);
    }

    /**
     * Detects one log around the tapped image point on the full image Mat, guided by the hint
     * parameters.
     */
    @Override
    public Circle detectCircle(PointF point, DetectionParams hint) {
        return detector.detectLogAt(imageMat, (int) point.x, (int) point.y, hint);
    }

    /**
     * Reports the image view's readiness.
     */
    @Override
    public boolean isLocked() {
        return image.isReady();
    }

    /**
     * Without a tutorial nothing is blocked. Otherwise the event id and arguments go to the
     * tutorial, and the action is blocked when dispatchEvent returns false.
     */
    private boolean isBlockedByTutorial(int request, EventArg... args) {
        if (tutorial == null) {
            return false;
        } else {
            return !tutorial.dispatchEvent(this, request, args);
        }
    }

    @Override
    public void setScaleListener(MapController.ScaleListener coefListener) {
        coefListeners.add(coefListener);
    }

    /**
     * Request 1 is the QR scanner, whose code is stored as the log editor's note. Request 0 is
     * settings: a cancel while settings are required ends the activity, and an OK with a
     * manual-type measurement saves at once. Any other result rebuilds the step flow and starts at
     * the reference step or at detection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Return from QR scanner
                String resultId = data.getStringExtra("qr_code");
                diameterFragment.setNote(resultId);
            }
        } else if (requestCode == 0) {
            openingSettings = false;
            if (requiresSettings && resultCode != Activity.RESULT_OK) {
                // Settings were required but cancelled, nothing to measure
                this.releaseAndFinish();
                return;
            }

            Measurement newMeasurement;
            // A cancelled, non-required settings screen keeps the current measurement but still
            // rebuilds the flow below.
            if (resultCode == Activity.RESULT_OK) {
                newMeasurement = (Measurement) data.getSerializableExtra("measurement");
                if (TypePredicatesKt.isTypeManual(newMeasurement)) {
                    measurement = newMeasurement;
                    this.saveMeasurement();
                    return;
                }
            } else {
                newMeasurement = measurement;
            }

            setMeasurement(newMeasurement);

            // requiresRef is the negation of autoRef. Measurements that detect logs and use an
            // automatic reference go to detection, and every other one starts at step 0.
            boolean requiresRef = !(TypePredicatesKt.getDoesUseLogDetections(measurement) && !TypePredicatesKt.isRefTypeManual(measurement));
            boolean autoRef = TypePredicatesKt.getDoesUseLogDetections(measurement) && !TypePredicatesKt.isRefTypeManual(measurement);

            if (requiresRef) {
                goToStep(0);
            } else {
                if (!autoRef) {
                    throw new IllegalStateException("First step must be either ref or log detection");
                }
                startDetection();
            }
            // Cleared last, so a cancel during the first required settings still finishes above.
            requiresSettings = false;
        }
    }

    /**
     * Continue pressed.
     */
    class NextClickListener implements View.OnClickListener {
        /**
         * Ignores clicks while the button is hidden, the activity is finishing or the image is not
         * ready, then lets the current step flow handle Next.
         */
        @Override
        public void onClick(View v) {
            if (nextButton.isShown() && !isFinishing()) {
                if (!image.isReady()) {
                    return;
                }
                measurementSteps.onNextPressed();
            }
        }
    }

    /**
     * Opens settings mid-measurement unless the tutorial blocks event 2005; false means the
     * settings are not the ones opened before detection.
     */
    class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (settingsButton.isShown() && !isFinishing()) {
                if (isBlockedByTutorial(2005)) {
                    return;
                }

                openSettings(false);
            }
        }
    }

    class RemoveAllClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!removeAllButton.isShown()) {
                return;
            }
            // stepHandler is only set by the flows that show this button, on steps 1 and 18.
            stepHandler.removeAllTargets();
        }
    }

    class RemoveLastClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!removeLastButton.isShown()) {
                return;
            }
            stepHandler.removeLastTarget();
        }
    }

    /**
     * Seeds the perimeter polygon of logFilterFragment with the detections' points and opens step
     * 6. Nothing happens when there are no detections.
     */
    class FilterLogsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isFinishing()) {
                return;
            }

            if (diameterFragment.getDetections().isEmpty()) {
                return;
            }

            List<PointF> logs = diameterFragment.getPoints();
            logFilterFragment.clearTargets();
            logFilterFragment.setTargets(logs);
            goToStep(6);
        }
    }

    class HelpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showHelp();
        }
    }

    class DetectQrClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isFinishing()) {
                return;
            }
            // Step 14 is entered before the classification starts, so its touches are already
            // routed to the log editor.
            goToStep(14);
            startDetectionFromQr();
        }
    }

    class LoadingAlgorithmClickListener implements View.OnClickListener {
        /**
         * Only selection 1 applies a loading plan. It configures LoadConfig, builds a LoadingPile
         * from the logs and locks the logs at its selected indices. It then keeps the previous
         * detections in tempLogs, shows the locked list and opens step 11. Any other selection
         * changes nothing.
         */
        private void applyLoadingSelection(double totalVolume, List<Mark> logs, int selection, boolean useTargets,
                                           double targetValue, int loadCount, double loadCapacity) {
            if (selection == 1) {
                LoadConfig.configure(loadCount, totalVolume, targetValue, measurement.getPiles()[0].getLogLength(), loadCapacity);
                LoadingPile pile = new LoadingPile(logs);
                for (Integer index : pile.getSelectedIndices()) {
                    logs.get(index).setLocked(true);
                }
                tempLogs = diameterFragment.getDetections();
                diameterFragment.setDetections(logs);
                goToStep(11);
            }
        }

        /**
         * Restores the set-aside logs first when a plan is already configured, so a new run starts
         * from the full list. It then sums the volume of all current logs with the measurement's
         * formula, first pile log length, unit system, timber type and taper, and offers it in the
         * loading dialog.
         */
        @Override
        public void onClick(View v) {
            if (isFinishing()) {
                return;
            }

            if (LoadConfig.isConfigured()) {
                clearTempLogs();
            }
            final List<Mark> logs = diameterFragment.getDetections();
            double logLength = measurement.getPiles()[0].getLogLength();
            int unitSystemKind = Injector.component().measurementFormatter().getUnitSystem();
            final double totalVolume = BasalAreaCalc.sumVolumeAndStore(logs, measurement.getFormula(),
                    logLength, unitSystemKind, measurement.getTimberTypeId(), measurement.getTaper());

            new LoadingAlgorithmDialog(context, totalVolume,
                    (selection, useTargets, targetValue, loadCount, loadCapacity) ->
                            applyLoadingSelection(totalVolume, logs, selection, useTargets, targetValue, loadCount, loadCapacity))
                    .show();
        }
    }

    class MeasureDitchClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            AnalyticsTracker.INSTANCE.logDitchDialogView();
            // The button is disabled while the click is handled so a double tap cannot start two
            // dialogs.
            v.setEnabled(false);
            // The two marker lines are created once, hidden, and added to the camera layout full
            // width.
            if (topLine == null || bottomLine == null) {
                topLine = new EdgeMarkerView(context, true, R.drawable.underground_line_top);
                bottomLine = new EdgeMarkerView(context, false, R.drawable.underground_line_bottom);
                topLine.setVisibility(View.INVISIBLE);
                bottomLine.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams lineLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                RelativeLayout.LayoutParams topLineLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cameraView.addView(topLine, lineLayout);
                cameraView.addView(bottomLine, topLineLayout);
            }

            // A second click while the lines are shown hides them without changing the depth.
            // Otherwise the depth dialog opens.
            if (ditchLinesVisible) {
                ditchLinesVisible = false;
                bottomLine.setVisibility(View.INVISIBLE);
                bottomLine.setOnTouchListener(null);
            } else {
                ditchDialog = new DitchDepthDialog(context, new DitchDepthDialog.DepthCallback() {
                    @Override
                    public void onDepthResult(boolean done, int newOffset) {
                        if (done) {
                            // setDitchOffset shows the lines only for a non-zero depth that
                            // differs from the current one. A zero or unchanged depth therefore
                            // ends on step 1, and anything else on step 2.
                            setDitchOffset(newOffset);

                            if (ditchLinesVisible) {
                                goToStep(2);
                            } else {
                                goToStep(1);
                            }
                        }

                        ditchDialog = null;
                    }
                });
                ditchDialog.show();
            }
            v.setEnabled(true);
        }
    }

    class ImageReadyListener implements ScalingImageView.OnImageReadyListener {
        @Override
        public void onImageLoaded() {
            if (detector == null) {
                return;
            }

            // The detector stays paused on step 0 while the reference is being touched.
            boolean pause = currentStep == 0 && touchActive;
            detector.setInitialSuspended(pause);
        }

        @Override
        public void onReady() {
            if (imageReady) {
                return;
            }
            imageReady = true;

            // Applies the zoom and centre saved before recreation once, then drops it.
            if (pendingConverter != null) {
                ViewTransform converter = pendingConverter;
                float scale = converter.getScale();
                PointF center = converter.imageCenter(image);

                image.animateScaleAndCenter(scale, center).start();
                pendingConverter = null;
            }

            // Tutorial event 2012 marks the image as ready; the result is ignored.
            isBlockedByTutorial(2012);
        }
    }

    class ZoomPanListener implements ScalingImageView.OnZoomPanListener {
        @Override
        public void onStateChanged(ImageViewState state) {
            // Rebuilds the transform from the new scale and centre, then moves every view that
            // follows the image from lastConverter to the new transform.
            converter = ViewTransform.forPivot(state.getScale(), state.getCenter(), image);
            // Notify listeners about the changes in map display
            for (MapViewport.ViewportListener listener : zoomListeners) {
                listener.onTransformChanged(lastConverter, converter);
            }

            if (ditchLinesVisible) {
                // Each line keeps its image position: its measure point is unmapped with the old
                // transform and mapped with the new one, and x stays at 0.
                ViewUtils.transformViewPosition(lastConverter, converter, topLine, 0.0F, topLine.getMeasureFromTop());
                topLine.setX(0.0F);

                ViewUtils.transformViewPosition(lastConverter, converter, bottomLine, 0.0F, bottomLine.getMeasureFromTop());
                bottomLine.setX(0.0F);
            }

            if (arrowViews != null && lastConverter != null) {
                for (ArrowView arrowView : arrowViews) {
                    arrowView.reposition(lastConverter, converter);
                }
            }

            if (lineViews != null && lastConverter != null) {
                for (LineView lineView : lineViews) {
                    // Line ends are kept in screen coordinates, so each end is unmapped with the
                    // old transform and mapped with the new one.
                    lineView.setStart(converter.mapPointF(lastConverter.unmapPointF(lineView.getStart())));
                    lineView.setStop(converter.mapPointF(lastConverter.unmapPointF(lineView.getStop())));
                    lineView.invalidate();
                }
            }

            // Updated last because every repositioning above needs the previous transform.
            lastConverter = converter;
        }
    }

    private class ClearLogsClickListener implements View.OnClickListener {
        private void clearAllLogs(Dialog2 dialog) {
            diameterFragment.setDetections(new ArrayList<>());
        }

        @Override
        public void onClick(View v) {
            if (isFinishing()) {
                return;
            }

            // Replaces the detections with an empty list only after the user confirms.
            PopupHelper.createConfirmDialog(context, R.string.clear_logs_confirmation, dialog -> clearAllLogs(dialog)).show();
        }
    }

    private class HideShowLogsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Shows or hides the detected logs.
            diameterFragment.toggleVisibility();
        }
    }

    private class ResetContourListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Undo is available only on the auto-contour step; any other step reports an exception
            // with the step number instead.
            if (currentStep == 13) {
                autoContourFragment.undoLastEdit();
            } else {
                BugsnagReporter.reportException(new IllegalStateException(), "Current step: " + currentStep);
            }
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            goBack3();
        }
    }

    /**
     * Handles back for each step. Steps -1 and 0 finish, and the ditch steps undo their depth
     * change. The detection steps stop the poller and return to the reference or finish. Loading
     * and QR steps restore the set-aside logs, and the remaining steps return to the step before
     * them. An open help overlay is closed first, and an unknown step throws.
     */
    private void goBack3() {
        if (isBlockedByTutorial(2014)) {
            return;
        }

        if (helpOverlay != null && helpOverlay.isShowing()) {
            helpOverlay.dismiss();
            helpOverlay = null;
            return;
        }

        switch (currentStep) {
            case -1:
            case 0:
                releaseAndFinish();
                break;
            // Density measurements came to step 1 from log editing, so they return there. Other
            // measurements drop any ditch depth before returning to the reference.
            case 1:
                if (TypePredicatesKt.isTypeDensity(measurement)) {
                    goToStep(7);
                    break;
                }
                setDitchOffset(0);
                goToStep(0);
                break;
            case 2:
                // Reapplies the depth from before the last change, which can hide the lines again
                // when that was 0.
                setDitchOffset(previousDitchSetting);
                goToStep(1);
                break;
            case 3:
                goToStep(1);
                break;
            // These steps are reached only through detection, so without a manual reference there
            // is no earlier step and the activity closes.
            case 4:
            case 5:
            case 7:
                if (detectionPoller != null && !detectionPoller.isDone()) {
                    detectionPoller.stop();
                }
                if (TypePredicatesKt.isRefTypeManual(measurement)) {
                    goToStep(0);
                    break;
                }
                releaseAndFinish();
                break;
            case 6:
                goToStep(7);
                break;
            case 11:
                // Undoes the loading plan: the full list is restored from tempLogs and LoadConfig
                // is reset.
                clearTempLogs();
                goToStep(7);
                break;
            case 13:
                if (TypePredicatesKt.isTypeContour(measurement)) {
                    goToStep(0);
                    break;
                }
                if (TypePredicatesKt.isTypeDensity(measurement)) {
                    goToStep(7);
                    break;
                }
                if (TypePredicatesKt.isTypePileWithCulls(measurement)) {
                    startDetection();
                }
                break;
            case 14:
                // Back is ignored while QR classification is still running. After it finishes,
                // back discards its result by restoring the logs set aside in onPostExecute.
                if (logLoadPoller != null && !logLoadPoller.isDone()) {
                    break;
                }
                diameterFragment.setDetections(tempLogs);
                tempLogs.clear();
                goToStep(7);
                break;
            case 15:
                // Step 15 holds the not-enough-QR warning, so leaving it closes the activity.
                finish();
                break;
            case 16:
                if (TypePredicatesKt.isTypeContourAuto(measurement)) {
                    goToStep(13);
                    break;
                }
                if (TypePredicatesKt.isTypeContourManual(measurement)) {
                    goToStep(3);
                    break;
                }
                if (TypePredicatesKt.isTypePileWithCulls(measurement)) {
                    goToStep(13);
                }
                break;
            case 17:
                if (assortmentDialog != null) {
                    assortmentDialog.dismiss();
                }
                goToStep(7);
                break;
            case 18:
                goToStep(0);
                break;
            case 19:
                goToStep(18);
                break;
            default:
                throw new IllegalArgumentException("goBack(): illegal currentStep: " + currentStep);
        }
    }

    /**
     * Enters a step: it records and tracks the step, hides the hint, maybe shows help, then hides
     * every control and fragment and shows only those this step needs. Zoom and centre-pan are the
     * defaults, and steps 1 and 18 override them. Unknown ids throw after the resets.
     */
    private void goToStep(int newStepId) {
        currentStep = newStepId;

        AnalyticsEvents.INSTANCE.trackActivityStep(this, newStepId);

        hideHint();

        // Help opens automatically only without a tutorial and when helpTracker.hasAccount is true
        // for the step, and never on steps 4, 6 and 15; the step id is then passed to setAccount.
        boolean showHelp = tutorial == null && helpTracker.hasAccount(newStepId)
                && newStepId != 4 && newStepId != 6 && newStepId != 15;
        if (showHelp) {
            showHelp();
            helpTracker.setAccount(newStepId);
        }

        nextButton.setVisibility(View.GONE);
        stepCountText.setVisibility(View.VISIBLE);
        removeAllButton.setVisibility(View.GONE);
        removeLastButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        parametersArrow.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.GONE);
        measureDitchButton.setVisibility(View.GONE);
        loadingAlgorithmButton.setVisibility(View.GONE);
        detectQrButton.setVisibility(View.GONE);
        hideShowLogsButton.setVisibility(View.GONE);
        clearLogsButton.setVisibility(View.GONE);
        filterLogsButton.setVisibility(View.GONE);
        encircleAssortmentsButton.setVisibility(View.GONE);
        undoDrawButton.setVisibility(View.GONE);
        findViewById(R.id.rl_selected_volume).setVisibility(View.INVISIBLE);
        if (topLine != null && bottomLine != null) {
            topLine.setVisibility(View.INVISIBLE);
            bottomLine.setVisibility(View.INVISIBLE);
        }

        if (TypePredicatesKt.isTypeDensity(measurement)) {
            coefText.setVisibility(View.GONE);
        }

        // Null checks are needed because setupFragments creates only the fragments the measurement
        // type uses.
        if (refsFragment != null) {
            refsFragment.setMode(ReferenceLineFragment.ReferenceMode.HIDDEN);
        }
        if (diameterFragment != null) {
            diameterFragment.setMode(DetectionFragment.ViewMode.HIDDEN);
        }
        if (logFilterFragment != null) {
            logFilterFragment.setMode(ContourFragment.Mode.HIDDEN);
        }
        if (manualContourFragment != null) {
            manualContourFragment.setMode(ContourFragment.Mode.HIDDEN);
        }
        if (autoContourFragment != null) {
            autoContourFragment.setMode(ContourFragment.Mode.HIDDEN);
        }
        if (heightsFragment != null) {
            heightsFragment.setMode(PileHeightFragment.PileHeightMode.HIDDEN);
        }
        if (truckFragment != null) {
            truckFragment.setMode(TargetsFragment.Mode.HIDDEN);
        }

        image.setZoomEnabled(true);
        image.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_CENTER);
        switch (newStepId) {
            // Reference step: the view is centred and the reference lines can be moved. Settings
            // and the parameters arrow are offered here.
            case 0:
                ditchLinesVisible = false;
                centerImage();
                refsFragment.setMode(ReferenceLineFragment.ReferenceMode.MOVE);
                nextButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                parametersArrow.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                image.setZoomEnabled(true);
                showHint(getString(R.string.set_reference));
                stepCountText.setText(getString(R.string.step, measurementSteps.getStepNumber(), measurementSteps.getStepCount()));
                break;
            case 1:
                // Zoom is off and panning stays inside the image while contour points or
                // coefficient targets are inserted.
                image.setZoomEnabled(false);
                image.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
                centerImage();
                nextButton.setVisibility(View.VISIBLE);
                removeAllButton.setVisibility(View.VISIBLE);
                removeLastButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);

                if (TypePredicatesKt.isTypeContourManual(measurement)) {
                    if (isFeatureEnabled(ToolFeature.DITCH)) {
                        measureDitchButton.setVisibility(View.VISIBLE);
                        // Lines already applied stay visible here, but only as a guide with no
                        // touch listener.
                        if (ditchLinesVisible) {
                            bottomLine.setVisibility(View.VISIBLE);
                            bottomLine.setOnTouchListener(null);
                        }
                    }
                } else if (TypePredicatesKt.isTypeDensity(measurement)) {
                    diameterFragment.setMode(DetectionFragment.ViewMode.VIEW);
                }

                if (TypePredicatesKt.isTypeContourManual(measurement)) {
                    showHint(getString(R.string.add_points));
                } else if (TypePredicatesKt.isTypeDensity(measurement)) {
                    showHint(getString(R.string.insert_coef_targets));
                }

                stepCountText.setText(getString(R.string.step, measurementSteps.getStepNumber(), measurementSteps.getStepCount()));

                manualContourFragment.setMode(ContourFragment.Mode.MANUAL_INSERT_TARGETS);
                break;
            case 2:
                // topLine and bottomLine exist here because this step is reached only after the
                // ditch dialog created them.
                nextButton.setVisibility(View.VISIBLE);
                stepCountText.setVisibility(View.INVISIBLE);
                topLine.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                showHint(getString(R.string.move_ditch_lines));
                break;
            case 3:
                // Points can now be moved. Density measurements also show their logs and the
                // coefficient text.
                manualContourFragment.setMode(ContourFragment.Mode.MANUAL_MOVE_TARGETS);
                if (TypePredicatesKt.isTypeDensity(measurement)) {
                    diameterFragment.setMode(DetectionFragment.ViewMode.VIEW);
                }
                nextButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                if (ditchLinesVisible) {
                    bottomLine.setVisibility(View.VISIBLE);
                }
                if (TypePredicatesKt.isTypeDensity(measurement)) {
                    coefText.setVisibility(View.VISIBLE);
                }

                if (TypePredicatesKt.isTypeContourManual(measurement)) {
                    showHint(getString(R.string.move_points));
                } else if (TypePredicatesKt.isTypeDensity(measurement)) {
                    showHint(getString(R.string.move_coef_targets));
                }

                stepCountText.setText(getString(R.string.step, measurementSteps.getStepNumber(), measurementSteps.getStepCount()));
                break;
            // Nothing is shown. Step 4 shows the poller's progress hints, and step 15 sits behind
            // the QR warning.
            case 4:
            case 15:
                break;
            case 5:
            case 6:
                centerImage();
                diameterFragment.setMode(DetectionFragment.ViewMode.VIEW);
                logFilterFragment.setMode(ContourFragment.Mode.MANUAL_MOVE_TARGETS);
                hideShowLogsButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                showHint(getString(R.string.hint_perimeter_filter));

                // Step 5 is part of the numbered flow. Step 6 is opened from the filter button and
                // shows no step count.
                if (newStepId == 5) {
                    stepCountText.setText(getString(R.string.step, measurementSteps.getStepNumber(), measurementSteps.getStepCount()));
                    break;
                }
                stepCountText.setVisibility(View.INVISIBLE);
                break;
            case 7:
                // Log editing. Logs are coloured by assortment for pile-with-culls measurements,
                // and the optional tools appear according to flags and features.
                diameterFragment.setMode(DetectionFragment.ViewMode.EDIT_LOGS);
                if (TypePredicatesKt.isTypePileWithCulls(measurement)) {
                    diameterFragment.setColorMode(DetectionFragment.ColorMode.ASSORTMENTS);
                } else {
                    diameterFragment.setColorMode(DetectionFragment.ColorMode.DEFAULT);
                }
                nextButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                if (loadingAlgorithmEnabled) {
                    loadingAlgorithmButton.setVisibility(View.VISIBLE);
                }
                if (qrDetectionEnabled) {
                    detectQrButton.setVisibility(View.VISIBLE);
                }
                if (encircleAssortmentsEnabled) {
                    encircleAssortmentsButton.setVisibility(View.VISIBLE);
                }
                if (isFeatureEnabled(ToolFeature.FILTER_LOGS)) {
                    filterLogsButton.setVisibility(View.VISIBLE);
                }
                if (isFeatureEnabled(CoreFeature.CLEAR_ALL_LOGS)) {
                    clearLogsButton.setVisibility(View.VISIBLE);
                }
                showHint(getString(R.string.hint_edit_logs));
                stepCountText.setText(getString(R.string.step, measurementSteps.getStepNumber(), measurementSteps.getStepCount()));
                // Settings are offered only when the reference is not manual.
                if (!TypePredicatesKt.isRefTypeManual(measurement)) {
                    settingsButton.setVisibility(View.VISIBLE);
                }
                break;
            case 11:
                diameterFragment.setMode(DetectionFragment.ViewMode.VIEW);
                diameterFragment.setColorMode(DetectionFragment.ColorMode.LOADING_ALGORITHM);
                nextButton.setVisibility(View.VISIBLE);
                loadingAlgorithmButton.setVisibility(View.VISIBLE);
                stepCountText.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.VISIBLE);

                // Shows the volume of the logs locked by the loading plan.
                showLoadingVolume();
                break;
            case 13:
                autoContourFragment.setMode(ContourFragment.Mode.AUTO_EDIT_CONTOUR);
                if (TypePredicatesKt.isTypeDensity(measurement)) {
                    diameterFragment.setMode(DetectionFragment.ViewMode.VIEW);
                }
                nextButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                undoDrawButton.setVisibility(View.VISIBLE);
                stepCountText.setText(getString(R.string.step, measurementSteps.getStepNumber(), measurementSteps.getStepCount()));
                break;
            case 14:
                nextButton.setVisibility(View.VISIBLE);
                stepCountText.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                diameterFragment.setMode(DetectionFragment.ViewMode.EDIT_QRS);
                break;
            // Height lines are edited over the contour, which is shown read-only.
            case 16:
                (measurement.isUseAutoContour().booleanValue() ? autoContourFragment : manualContourFragment)
                        .setMode(ContourFragment.Mode.VIEW);
                heightsFragment.setMode(PileHeightFragment.PileHeightMode.EDIT);
                nextButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                stepCountText.setText(getString(R.string.step, measurementSteps.getStepNumber(), measurementSteps.getStepCount()));
                break;
            case 17:
                diameterFragment.setMode(DetectionFragment.ViewMode.VIEW);
                helpButton.setVisibility(View.VISIBLE);
                break;
            case 18:
                image.setZoomEnabled(false);
                image.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
                centerImage();
                nextButton.setVisibility(View.VISIBLE);
                removeAllButton.setVisibility(View.VISIBLE);
                removeLastButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                stepCountText.setText(getString(R.string.step, measurementSteps.getStepNumber(), measurementSteps.getStepCount()));
                truckFragment.setMode(TargetsFragment.Mode.INSERT);
                showHint(getString(R.string.mark_all_loads));
                break;
            case 19:
                nextButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                truckFragment.setMode(TargetsFragment.Mode.HEIGHT_EDIT);
                showHint(getString(R.string.move_points));
                stepCountText.setText(getString(R.string.step, measurementSteps.getStepNumber(), measurementSteps.getStepCount()));
                break;
            default:
                throw new IllegalArgumentException("goToStep called with an illegal parameter: " + newStepId);
        }
    }

    /**
     * Remove-all and remove-last actions of the current step flow, used by the two remove buttons.
     */
    private interface TargetActions {
        void removeAllTargets();

        void removeLastTarget();
    }

    /**
     * Flow that detects logs and then draws an automatic contour around them: reference (if
     * manual), detection and filter, log editing, contour, then optional height lines.
     */
    private class CombinedSteps implements StepFlow {

        @Override
        public int getStepCount() {
            // Example: a manual reference with height lines gives 1 + 3 + 1 = 5 steps.
            return (TypePredicatesKt.isRefTypeManual(measurement) ? 1 : 0) + 3
                    + (TypePredicatesKt.getDoesUseHeightLines(measurement) ? 1 : 0);
        }

        @Override
        public void applyMeasurement(Measurement oldMeasurement, Measurement newMeasurement) {
            heightsEnabled = TypePredicatesKt.getDoesUseHeightLines(measurement);
            if (heightsEnabled) {
                heightsFragment.setStep(measurement.getHeightLineStep());
            }

            // Sets the measurement's cull and first-pile assortment without resetting existing
            // logs. The feature branch below may set them again with a reset.
            diameterFragment.setCullAndAssortmentIds(
                    newMeasurement.getDiameterCull(),
                    newMeasurement.piles[0].getAssortmentId(),
                    false);
            diameterFragment.setRealHandling(DetectionFragment.RealHandling.CALC_SHOW_WHEN_SELECTED);
            // Narrow detection is on only when the detector id is 1.
            detector.setNarrowEnabled(newMeasurement.getDetectorId() != null && newMeasurement.getDetectorId().intValue() == 1);
            autoContourFragment.setPaint(2);

            if (isFeatureEnabled(ToolFeature.LOG_ASSORTMENT)) {
                Integer newSpeciesId = newMeasurement.getDiameterCull();
                Integer newAssortmentId = newMeasurement.getPiles()[0].getAssortmentId();
                // typeUnchanged is false when there was no earlier measurement. The old assortment
                // comes from getCharSafe.
                boolean typeUnchanged = oldMeasurement != null && EqualityUtil.areEqual(oldMeasurement.getType(), newMeasurement.getType());
                boolean edit = detectionState == DetectionState.EDITING;
                boolean assortmentChanged = oldMeasurement != null && !EqualityUtil.areEqual(newAssortmentId, TypePredicatesKt.getCharSafe(oldMeasurement));
                boolean speciesChanged = oldMeasurement != null && !EqualityUtil.areEqual(newSpeciesId, oldMeasurement.getDiameterCull());
                // Existing log characteristics are reset only when editing and the cull or
                // assortment changed. The message appears only when the type stayed the same.
                boolean resetLogs = edit && (speciesChanged || assortmentChanged);

                if (resetLogs && typeUnchanged) {
                    PopupHelper.createMessage(context, R.string.log_chars_reset, true).show();
                }

                diameterFragment.setCullAndAssortmentIds(newSpeciesId, newAssortmentId, resetLogs);
            } else {
                diameterFragment.clearCullAndAssortment(true);
            }
            // The encircle tool is available in this flow whatever the assortment feature says.
            encircleAssortmentsEnabled = true;
        }

        /**
         * Reference, then detection. Log editing needs at least one log and builds the contour
         * from the circles if it is empty. The contour moves on to height lines when used;
         * otherwise it saves.
         */
        @Override
        public void onNextPressed() {
            switch (currentStep) {
                case 0:
                    if (isBlockedByTutorial(2000)) {
                        return;
                    }
                    // A false result means the warning dialog is open, and its continue action
                    // calls this method again.
                    if (checkRefNotEdited()) {
                        updateCoefficients();
                        startDetection();
                    }
                    break;
                case 13:
                    if (TypePredicatesKt.getDoesUseHeightLines(measurement)) {
                        heightsFragment.setPileLeftX(SampleSpacingKt.minX(autoContourFragment.getTargetPixels()));
                        List<IntPair> points = autoContourFragment.getTargetPixels();
                        Double lineSpacing = measurement.getHeightLineStep();
                        Integer pileCount = heightsFragment.getOffset();
                        heightsFragment.setHeights(SampleSpacingKt.sampleTargets(points, lineSpacing, getZoomLevel(), pileCount));
                        goToStep(16);
                    } else {
                        saveMeasurement();
                    }
                    break;
                case 16:
                    saveMeasurement();
                    break;
                case 4:
                    break;
                case 5:
                case 6:
                    if (validatePerimeter()) {
                        applyLogFilter();
                        detectionState = DetectionState.EDITING;
                        goToStep(7);
                    }
                    break;
                case 7:
                    if (isBlockedByTutorial(2004)) {
                        return;
                    }
                    // An existing contour is kept so that returning from the contour step does not
                    // rebuild it.
                    if (checkHasLogs()) {
                        if (autoContourFragment.getTargetPixels().isEmpty()) {
                            List<Circle> circles = diameterFragment.getCircles();
                            setAutoContour(circles);
                        }
                        goToStep(13);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("onNextPressed(): Illegal currentStep: " + currentStep);
            }
        }

        @Override
        public int getStepNumber() {
            // Numbers the steps 1 (reference), then filter, logs, contour and heights, shifted by
            // one when the reference is manual.
            int refStep = TypePredicatesKt.isRefTypeManual(measurement) ? 1 : 0;
            switch (currentStep) {
                case 0:
                    return 1;
                case 5:
                    return refStep + 1;
                case 7:
                    return refStep + 2;
                case 13:
                    return refStep + 3;
                case 16:
                    return refStep + 4;
                default:
                    BugsnagReporter.reportException(new IllegalStateException("Illegal step: " + currentStep), null);
                    return 0;
            }
        }

        /**
         * Leaves stepHandler null, because this flow shows no remove buttons.
         */
        @Override
        public void init() {
        }
    }

    /**
     * Flow that measures the detected logs themselves: reference (if manual), detection and
     * filter, then log editing and save. It also offers the loading-algorithm and QR
     * classification side steps.
     */
    private class DetectionSteps implements StepFlow {
        /**
         * Saving needs at least one log, and the tutorial can block event 2004.
         */
        private void onEditLogsNext() {
            if (isBlockedByTutorial(2004)) {
                return;
            }
            if (checkHasLogs()) {
                saveMeasurement();
            }
        }

        private void onPerimeterNext() {
            // The tutorial check comes after validation, so an intersecting perimeter still shows
            // its message.
            if (validatePerimeter()) {
                if (isBlockedByTutorial(2003)) {
                    return;
                }
                applyLogFilter();
                detectionState = DetectionState.EDITING;
                goToStep(7);
            }
        }

        private void applyLoadingResult() {
            // Keeps only copies of the locked logs from the loading plan and discards the
            // set-aside full list.
            List<Mark> usable = copyUsableLogs(diameterFragment.getDetections());
            diameterFragment.setDetections(usable);
            tempLogs.clear();
            LoadConfig.setConfigured(false);
            goToStep(7);
        }

        private void onQrEditNext() {
            // Next is ignored until QR classification has finished; the classified logs are then
            // kept.
            if (logLoadPoller != null && !logLoadPoller.isDone()) {
                return;
            }
            goToStep(7);
        }

        private void onReferenceNext() {
            if (isBlockedByTutorial(2000)) {
                return;
            }
            if (checkRefNotEdited()) {
                updateCoefficients();
                // Formula 11 gets a one-time message with the two diameter bounds formatted in the
                // user's unit system.
                if (measurement.getFormula().intValue() == 11 && !mainePromptShown) {
                    String minDiameter = unitFormatter.formatValueWithUnit(15.24, Diameter.INSTANCE);
                    String maxDiameter = unitFormatter.formatValueWithUnit(66.04, Diameter.INSTANCE);
                    PopupHelper.createMessage(context,
                            context.getString(R.string.Maine_warning, minDiameter, maxDiameter), false).show();
                    mainePromptShown = true;
                }
                startDetection();
            }
        }

        @Override
        public int getStepCount() {
            // Example: a manual reference gives 1 + 2 = 3 steps (reference, filter, logs).
            return (TypePredicatesKt.isRefTypeManual(measurement) ? 1 : 0) + 2;
        }

        @Override
        public void applyMeasurement(Measurement oldMeasurement, Measurement newMeasurement) {
            // wasLogsOnly is true only when the previous measurement was also of the diameter
            // type.
            boolean wasLogsOnly = oldMeasurement != null
                    && oldMeasurement.getType() != null
                    && TypePredicatesKt.isTypeDiameter(oldMeasurement);

            diameterFragment.setRealHandling(DetectionFragment.RealHandling.CALC_SHOW_WHEN_SELECTED);
            qrDetectionEnabled = isFeatureEnabled(CoreFeature.QR_DETECTION);
            detector.setNarrowEnabled(newMeasurement.getDetectorId() != null && newMeasurement.getDetectorId().intValue() == 1);
            // The loading algorithm is switched off for formulas 9, 10, 11 and 12 whatever the
            // feature flag says.
            boolean unsupported = measurement.getFormula().intValue() == 9
                    || measurement.getFormula().intValue() == 10
                    || measurement.getFormula().intValue() == 12
                    || measurement.getFormula().intValue() == 11;
            loadingAlgorithmEnabled = !unsupported && isFeatureEnabled(CoreFeature.LOADING_ALGORITHM);

            if (isFeatureEnabled(ToolFeature.LOG_ASSORTMENT)) {
                Integer newSpeciesId = newMeasurement.getDiameterCull();
                Integer newAssortmentId = newMeasurement.getPiles()[0].getAssortmentId();
                boolean edit = detectionState == DetectionState.EDITING;
                boolean assortmentChanged = oldMeasurement != null && !EqualityUtil.areEqual(newAssortmentId, TypePredicatesKt.getCharSafe(oldMeasurement));
                boolean speciesChanged = oldMeasurement != null && !EqualityUtil.areEqual(newSpeciesId, oldMeasurement.getDiameterCull());
                // When editing, logs are reset if cull or assortment changed or if the previous
                // type was not logs-only. The message appears only in the logs-only case.
                boolean warn = edit && (speciesChanged || assortmentChanged || !wasLogsOnly);

                // Changing to this type from another one resets logs silently; the message appears
                // only when the type stays the same.
                if (warn && wasLogsOnly) {
                    PopupHelper.createMessage(context, R.string.log_chars_reset, true).show();
                }

                diameterFragment.setCullAndAssortmentIds(newSpeciesId, newAssortmentId, warn);
            } else {
                diameterFragment.clearCullAndAssortment(true);
            }
            diameterFragment.setRealHandling(DetectionFragment.RealHandling.CALC_SHOW_WHEN_SELECTED);

            // Reference type 2 is the automatic QR case here. QR detection is needed only while
            // the QR pixel size is unknown.
            boolean qrAuto = measurement.getRefType().intValue() == 2;
            boolean hasQr = qrRefSizePx != null;
            detector.setQrEnabled(qrAuto && !hasQr);

            // With a known QR size the scale can be pushed to listeners at once.
            if (qrAuto && hasQr) {
                updateCoefficients();
            }
            if (qrAuto && notEnoughQrs) {
                showNotEnoughQrDialog();
            } else {
                dismissWarningDialog();
            }
        }

        @Override
        public void onNextPressed() {
            switch (currentStep) {
                case 0:
                    onReferenceNext();
                    break;
                case 11:
                    applyLoadingResult();
                    break;
                case 14:
                    onQrEditNext();
                    break;
                case 4:
                    break;
                case 5:
                case 6:
                    onPerimeterNext();
                    break;
                case 7:
                    onEditLogsNext();
                    break;
                default:
                    throw new IllegalStateException("Illegal step: " + currentStep);
            }
        }

        @Override
        public int getStepNumber() {
            // The reference is step 1, filter and logs follow, shifted by one when the reference
            // is manual.
            int refStep = TypePredicatesKt.isRefTypeManual(measurement) ? 1 : 0;
            switch (currentStep) {
                case 0:
                    return 1;
                case 5:
                    return refStep + 1;
                case 7:
                    return refStep + 2;
                default:
                    BugsnagReporter.reportException(new IllegalStateException("Illegal step: " + currentStep), null);
                    return 0;
            }
        }

        @Override
        public void init() {
        }
    }

    /**
     * Reports detector progress with the same pause rule as setLocked, and handles the result when
     * the detector finishes.
     */
    class DetectionPoller extends Poller {
        @Override
        protected int getProgress() {
            boolean imageNotLoaded = !image.isImageLoaded();
            boolean touched = currentStep == 0 && touchActive;
            boolean pause = imageNotLoaded || touched;
            return detector.getProgress(pause);
        }

        @Override
        public boolean isDone() {
            return detector.isFinished();
        }

        @Override
        protected void onDone() {
            handleDetectionResult();
        }
    }

    /**
     * Progress comes from the QR classifier, rounded to a whole percent. The result is applied in
     * onPostExecute, so onDone has nothing to do.
     */
    class LogLoadPoller extends Poller {
        @Override
        protected int getProgress() {
            return (int) Math.round(logClassifier.getProgress());
        }

        @Override
        public boolean isDone() {
            return logsLoaded;
        }

        @Override
        protected void onDone() {
        }
    }

    /**
     * Shows progress hints until the polled task is done.
     */
    abstract class Poller implements Runnable {
        /**
         * Cleared by stop and on completion, so an already posted run ends without doing anything.
         */
        private boolean running;
        private Handler handler = new Handler();

        /**
         * First check after 50 ms; later checks follow every second.
         */
        public void start() {
            running = true;
            handler.postDelayed(this, 50L);
        }

        public void stop() {
            running = false;
            handler.removeCallbacks(this);
        }

        /**
         * Shows the progress as a hint on each check. On completion it shows 100% and calls onDone
         * once, then stops rescheduling.
         */
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (isDone()) {
                running = false;
                showHint(getString(R.string.progress_, 100) + "%");
                onDone();
            } else {
                int progress = getProgress();
                showHint(getString(R.string.progress_, progress) + "%");
                handler.postDelayed(this, 1000L);
            }
        }

        protected abstract int getProgress();

        public abstract boolean isDone();

        protected abstract void onDone();
    }

    /**
     * Pile flow: reference (if manual), then detection and filter and log editing. Then comes
     * either an automatic contour or manual point insertion and adjustment, and the measurement is
     * saved.
     */
    private class PileSteps implements StepFlow, TargetActions {

        @Override
        public void init() {
            stepHandler = this;
        }

        @Override
        public int getStepCount() {
            // Example: a manual contour with a manual reference gives 1 + 2 + 1 = 4 steps (0, 7,
            // 1, 3); an automatic contour with an automatic reference gives 2.
            return (!measurement.isUseAutoContour() ? 1 : 0) + 2
                    + (TypePredicatesKt.isRefTypeManual(measurement) ? 1 : 0);
        }

        @Override
        public void applyMeasurement(Measurement oldMeasurement, Measurement newMeasurement) {
            diameterFragment.clearCullAndAssortment(true);

            detector.setNarrowEnabled(newMeasurement.getDetectorId() != null && newMeasurement.getDetectorId().intValue() == 1);
            // Real log diameters are calculated only when the measurement uses a reference.
            if (TypePredicatesKt.getDoesUseRef(newMeasurement)) {
                diameterFragment.setRealHandling(DetectionFragment.RealHandling.CALC_SHOW_WHEN_SELECTED);
            } else {
                diameterFragment.setRealHandling(DetectionFragment.RealHandling.DO_NOT_CALC);
            }

            // Only the fragment for the chosen contour mode is configured.
            if (newMeasurement.isUseAutoContour()) {
                autoContourFragment.setPaint(2);
            } else {
                manualContourFragment.setZoomedInPreviewEnabled(true);
                manualContourFragment.setPaint(2);
            }

            boolean qrAuto = measurement.getRefType().intValue() == 2;
            boolean hasQr = qrRefSizePx != null;
            detector.setQrEnabled(qrAuto && !hasQr);

            if (qrAuto && hasQr) {
                updateCoefficients();
            }

            // Re-show warnings after resuming
            if (qrAuto && notEnoughQrs) {
                showNotEnoughQrDialog();
            } else {
                dismissWarningDialog();
            }
        }

        @Override
        public void onNextPressed() {
            switch (currentStep) {
                case 0:
                    if (isBlockedByTutorial(2000)) {
                        return;
                    }
                    if (checkRefNotEdited()) {
                        updateCoefficients();
                        startDetection();
                    }
                    break;
                // Manual contours need at least 3 points before they can be moved and measured.
                case 1:
                    if (measurement.isUseAutoContour()) {
                        throw new IllegalStateException();
                    }
                    if (isBlockedByTutorial(2001)) {
                        return;
                    }
                    if (hasEnoughTargets()) {
                        updateCoefText();
                        goToStep(3);
                    }
                    break;
                // Saving is refused while contour lines cross, and while a drag is still in
                // progress.
                case 3:
                    if (dragging) {
                        return;
                    }
                    if (isBlockedByTutorial(2002)) {
                        return;
                    }
                    if (manualContourFragment.highlightIntersections()) {
                        showIntersectWarning();
                    } else {
                        saveMeasurement();
                    }
                    break;
                case 4:
                    break;
                case 6:
                    if (validatePerimeter()) {
                        applyLogFilter();
                        goToStep(7);
                    }
                    break;
                case 7:
                    if (isBlockedByTutorial(2004)) {
                        return;
                    }
                    // With an automatic contour the hull of the log circles is used if no contour
                    // exists yet; otherwise the user inserts points.
                    if (checkHasLogs()) {
                        if (measurement.isUseAutoContour()) {
                            if (autoContourFragment.getTargetPixels().isEmpty()) {
                                setAutoContour(diameterFragment.getCircles());
                            }
                            goToStep(13);
                        } else {
                            goToStep(1);
                        }
                    }
                    break;
                case 13:
                    if (dragging) {
                        return;
                    }
                    if (isBlockedByTutorial(2006)) {
                        return;
                    }
                    saveMeasurement();
                    break;
                default:
                    throw new IllegalArgumentException("onNextPressed(): Illegal currentStep: " + currentStep);
            }
        }

        /**
         * The manual contour fragment is not used with an automatic contour, so these actions
         * throw.
         */
        @Override
        public void removeAllTargets() {
            if (measurement.isUseAutoContour()) {
                throw new IllegalStateException();
            }
            manualContourFragment.clearTargets();
        }

        @Override
        public void removeLastTarget() {
            if (measurement.isUseAutoContour()) {
                throw new IllegalStateException();
            }
            manualContourFragment.removeLastTarget();
        }

        @Override
        public int getStepNumber() {
            // Log editing comes before the contour here, so step 7 precedes steps 1 and 13 in the
            // numbering.
            int refStep = TypePredicatesKt.isRefTypeManual(measurement) ? 1 : 0;
            switch (currentStep) {
                case 0:
                    return 1;
                case 1:
                    return refStep + 2;
                case 3:
                    return refStep + 3;
                case 7:
                    return refStep + 1;
                case 13:
                    return refStep + 2;
                default:
                    BugsnagReporter.reportException(new IllegalStateException("Illegal step: " + currentStep), null);
                    return 0;
            }
        }
    }

    /**
     * Truck flow with three steps: reference, marking one point per load, then adjusting load
     * heights.
     */
    private class TruckSteps implements StepFlow, TargetActions {

        @Override
        public void init() {
            stepHandler = this;
        }

        @Override
        public int getStepCount() {
            return 3;
        }

        @Override
        public void applyMeasurement(Measurement oldMeasurement, Measurement newMeasurement) {
            // One load is expected for each pile of the measurement.
            truckFragment.setPileCount(newMeasurement.piles.length);
        }

        @Override
        public void onNextPressed() {
            switch (currentStep) {
                case 0:
                    // Unlike the other flows, no tutorial check is made here.
                    if (checkRefNotEdited()) {
                        updateCoefficients();
                        goToStep(18);
                    }
                    break;
                case 18:
                    // The height step opens only when at least as many markers exist as there are
                    // piles.
                    if (hasAllLoadsMarked()) {
                        truckFragment.setMode(TargetsFragment.Mode.HEIGHT_EDIT);
                        goToStep(19);
                    }
                    break;
                case 19:
                    if (dragging) {
                        return;
                    }
                    saveMeasurement();
                    break;
                default:
                    throw new IllegalArgumentException("onNextPressed(): Illegal currentStep: " + currentStep);
            }
        }

        @Override
        public void removeAllTargets() {
            truckFragment.clearMarkers();
        }

        @Override
        public void removeLastTarget() {
            truckFragment.removeLastMarker();
        }

        @Override
        public int getStepNumber() {
            switch (currentStep) {
                case 0:
                    return 1;
                case 18:
                    return 2;
                case 19:
                    return 3;
                default:
                    BugsnagReporter.reportException(new IllegalStateException("Illegal step: " + currentStep), null);
                    return 0;
            }
        }
    }

    /**
     * Contour-only flow: reference, then a manual polygon (with an optional ditch depth) or an
     * automatic contour, then optional height lines.
     */
    private class ContourSteps implements StepFlow, TargetActions {

        @Override
        public void init() {
            stepHandler = this;
        }

        @Override
        public int getStepCount() {
            // Example: a manual contour with height lines gives 3 + 1 = 4 steps; an automatic one
            // without gives 2.
            return (measurement.isUseAutoContour().booleanValue() ? 2 : 3)
                    + (TypePredicatesKt.getDoesUseHeightLines(measurement) ? 1 : 0);
        }

        @Override
        public void applyMeasurement(Measurement oldMeasurement, Measurement newMeasurement) {
            if (newMeasurement.isUseAutoContour()) {
                autoContourFragment.setPaint(1);
            } else {
                manualContourFragment.setPaint(1);
                manualContourFragment.setZoomedInPreviewEnabled(false);
            }

            heightsEnabled = TypePredicatesKt.getDoesUseHeightLines(measurement);
            if (heightsEnabled) {
                heightsFragment.setStep(measurement.getHeightLineStep());
            }

            // An automatic contour is always detected afresh by startDetection.
            if (newMeasurement.isUseAutoContour()) {
                detectionState = DetectionState.NOT_STARTED;
            }
        }

        @Override
        public void onNextPressed() {
            switch (currentStep) {
                case 0:
                    if (checkRefNotEdited()) {
                        updateCoefficients();

                        // An existing automatic contour is kept; detection runs only when it is
                        // empty.
                        if (measurement.isUseAutoContour()) {
                            if (autoContourFragment.getTargetPixels().isEmpty()) {
                                startDetection();
                            } else {
                                goToStep(13);
                            }
                        } else {
                            goToStep(1);
                        }
                    }
                    break;
                case 1:
                    if (hasEnoughTargetsCheck()) {
                        // Called to mark crossing lines for step 3; the result is ignored here.
                        manualContourFragment.highlightIntersections();
                        goToStep(3);
                    }
                    break;
                case 2:
                    // Returning to point insertion also sets the magnifier guide: at the bottom
                    // line's measure point in source pixels while the lines are shown, otherwise
                    // off.
                    goToStep(1);
                    AnalyticsTracker.INSTANCE.logDitchToolUse();
                    if (ditchLinesVisible) {
                        float bottomY = bottomLine.getY() + bottomLine.getMeasureFromTop();
                        float bottomImageY = image.viewToSourceCoord(0.0F, bottomY).y;
                        pictureRenderer.setGuide(true, bottomImageY);
                    } else {
                        pictureRenderer.setGuide(false, 0.0F);
                    }
                    break;
                case 3:
                    if (dragging) {
                        return;
                    }
                    // Crossing lines block saving. Otherwise height lines are sampled from the
                    // contour's left edge at the current scale and pile count before step 16.
                    if (manualContourFragment.highlightIntersections()) {
                        showIntersectWarning();
                    } else if (TypePredicatesKt.getDoesUseHeightLines(measurement)) {
                        heightsFragment.setPileLeftX(SampleSpacingKt.minX(manualContourFragment.getTargetPixels()));
                        List<IntPair> points = manualContourFragment.getTargetPixels();
                        Double lineSpacing = measurement.getHeightLineStep();
                        int piles = heightsFragment.getOffset();
                        heightsFragment.setHeights(SampleSpacingKt.sampleTargets(points, lineSpacing, getZoomLevel(), piles));
                        goToStep(16);
                    } else {
                        saveMeasurement();
                    }
                    break;
                case 13:
                    if (TypePredicatesKt.getDoesUseHeightLines(measurement)) {
                        heightsFragment.setPileLeftX(SampleSpacingKt.minX(autoContourFragment.getTargetPixels()));
                        List<IntPair> points = autoContourFragment.getTargetPixels();
                        Double lineSpacing = measurement.getHeightLineStep();
                        Integer piles = heightsFragment.getOffset();
                        heightsFragment.setHeights(SampleSpacingKt.sampleTargets(points, lineSpacing, getZoomLevel(), piles));
                        goToStep(16);
                    } else {
                        saveMeasurement();
                    }
                    break;
                case 16:
                    saveMeasurement();
                    break;
                default:
                    throw new IllegalArgumentException("onNextPressed(): Illegal currentStep: " + currentStep);
            }
        }

        @Override
        public void removeAllTargets() {
            manualContourFragment.clearTargets();
        }

        @Override
        public void removeLastTarget() {
            manualContourFragment.removeLastTarget();
        }

        @Override
        public int getStepNumber() {
            // Numbering is fixed: reference 1, points or auto contour 2, adjustment 3, and heights
            // last (4 for manual, 3 for automatic).
            switch (currentStep) {
                case 0:
                    return 1;
                case 1:
                    return 2;
                case 3:
                    return 3;
                case 13:
                    return 2;
                case 16:
                    return !measurement.isUseAutoContour().booleanValue() ? 4 : 3;
                default:
                    BugsnagReporter.reportException(new IllegalStateException("Illegal step: " + currentStep), null);
                    return 0;
            }
        }
    }

    /**
     * Step logic of one measurement type. init runs before applyMeasurement on each
     * setMeasurement, and onNextPressed throws for steps it does not own.
     */
    private interface StepFlow {
        int getStepCount();

        void init();

        void applyMeasurement(Measurement oldMeasurement, Measurement newMeasurement);

        void onNextPressed();

        int getStepNumber();
    }

    /**
     * Drags the ditch lines, keeping their gap and the top line inside the image.
     */
    class LogsTouchListener implements View.OnTouchListener {
        /**
         * Raw touch y and bottom-line y at ACTION_DOWN. Moves are applied as the offset from these
         * values.
         */
        float startRawY;
        float startViewY;

        /**
         * Moves the bottom line by the finger's offset since the touch went down, but not below
         * the view y of the last image row. The top line then follows so that the measure points
         * stay ditchGap apart. If that would put the top above the image's top edge, the top is
         * pinned there and the bottom is pushed down instead.
         */
        @Override
        public boolean onTouch(View touchedView, MotionEvent event) {
            hideHint();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startRawY = event.getRawY();
                startViewY = bottomLine.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int topImageLine = (int) image.sourceToViewCoord(0.0F, 0.0F).y;
                int bottomImageLine = (int) image.sourceToViewCoord(0.0F, imageMat.rows()).y - 1;

                // The bottom line may not go below the view y of source y imageMat.rows(), minus one
                // pixel.
                bottomLine.setY(Math.min(startViewY + event.getRawY() - startRawY, bottomImageLine));
                // Example: with the bottom measure point at view y 800 and ditchGap 120, the top
                // measure point lands at 680.
                topLine.setY(bottomLine.getY() + bottomLine.getMeasureFromTop() - ditchGap - topLine.getMeasureFromTop());

                float topY = topLine.getY();
                float topLimit = topImageLine;
                if (topY < topLimit) {
                    topLine.setY(topLimit);
                    bottomLine.setY(topLine.getY() + topLine.getMeasureFromTop() + ditchGap - bottomLine.getMeasureFromTop());
                }
            }
            // Consumes every event so the image view does not pan while the lines are dragged.
            return true;
        }
    }

    private class AssortmentClickListener implements View.OnClickListener {
        private void openSettingsFromDialog(Dialog2 dialog) {
            openSettings(false);
        }

        /**
         * A confirmed group is kept for the encircle step 17; a cancel only closes the dialog.
         */
        private void onAssortmentGroupSelected(boolean confirm, Integer groupId) {
            if (confirm) {
                pendingAssortmentId = groupId;
                goToStep(17);
            } else {
                assortmentDialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            // Encircling needs a default assortment on the first pile. Without one, a message
            // offers to open the settings.
            if (measurement.piles[0].getAssortmentId() == null) {
                PopupHelper.DialogBuilder builder = new PopupHelper.DialogBuilder(context);
                builder.setMessage(R.string.warning_default_assortment_required);
                builder.setPositiveButton(R.string.ok, true, null);
                builder.setNeutralButton(R.string.settings, true, dialog -> openSettingsFromDialog(dialog));
                builder.setCancelable(true);
                builder.build().show();
                return;
            }
            assortmentDialog = new AssortmentDialog(context, (confirm, groupId) -> onAssortmentGroupSelected(confirm, groupId));
            assortmentDialog.show();
        }
    }

    private class EncircleResultListener implements DrawingFragment.PathListener {
        @Override
        public void onPathComplete(List<Point> points) {
            // Assigns the chosen group to the logs inside the drawn path.
            addLogsFromPoints(pendingAssortmentId, points);
        }
    }

    /**
     * Builds the help overlay with a hint for the current step, placed at fractions of the content
     * view. It throws for steps without help text (4 and 15).
     */
    private void showHelpOverlay(final ViewGroup scaleTarget) {
        if (isFinishing()) {
            return;
        }

        HelpOverlay overlay = new HelpOverlay(context, scaleTarget);
        helpOverlay = overlay;
        switch (currentStep) {
            case 0:
                overlay.addHint(0.35F, 0.35F, getString(R.string.help_reference_step));
                break;
            case 1:
                overlay.addHint(0.45F, 0.35F, getString(R.string.help_insert_points_step));
                break;
            case 2:
                overlay.addHint(0.35F, 0.35F, getString(R.string.help_drag_ditch_lines));
                break;
            case 3:
                overlay.addHint(0.35F, 0.35F, getString(R.string.help_move_points));
                break;
            case 5:
            case 6:
                overlay.addHint(0.35F, 0.35F, getString(R.string.help_edit_pile_perimeter));
                break;
            case 7:
                overlay.addHint(0.35F, 0.1F, getString(R.string.help_edit_logs));
                break;
            case 11:
                overlay.addHint(0.35F, 0.1F, getString(R.string.help_loading_algorithm));
                break;
            case 13:
                overlay.addCornerHint(0.2F, 0.1F, getString(R.string.help_auto_pile));
                break;
            case 14:
                overlay.addHint(0.35F, 0.1F, getString(R.string.help_edit_qr_codes_step));
                break;
            case 16:
                overlay.addHint(0.35F, 0.1F, getString(R.string.help_height_lines_step));
                break;
            case 17:
                overlay.addHint(0.35F, 0.1F, getString(R.string.help_encircle_logs_step));
                break;
            case 18:
                overlay.addHint(0.35F, 0.35F, getString(R.string.help_insert_points_step_truck));
                break;
            case 19:
                overlay.addHint(0.35F, 0.35F, getString(R.string.help_truck_set_load_heights));
                break;
            default:
                throw new IllegalStateException("Illegal step: " + currentStep);
        }
        helpOverlay.show();
    }

    private void showHelp() {
        if (isFinishing()) {
            return;
        }

        final ViewGroup scaleTarget = (ViewGroup) findViewById(android.R.id.content);
        // Waits until the content view has been laid out, so the hint positions can be computed
        // from its size.
        ViewUtils.runWhenLaidOut(scaleTarget, () -> showHelpOverlay(scaleTarget));
    }

    /**
     * Switches to a measurement: it ensures the needed fragments exist and creates the step flow
     * for the type (1 detection, 2 contour, 3 truck, 4 pile, 8 combined). It resets the
     * optional-tool flags and the remove target so only the new flow enables them, then lets the
     * flow configure itself from the old and new measurement.
     */
    private void setMeasurement(Measurement measurement) {
        Measurement oldMeasurement = this.measurement;
        this.measurement = measurement;

        AnalyticsEvents.INSTANCE.trackNewMeasurement(this, measurement.toString());

        setupFragments();

        int type = this.measurement.getType();
        switch (type) {
            case 1:
                measurementSteps = new DetectionSteps();
                break;
            case 2:
                measurementSteps = new ContourSteps();
                break;
            case 3:
                measurementSteps = new TruckSteps();
                break;
            case 4:
                measurementSteps = new PileSteps();
                break;
            case 8:
                measurementSteps = new CombinedSteps();
                break;
            default:
                throw new IllegalArgumentException("Illegal measurement type: " + this.measurement.getType());
        }

        // These flags are cleared before init and applyMeasurement so that each flow turns on only
        // what it supports.
        loadingAlgorithmEnabled = false;
        qrDetectionEnabled = false;
        heightsEnabled = false;
        encircleAssortmentsEnabled = false;

        stepHandler = null;
        measurementSteps.init();
        measurementSteps.applyMeasurement(oldMeasurement, measurement);

        updateDatastripLabels();
    }

    /**
     * Opens settings with request code 0 and marks the activity as waiting for them. The settings
     * get the original intent extras plus a copy of the measurement.
     */
    private void openSettings(boolean settingsBeforeDetection) {
        openingSettings = true;
        Intent measurementSettingsIntent = new Intent(context, SuperSettingsActivity.class);
        measurementSettingsIntent.putExtras(this.getIntent());
        measurementSettingsIntent.putExtra("measurement", measurement.copy());

        // Log detection is reported as still required unless the tutorial supplies detections or
        // detection already reached filtering or editing. Only in that case is detectionId passed
        // along.
        boolean autoDetectNeeded = (tutorial != null && tutorial.providesDetections())
                || detectionState == DetectionState.NEEDS_FILTER || detectionState == DetectionState.EDITING;
        measurementSettingsIntent.putExtra("requires_log_detection", !autoDetectNeeded);
        if (!autoDetectNeeded) {
            measurementSettingsIntent.putExtra("detection_id", detectionId);
        }

        measurementSettingsIntent.putExtra("settings_on_start_of_measurement", settingsBeforeDetection);
        this.startActivityForResult(measurementSettingsIntent, 0);
    }

    private void hideHint() {
        hintPopup.setVisibility(View.INVISIBLE);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows the text for 4 seconds unless default hints are disabled. Clearing the handler first
     * cancels the hide timer of an earlier hint.
     */
    private void showHint(final String text) {
        if (!isFeatureEnabled(ToolFeature.DEFAULT_HINTS)) {
            return;
        }
        hintPopup.setText(text);
        hintPopup.setVisibility(View.VISIBLE);
        hintPopup.bringToFront();
        hintPopup.getParent().requestLayout();
        handler.removeCallbacksAndMessages(null);
        final int hintDelayMs = 4000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideHint();
            }
        }, hintDelayMs);
    }

    /**
     * Example: with 3 piles and 2 markers the message names 3 loads and false is returned.
     */
    private boolean hasAllLoadsMarked() {
        int targetCount = measurement.getPiles().length;
        boolean hasEnoughTargets = truckFragment.getMarkerCount() >= targetCount;

        if (!hasEnoughTargets) {
            String message = getString(R.string.must_mark_all_loads_before_continuing, targetCount);
            PopupHelper.createMessage(context, message, true).show();
        }

        return hasEnoughTargets;
    }

    /**
     * A polygon needs at least 3 points; below that a message appears and false is returned.
     */
    private boolean hasEnoughTargets() {
        boolean hasEnoughTargets = manualContourFragment.getTargetCount() >= 3;

        if (!hasEnoughTargets) {
            PopupHelper.createMessage(context, R.string.too_few_targets_error, true).show();
        }

        return hasEnoughTargets;
    }

    private boolean hasEnoughTargetsCheck() {
        boolean hasEnoughTargets = manualContourFragment.getTargetCount() >= 3;

        if (!hasEnoughTargets) {
            PopupHelper.createMessage(context, R.string.too_few_targets_error, true).show();
        }

        return hasEnoughTargets;
    }

    private boolean checkHasLogs() {
        boolean hasLogs = diameterFragment.detectionCount() > 0;

        if (!hasLogs) {
            PopupHelper.createMessage(context, R.string.a_measurement_cannot_have_0_logs, true).show();
        }

        return hasLogs;
    }

    private boolean validatePerimeter() {
        boolean intersecting = logFilterFragment.highlightIntersections();
        if (intersecting) {
            PopupHelper.createMessage(context, R.string.perimeter_lines_should_not_intersect, true).show();
        }

        return !intersecting;
    }

    /**
     * Only the modes that measure a freshly captured or saved picture warn when the reference
     * handles were never moved. A false return means a dialog was shown, and its continue action
     * sets refNotEditedContinue and presses Next again.
     */
    private boolean checkRefNotEdited() {
        boolean noRefEdit = false;
        if ((measureIntention == MeasureMode.MEASURE_AFTER_CAPTURE || measureIntention == MeasureMode.MEASURE_SAVED_IMAGE)
                && !refsFragment.hasBeenMoved() && !refNotEditedContinue) {
            noRefEdit = true;
        }

        if (noRefEdit) {
            new NotEditedWarningDialog(context, ++refNotEditedOpenCount).show(() -> continueWithoutEdit());
        }

        return !noRefEdit;
    }

    private void dismissWarningDialog() {
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
            warningDialog = null;
        }
    }

    private void continueWithoutEdit() {
        refNotEditedContinue = true;
        measurementSteps.onNextPressed();
    }

    /**
     * Moves to step 15 so no controls are usable, then shows a non-cancelable dialog asking for 5
     * codes. Cancel ends the activity and Settings opens the settings screen. A second call while
     * it is showing does nothing.
     */
    private void showNotEnoughQrDialog() {
        if (warningDialog != null && warningDialog.isShowing()) {
            return;
        }

        goToStep(15);

        PopupHelper.DialogBuilder dialogBuilder = new PopupHelper.DialogBuilder(context);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(getString(R.string.warning_not_enough_qr_codes_main, 5));
        dialogBuilder.setNegativeButton(R.string.cancel, true, dialog -> closeOnCancel(dialog));
        dialogBuilder.setPositiveButton(R.string.settings, true, dialog -> openSettingsFromWarning(dialog));

        warningDialog = dialogBuilder.build();
        warningDialog.show();
    }

    private void closeOnCancel(Dialog2 d) {
        releaseAndFinish();
    }

    private void openSettingsFromWarning(Dialog2 d) {
        openSettings(false);
    }

    private void showIntersectWarning() {
        Dialog dialog = PopupHelper.createMessage(context, R.string.perimeter_lines_should_not_intersect, true);
        dialog.show();
    }

    /**
     * Fills the data strip: log length (not for density types), pile coefficient when entered by
     * the user, and reference size for manual references. "Mixed" appears when piles differ, and
     * nothing changes when the measurement has no piles.
     */
    private void updateDatastripLabels() {
        if (measurement.piles == null) {
            return;
        }

        // US locale keeps a dot as the decimal separator. With pattern "0.##", 0.6666 becomes
        // "0.67" and 1.5 becomes "1.5".
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        if (!TypePredicatesKt.isTypeDensity(measurement)) {
            double logLength = measurement.getPiles()[0].getLogLength();
            String actual;
            if (TypePredicatesKt.isLogLengthMixed(measurement)) {
                actual = getString(R.string.mixed_datastrip);
            } else {
                actual = unitFormatter.formatWithUnitPattern(logLength, Circumference.INSTANCE, "0.##");
            }
            String text = getString(R.string.log_length_datastrip) + ": " + actual;
            logLengthText.setText(text);
            logLengthText.setVisibility(View.VISIBLE);
        } else {
            logLengthText.setVisibility(View.GONE);
        }

        if (TypePredicatesKt.getDoesUseCoefInput(measurement)) {
            double coef = measurement.getPiles()[0].getCoefficient();
            decimalFormat.applyPattern("0.##");
            String actual;
            if (TypePredicatesKt.isCoefMixed(measurement)) {
                actual = getString(R.string.mixed_datastrip);
            } else {
                actual = decimalFormat.format(coef);
            }
            coefText.setVisibility(View.VISIBLE);
            String labelText = getString(R.string.pile_coefficient_datastrip) + ": " + actual;
            coefText.setText(labelText);
        } else {
            coefText.setVisibility(View.GONE);
        }

        if (TypePredicatesKt.isRefTypeManual(measurement)) {
            String refSize = unitFormatter.formatWithUnitPattern(measurement.getReferenceSize(), Height.INSTANCE, "0.##");
            String refSizeLabel = getString(R.string.reference_size_datastrip) + ": " + refSize;
            refSizeText.setText(refSizeLabel);
            refSizeText.setVisibility(View.VISIBLE);
        } else {
            refSizeText.setVisibility(View.GONE);
        }
    }

    /**
     * Assigns a detection id on first use and gets the detector for that id, then makes sure it
     * has an image buffer for the original size.
     */
    private boolean prepareDetector(Size originalSize) {
        if (detectionId == 0) {
            detectionId = System.currentTimeMillis();
        }
        detector = LogDetector.getInstance(detectionId);
        return initDetectorWithImage(originalSize);
    }

    private boolean initDetectorWithImage(Size originalSize) {
        // An existing buffer, for example after recreation, is reused instead of allocated again.
        if (detector.isImageBufferSet()) {
            return true;
        }
        return detector.setImageBuffer(originalSize);
    }

    /**
     * Gives the detector its image: it reuses the detector's Mat if it already has one, otherwise
     * it reads the file and hands it over. QR detection is enabled when the reference is automatic
     * QR or not yet chosen and no QR size is known.
     */
    private boolean loadDetectorImage(Size originalSize, String imagePath) {
        if (!prepareDetector(originalSize)) {
            return false;
        }

        if (detector.hasImage()) {
            imageMat = detector.getImage();
        } else {
            if (!loadImageMat(imagePath)) {
                return false;
            }
            detector.setImage(imageMat);
        }

        boolean qrAuto = measurement.getRefType() == null || measurement.getRefType().intValue() == 2;
        boolean hasQr = qrRefSizePx != null;
        detector.setQrEnabled(qrAuto && !hasQr);

        return true;
    }

    /**
     * Reads the file in colour only while no Mat is loaded; an OpenCV failure gives false.
     */
    private boolean loadImageMat(String imagePath) {
        try {
            if (imageMat == null) {
                imageMat = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR);
            }
        } catch (CvException e) {
            return false;
        }

        return true;
    }

    /**
     * Creates or recovers the overlay fragments the measurement type uses. Each is first looked up
     * by tag, so instances that FragmentManager recreated are reused instead of added twice. A
     * fragment field once set is kept, and nothing happens without a measurement type.
     */
    private void setupFragments() {
        if (measurement == null || measurement.getType() == null) {
            return;
        }

        boolean requiresLogs = TypePredicatesKt.getDoesUseLogDetections(measurement);
        boolean requiresLogFilter = TypePredicatesKt.getDoesUseLogDetections(measurement);
        boolean requiresBatches = TypePredicatesKt.getDoesUsePileTargets(measurement) && !measurement.isUseAutoContour().booleanValue();
        boolean requiresApproxContour = TypePredicatesKt.getDoesUsePileTargets(measurement) && measurement.isUseAutoContour();
        boolean requiresHeights = TypePredicatesKt.getDoesUseHeightLines(measurement);
        boolean requiresCrosses = TypePredicatesKt.isTypeTruck(measurement);
        boolean requiresDrawing = TypePredicatesKt.isTypePileWithCulls(measurement);

        FragmentManager manager = getSupportFragmentManager();

        // The reference fragment is created for every type, with the image size as arguments when
        // the file can be read.
        if (refsFragment == null) {
            refsFragment = (ReferenceLineFragment) manager.findFragmentByTag("refs");
            if (refsFragment == null) {
                refsFragment = new ReferenceLineFragment();

                Size size = FileUtils.readImageSize(imagePath);
                if (size != null) {
                    Bundle initDrawingFragArgs = new Bundle();
                    initDrawingFragArgs.putInt("im_width", (int) size.width);
                    initDrawingFragArgs.putInt("im_height", (int) size.height);
                    refsFragment.setArguments(initDrawingFragArgs);
                }

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.rl_camera_view, refsFragment, "refs");
                transaction.commit();
            }
            refsFragment.attachHost(this);
        }

        if (requiresLogs && diameterFragment == null) {
            diameterFragment = (LogEditFragment) manager.findFragmentByTag("diameter");
            if (diameterFragment == null) {
                diameterFragment = new LogEditFragment();
                Bundle logDrawingFragArgs = new Bundle();
                logDrawingFragArgs.putSerializable("real_diameter_handling", DetectionFragment.RealHandling.CALC_SHOW_WHEN_SELECTED);
                diameterFragment.setArguments(logDrawingFragArgs);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.rl_camera_view, diameterFragment, "diameter");
                transaction.commit();
            }
            diameterFragment.setActivity(this);
        }

        // The filter polygon is drawn with paint 6, without the zoomed preview and without
        // dragging the whole contour.
        if (requiresLogFilter && logFilterFragment == null) {
            logFilterFragment = (TargetOverlayFragment) manager.findFragmentByTag("log_filter");
            if (logFilterFragment == null) {
                logFilterFragment = new TargetOverlayFragment();
                logFilterFragment.setPaint(6);
                logFilterFragment.setZoomedInPreviewEnabled(false);
                logFilterFragment.setContourDraggingEnabled(false);

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.rl_camera_view, logFilterFragment, "log_filter");
                transaction.commit();
            }
        }

        if (requiresApproxContour && autoContourFragment == null) {
            autoContourFragment = (ContourEditFragment) manager.findFragmentByTag("auto_contour");
            if (autoContourFragment == null) {
                autoContourFragment = new ContourEditFragment();

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.rl_camera_view, autoContourFragment, "auto_contour");
                transaction.commit();
            }
        }

        if (requiresBatches && manualContourFragment == null) {
            manualContourFragment = (TargetOverlayFragment) manager.findFragmentByTag("manual_contour");
            if (manualContourFragment == null) {
                manualContourFragment = new TargetOverlayFragment();

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.rl_camera_view, manualContourFragment, "manual_contour");
                transaction.commit();
            }
        }

        if (requiresHeights && heightsFragment == null) {
            heightsFragment = (PileHeightFragment) manager.findFragmentByTag("heights");
            if (heightsFragment == null) {
                heightsFragment = new PileHeightFragment();

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.rl_camera_view, heightsFragment, "heights");
                transaction.commit();
            }
        }

        if (requiresCrosses && truckFragment == null) {
            truckFragment = (TargetsFragment) manager.findFragmentByTag("truck");
            if (truckFragment == null) {
                truckFragment = new TargetsFragment();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.rl_camera_view, truckFragment, "truck");
                transaction.commit();
            }
            truckFragment.attachHost(this);
        }

        if (requiresDrawing && encircleFragment == null) {
            encircleFragment = (DrawingFragment) manager.findFragmentByTag("encircle");
            if (encircleFragment == null) {
                encircleFragment = new DrawingFragment();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.rl_camera_view, encircleFragment, "encircle");
                transaction.commit();
            }

            // The host and path listener are set on every call, including on a fragment recovered
            // by tag.
            encircleFragment.setActivity(this);
            encircleFragment.setPathListener(new EncircleResultListener());
        }
    }

    /**
     * Assigns assortments to logs from the diameter profile with the given id. The profile's
     * values are assortment ids, and ids without an assortment are skipped. Logs whose cull type
     * differs from the profile's total are left untouched. Each other log gets the first
     * assortment whose range contains its diameter, or no assortment with the total as cull type.
     */
    private void applyCullAssortments(int batchId, List<LogDetection> detections) {
        Batch batch = Injector.component().diameterProfileStore().findProfile(batchId);
        if (batch == null) {
            return;
        }
        List<Species> assortments = new ArrayList<>();

        AssortmentStore assortmentDao = Injector.component().getAssortmentStore();
        for (Integer id : batch.getValues()) {
            Species assort = assortmentDao.findById(id);
            if (assort != null) {
                assortments.add(assort);
            }
        }

        for (LogDetection detection : detections) {
            boolean noCullApply = detection.getCullType() != null
                    && !EqualityUtil.areEqual(detection.getCullType(), batch.getTotal());
            if (noCullApply) {
                continue;
            }

            // Diameter in cm is twice the radius rounded to one decimal, for example a radius of
            // 12.34 gives 24.7.
            double diameterCm = GeometryUtils.roundToPlaces(detection.getCmRadius() * 2.0, 1);

            boolean assortmentApply = false;
            for (Species assort : assortments) {
                Double min = assort.getLowerBound();
                Double max = assort.getUpperBound();
                // Bounds are inclusive and a null bound is open. With ranges 20–30 and 30–40, a
                // diameter of 30.0 takes the first.
                boolean matchesMin = min == null || diameterCm >= min;
                boolean matchesMax = max == null || diameterCm <= max;

                if (matchesMin && matchesMax) {
                    // First matching assortment wins
                    assortmentApply = true;
                    detection.setAssortment(assort.getId());
                    detection.setCullType(null);
                    break;
                }
            }

            if (!assortmentApply) {
                detection.setAssortment(null);
                detection.setCullType(batch.getTotal());
            }
        }
    }

    /**
     * Returns a copy of all logs that are usable in measurement
     */
    private List<Mark> copyUsableLogs(List<Mark> original) {
        // Copies only the locked logs, the ones chosen by the loading plan, into a new list with
        // the Mark copy constructor.
        List<Mark> usable = new ArrayList<>();
        for (Mark log : original) {
            if (log.isLocked()) {
                usable.add(new Mark(log));
            }
        }
        return usable;
    }

    /**
     * Sums the volume of the locked logs the same way the loading dialog did, converts it to the
     * preferred volume unit rounded to 2 places and shows it with the unit label.
     */
    private void showLoadingVolume() {
        List<Mark> selection = copyUsableLogs(diameterFragment.getDetections());
        double logLength = this.measurement.getPiles()[0].getLogLength();
        int unitSystemKind = Injector.component().measurementFormatter().getUnitSystem();
        double volumeCm = BasalAreaCalc.sumVolumeAndStore(
                selection, measurement.getFormula(), logLength, unitSystemKind,
                measurement.getTimberTypeId(), measurement.getTaper());
        double volumeField = unitFormatter.toPreferredUnitRounded(volumeCm, Density.INSTANCE, 2);
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0.00");
        String unitStr = unitFormatter.preferredUnitLabel(Density.INSTANCE);
        String valueStr = decimalFormat.format(volumeField) + unitStr;
        findViewById(R.id.rl_selected_volume).setVisibility(View.VISIBLE);
        TextView selectedVolumeTextView = (TextView) findViewById(R.id.text_loading_algorithm_selected_volume);
        selectedVolumeTextView.setText(valueStr);
    }

    /**
     * Splits the current logs by the drawn path. Logs inside get the chosen group and lose their
     * code, outside logs stay as they were, and editing continues on step 7.
     */
    private void addLogsFromPoints(Integer assortmentId, List<Point> points) {
        LogPartition split = LogPartitioner.split(diameterFragment.getDetections(), points);
        List<Mark> logs = new ArrayList<>(split.getOutside());
        for (Mark log : split.getInside()) {
            log.setGroup(assortmentId);
            log.setCode(null);
            logs.add(log);
        }
        diameterFragment.setDetections(logs);
        goToStep(7);
    }

    /**
     * Restores the logs set aside before the loading plan and marks the plan as unconfigured.
     */
    private void clearTempLogs() {
        LoadConfig.setConfigured(false);
        diameterFragment.setDetections(tempLogs);
        tempLogs.clear();
    }

    /**
     * Classifies the current logs against QR codes on a background thread while LogLoadPoller
     * shows progress. The visible list is replaced only in onPostExecute, and the previous one is
     * kept in tempLogs for going back.
     */
    @SuppressLint("StaticFieldLeak")
    private void startDetectionFromQr() {
        new AsyncTask<Void, Void, Void>() {
            private List<Mark> logs;

            @Override
            protected Void doInBackground(Void... params) {
                logs = diameterFragment.getDetections();
                logClassifier.detect(imageMat, logs);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                logsLoaded = true;
                tempLogs = diameterFragment.getDetections();
                diameterFragment.setDetections(logs);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // logsLoaded is reset and the poller started on the main thread before the
                // background work begins.
                logsLoaded = false;
                logLoadPoller = new LogLoadPoller();
                logLoadPoller.start();
            }
        }.execute(new Void[0]);
    }

    private boolean isFeatureEnabled(Feature feature) {
        return FeatureRegistry.INSTANCE.isFeatureEnabled(feature);
    }

    /**
     * The overlay helper exists only while a tutorial is running.
     */
    private void initTutorial() {
        tutorial = TutorialManager.getInstance(context).getCurrent();
        if (tutorial != null) {
            overlay = new Overlay();
        }
    }

    private void clearTempLogsStorage() {
        ListFileStore.deleteState(context, getClass(), "tempLogs");
    }

    /**
     * Reads back every value that onSaveInstanceState wrote. Optional keys are read only when
     * present, so qrRefSizePx and lastCoef stay null otherwise, and the set-aside logs come from
     * their file.
     */
    private void restoreState(Bundle savedInstanceState) {
        detectionId = savedInstanceState.getLong("detectionId", 0L);
        detectionState = (DetectionState) savedInstanceState.getSerializable("diameterStep");
        measurement = (Measurement) savedInstanceState.getSerializable("measurement");
        requiresSettings = savedInstanceState.getBoolean("requiresSettings");
        if (savedInstanceState.containsKey("converter")) {
            pendingConverter = (ViewTransform) savedInstanceState.getSerializable("converter");
        }

        currentStep = savedInstanceState.getInt("step");
        elapsedBeforeResume = savedInstanceState.getLong("measuringTimePrevious");
        if (savedInstanceState.containsKey("qrRefSizePx")) {
            qrRefSizePx = savedInstanceState.getDouble("qrRefSizePx");
        }

        openingSettings = savedInstanceState.getBoolean("openingSettings");
        notEnoughQrs = savedInstanceState.getBoolean("notEnoughQrsForRef");
        alreadyFiltered = savedInstanceState.getBoolean("alreadyFiltered");
        if (savedInstanceState.containsKey("lastCmToPxCoef")) {
            lastCoef = savedInstanceState.getDouble("lastCmToPxCoef");
        }
        refNotEditedContinue = savedInstanceState.getBoolean("refNotEditedContinue");
        refNotEditedOpenCount = savedInstanceState.getInt("refNotEditedOpenCount");

        if (ListFileStore.hasState(context, getClass(), "tempLogs")) {
            tempLogs = ListFileStore.loadList(context, getClass(), "tempLogs");
        }
    }

    /**
     * Loads an existing measurement's data into the fragments: the manual reference when measuring
     * again, and when editing the contour, logs, truck targets and height lines. Heights need the
     * contour first, because the left edge of the pile comes from its points.
     */
    private void applyMeasurementState(Measurement measurement) {
        boolean referenceSetup = measureAgain && TypePredicatesKt.getDoesUseRef(this.measurement) && TypePredicatesKt.isRefTypeManual(this.measurement);

        boolean autoContourSetup = editExisting && TypePredicatesKt.getDoesUsePileTargets(measurement) && measurement.isUseAutoContour();
        boolean manualContourSetup = editExisting && TypePredicatesKt.getDoesUsePileTargets(measurement) && !measurement.isUseAutoContour().booleanValue();
        boolean logsSetup = editExisting && TypePredicatesKt.getDoesUseLogDetections(measurement);
        boolean targetsSetup = editExisting && TypePredicatesKt.isTypeTruck(measurement);
        boolean heightsSetup = editExisting && TypePredicatesKt.getDoesUseHeightLines(measurement);

        AppComponent injector = Injector.component();
        if (referenceSetup) {
            refsFragment.setReference(this.measurement);
        }
        if (autoContourSetup) {
            autoContourFragment.setTargetsFromPixels(injector.pileTargets().findByMeasurement(this.measurement));
        }
        if (manualContourSetup) {
            manualContourFragment.setTargetsFromPixels(injector.pileTargets().findByMeasurement(this.measurement));
        }
        if (logsSetup) {
            diameterFragment.setLogDetections(injector.logDetections().getDetections(this.measurement));
        }
        if (targetsSetup) {
            truckFragment.setTargets(injector.truckTargets().findByMeasurement(this.measurement));
        }
        if (heightsSetup) {
            // The contour loaded just above supplies the pile's left x.
            List<IntPair> targets = autoContourSetup ? autoContourFragment.getTargetPixels() : manualContourFragment.getTargetPixels();
            heightsFragment.setPileLeftX(SampleSpacingKt.minX(targets));
            heightsFragment.setOffset(measurement.getHeightLineOffset());
            heightsFragment.setHeights(injector.pileHeights().getHeightLines(measurement));
        }
    }

    /**
     * Extends the image downward by the ditch depth. The detector is reset and the photo reread
     * from disk, and a taller Mat is built with the added rows filled gray. That Mat is saved as
     * the ditch image and shown. For a non-zero depth, the two marker lines are centred in the
     * view with their gap and touch handling set.
     */
    private void setDitchOffset(int ditchDepth) {
        // An unchanged depth does nothing, which also leaves ditchLinesVisible as it was.
        if (ditchDepth == ditchSetting) {
            return;
        }
        int width = imageMat.cols();
        int height = imageMat.rows();
        detector.stopAndReset();
        previousDitchSetting = ditchSetting;
        ditchSetting = ditchDepth;
        // The fit of the current image is taken before the view gets the new one, because the
        // initial line gap is measured with it.
        AspectFit oldFit = new AspectFit(width, height, image.getWidth(), image.getHeight());
        double cmToPx = getZoomLevel();
        double depth = ditchDepth;
        // Example: a depth of 20 at 5 pixels per cm adds 100 rows below the photo.
        int offsetPx = (int) (depth * cmToPx);
        // Rereading the file makes each depth start from the unextended photo instead of stacking
        // on an earlier extension.
        Mat original = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR);
        original.cols();
        int originalHeight = original.rows();
        Mat extended = new Mat();
        try {
            extended.create(original.rows() + offsetPx, original.cols(), original.type());
        } catch (CvException e) {
            // When the taller Mat cannot be allocated, the previous depth is restored and the
            // current image is kept.
            ditchSetting = previousDitchSetting;
            original.release();
            PopupHelper.createMessage(context, getString(R.string.insufficient_memory), true).show();
            return;
        }
        imageMat.release();
        extended.setTo(new Scalar(50.0, 50.0, 50.0));
        // The photo fills the top rows; the rows added below keep the gray fill.
        original.copyTo(extended.submat(0, original.rows(), 0, extended.cols()));
        original.release();
        String ditchImagePath = PictureFiles.getDitchImagePath(context);
        FileUtils.saveMat(extended, ditchImagePath);
        image.setImage(ImageSource.uri(ditchImagePath));
        AspectFit newFit = new AspectFit(extended.cols(), extended.rows(), image.getWidth(), image.getHeight());
        // When the new image is shorter than the old one, any contour point below its last row
        // would fall outside, so all points are cleared with a message.
        if (extended.rows() < height) {
            boolean targetsOutside = false;
            for (Point target : manualContourFragment.getTargetsAsPoints()) {
                if (target.y >= extended.rows()) {
                    targetsOutside = true;
                    break;
                }
            }
            if (targetsOutside) {
                manualContourFragment.clearTargets();
                PopupHelper.createMessage(context, R.string.removing_targets, true).show();
            }
        }
        imageMat = extended;
        pictureRenderer.setSource(extended);
        if (ditchDepth == 0) {
            ditchLinesVisible = false;
        } else {
            int viewCenter = findViewById(R.id.cstm_image).getHeight() / 2;
            float originalHeightF = originalHeight;
            float newOriginalBottom = newFit.mapCoord(originalHeightF);
            // ditchGap is the view distance that newFit gives between originalHeight and
            // extended.rows(). LogsTouchListener keeps the lines exactly this far apart.
            ditchGap = (int) (newFit.mapCoord(extended.rows()) - newOriginalBottom);
            float oldOriginalBottom = oldFit.mapCoord(originalHeightF);
            // The lines start centred in the view, half the gap of the old fit above and below the
            // centre.
            int halfGap = (int) (oldFit.mapCoord(extended.rows()) - oldOriginalBottom) / 2;
            topLine.setY(viewCenter - halfGap - topLine.getMeasureFromTop());
            bottomLine.setY(viewCenter + halfGap - bottomLine.getMeasureFromTop());
            topLine.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            LogsTouchListener lineTouchListener = new LogsTouchListener();
            topLine.setOnTouchListener(lineTouchListener);
            bottomLine.setOnTouchListener(lineTouchListener);
            ditchLinesVisible = true;
        }
    }

    /**
     * Animates to the minimum scale centred on the image, and does nothing until the view is
     * ready.
     */
    private void centerImage() {
        if (image.isReady()) {
            image.animateScaleAndCenter(image.getMinScale(), new PointF(image.getSWidth() * 0.5F, image.getSHeight() * 0.5F))
                    .withEasing(SubsamplingScaleImageView.EASE_OUT_QUAD).start();
        }
    }

    /**
     * Keeps only the logs inside the perimeter polygon, clears the polygon and marks filtering as
     * done.
     */
    private void applyLogFilter() {
        List<Point> perimeter = logFilterFragment.getTargetsAsPoints();
        LogPartition split = LogPartitioner.split(diameterFragment.getDetections(), perimeter);
        diameterFragment.setDetections(split.getInside());
        logFilterFragment.clearTargets();
        alreadyFiltered = true;
    }

    /**
     * Moves on from the reference step according to detectionState. It throws if the detector has
     * no image buffer. It restarts when logs or the QR scale are missing, skips filtering when it
     * is optional, shows progress while the detector works, and opens filtering or editing when
     * they are next.
     */
    private void startDetection() {
        if (detector == null || !detector.isImageBufferSet()) {
            throw new IllegalStateException("Detector not set up");
        }

        // A state past NOT_STARTED is dropped back when the log list is empty or the QR scale is
        // still unknown, so detection results are applied again.
        if (detectionState == DetectionState.DETECTING || detectionState == DetectionState.NEEDS_FILTER || detectionState == DetectionState.EDITING) {
            boolean noLogs = TypePredicatesKt.getDoesUseLogDetections(measurement) && diameterFragment.getDetections().isEmpty();
            boolean noQrScale = TypePredicatesKt.isRefTypeQr(measurement) && qrRefSizePx == null;
            if (noLogs || noQrScale) {
                detectionState = DetectionState.NOT_STARTED;
            }
        }

        if (detectionState == DetectionState.NEEDS_FILTER && !TypePredicatesKt.isLogFilteringMandatory(measurement)) {
            detectionState = DetectionState.EDITING;
        }

        // NOT_STARTED has no break and falls into DETECTING, so a freshly started detection either
        // finishes at once or gets a poller and step 4.
        switch (detectionState) {
            case NOT_STARTED: {
                boolean isTutorial = tutorial != null && tutorial.providesDetections();
                // Tutorial detections come from the intent, so the result is handled at once
                // without starting the detector.
                if (isTutorial) {
                    // The tutorial supplies the detections
                    handleDetectionResult();
                    break;
                }

                if (!(detector.isDetecting() || detector.isFinished())) {
                    detector.startDetection();
                }
                detectionState = DetectionState.DETECTING;
            }
            case DETECTING:
                if (detector.isFinished()) {
                    handleDetectionResult();
                } else {
                    if (!detector.isDetecting()) {
                        detector.startDetection();
                    }

                    // The poller calls handleDetectionResult when the detector reports it has
                    // finished.
                    detectionPoller = new DetectionPoller();
                    detectionPoller.start();
                    goToStep(4);
                }
                break;
            case NEEDS_FILTER:
                goToStep(5);
                break;
            case EDITING:
                goToStep(7);
                break;
            default:
                break;
        }
    }

    /**
     * Applies finished detection. Log-measuring types take the QR scale when at least 5 codes were
     * found, add the circles only when no logs are shown yet, and continue to filtering or
     * editing; with too few codes they show the QR warning. Other types build an automatic contour
     * from the circles, or switch to a manual contour with a message when none were found.
     */
    private void handleDetectionResult() {
        hideHint();

        boolean isTutorial = tutorial != null && tutorial.providesDetections();

        List<Circle> detectedCircles;
        boolean quickUse = TypePredicatesKt.isTypeContourAuto(measurement);
        if (isTutorial) {
            detectedCircles = (List<Circle>) getIntent().getSerializableExtra("tut_detections");
        } else if (quickUse) {
            detectedCircles = detector.getResultCircles();
        } else {
            detectedCircles = detector.getResultCircles();
        }

        boolean detectionSuccessful = detectedCircles != null && detectedCircles.size() > 0;

        if (TypePredicatesKt.getDoesUseLogDetections(measurement)) {
            boolean qrScaleMissing = TypePredicatesKt.isRefTypeQr(measurement) && qrRefSizePx == null;
            boolean tooFewQrs = false;
            if (qrScaleMissing) {
                ValueCount qrDetection = detector.getQrResult();
                // Example: a QR result with count 4 sets tooFewQrs; count 5 sets qrRefSizePx to
                // its value and pushes the new scale.
                if (qrDetection.count < 5) {
                    tooFewQrs = true;
                } else {
                    qrRefSizePx = qrDetection.value;
                    updateCoefficients();
                }
            }

            if (detectionSuccessful && !tooFewQrs) {
                // Existing logs, for example after editing or restoring, are kept instead of
                // replaced.
                if (diameterFragment.getDetections().isEmpty()) {
                    diameterFragment.setDetections2(detectedCircles);
                }

                // Mandatory filtering opens step 5 with the polygon seeded from the detection
                // points, or from the tutorial hull.
                boolean filterNeeded = TypePredicatesKt.isLogFilteringMandatory(measurement) && !alreadyFiltered;
                if (filterNeeded) {
                    List<PointF> points;
                    if (tutorial != null && tutorial.providesHull()) {
                        points = (ArrayList<PointF>) getIntent().getSerializableExtra("tut_hull");
                    } else {
                        points = diameterFragment.getPoints();
                    }
                    logFilterFragment.setTargets(points);
                    detectionState = DetectionState.NEEDS_FILTER;
                    goToStep(5);
                } else {
                    alreadyFiltered = true;
                    detectionState = DetectionState.EDITING;
                    goToStep(7);
                }
            } else if (tooFewQrs) {
                notEnoughQrs = true;
                detectionState = DetectionState.EDITING;
                showNotEnoughQrDialog();
            } else {
                Toast.makeText(context, R.string.no_logs_detected, Toast.LENGTH_LONG).show();
                alreadyFiltered = true;
                detectionState = DetectionState.EDITING;
                goToStep(7);
            }
        } else if (detectionSuccessful) {
            setAutoContour(detectedCircles);
            goToStep(13);
        } else {
            // Fall back to manual contour
            Measurement correctedMeasurement = measurement.copy();
            correctedMeasurement.setUseAutoContour(false);
            setMeasurement(correctedMeasurement);
            Toast.makeText(context, R.string.no_automatic_contour_found, Toast.LENGTH_LONG).show();
            goToStep(1);
        }
    }

    /**
     * Scale of a stored measurement. A manual reference uses the distance between its two end
     * points against the reference size, and a QR reference uses the stored QR pixel size against
     * the real size. Both go through Arithmetic.divideByPercent, the same way getZoomLevel does
     * for QR.
     */
    private double computeCoefficient() {
        double refSizeCm;
        double refSizePx;
        if (TypePredicatesKt.isRefTypeManual(measurement)) {
            refSizeCm = measurement.getReferenceSize();
            refSizePx = GeometryUtils.distance(measurement.getReferenceX1(), measurement.getReferenceY1(), measurement.getReferenceX2(), measurement.getReferenceY2());
        } else {
            refSizeCm = measurement.getQrSizeReal();
            refSizePx = measurement.getQrSizePx();
        }

        return Arithmetic.divideByPercent(refSizePx, refSizeCm);
    }

    /**
     * Pushes the current scale to the scale listeners only when it differs from lastCoef. The
     * first call with lastCoef null always notifies.
     */
    private void updateCoefficients() {
        double cmToPxCoef = getZoomLevel();
        if (lastCoef == null || cmToPxCoef != lastCoef.doubleValue()) {
            for (MapController.ScaleListener listener : coefListeners) {
                listener.onScaleChanged(cmToPxCoef);
            }

            lastCoef = cmToPxCoef;
        }
    }

    /**
     * Shows the pile coefficient of the current contour (auto or manual) and the log circles, with
     * four decimals, for example "0.6523".
     */
    private void updateCoefText() {
        double coefficient = TargetMeasures.INSTANCE.contourCoefficient(
                measurement.isUseAutoContour().booleanValue() ? autoContourFragment.getTargetsAsPoints() : manualContourFragment.getTargetsAsPoints(),
                diameterFragment.getCircles());

        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0.0000");
        String coefStr = getString(R.string.pile_coefficient) + ": " + decimalFormat.format(coefficient);
        coefText.setText(coefStr);
    }

    /**
     * Builds the concave hull of the circles at the given scale, then simplifies it with tolerance
     * 3.0. If the simplified polygon crosses itself the event is logged with whether the raw hull
     * did too, but the simplified contour is still returned.
     */
    private List<Point> buildHullContour(double cmToPxCoef, List<Circle> detectedCircles) {
        ArrayList<Point> rawContour = new JniConcaveHull().concaveHull(detectedCircles, cmToPxCoef);
        List<Point> lineContour = ContourSimplifier.INSTANCE.simplify(rawContour, 3.0, true);

        if (ContourValidator.hasSelfIntersection(lineContour, true)) {
            boolean initialSelfIntersect = ContourValidator.hasSelfIntersection(rawContour, true);
            BugsnagReporter.logException(new RuntimeException("Self-intersecting contour after simplification. Initial contour also self-intersecting: " + initialSelfIntersect));
        }

        return lineContour;
    }

    /**
     * Replaces the automatic contour with the hull of the given circles at the current scale.
     */
    private void setAutoContour(List<Circle> circles) {
        List<Point> lineContour = buildHullContour(getZoomLevel(), circles);

        autoContourFragment.setTargetsFromPoints(lineContour);
    }

    /**
     * Time spent measuring in milliseconds, including the time before the last recreation.
     */
    private long elapsedMeasuringTime() {
        return elapsedBeforeResume + System.currentTimeMillis() - resumedAt;
    }

    /**
     * Finishes the measurement once. It sets the measured flags and, for new measurements, the
     * measuring time in seconds and a random validation flag if none is set. It writes the
     * reference data, computes the results for the type and saves them with the image. Then it
     * tracks the save, tells the tutorial, starts uploads and returns RESULT_OK with the
     * measurement.
     */
    private void saveMeasurement() {
        if (measurementSaved) {
            return;
        }
        measurementSaved = true;

        measurement.setMeasured(true);
        measurement.setDateMeasured(System.currentTimeMillis());
        // Editing keeps the stored measuring time and validation flag. Example: 125400 ms of
        // measuring are stored as 125 seconds.
        if (!editExisting) {
            measurement.setMeasuringTime((int) (elapsedMeasuringTime() / 1000L));
            if (measurement.getRandomValidationFlag() == null) {
                measurement.setRandomValidationFlag(RandomValidationKt.shouldValidateRandomly(context));
            }
        }

        if (TypePredicatesKt.isRefTypeManual(measurement)) {
            refsFragment.saveTo(measurement);

            if (measurement.getReferenceX1() < -10.0) {
                Bugsnag.notify(new RuntimeException("Negative reference x"));
            }
        } else if (TypePredicatesKt.isRefTypeQr(measurement)) {
            measurement.setQrSizePx(qrRefSizePx);
        }

        String imagePath;
        // With a ditch depth, the extended image is saved instead of the photo, and its file
        // length is stored through setImageHash.
        if (ditchSetting != 0) {
            imagePath = PictureFiles.getDitchImagePath(context);
        } else {
            imagePath = this.imagePath;
        }

        if (ditchSetting != 0) {
            measurement.setImageHash(MeasurementFiles.INSTANCE.getFileLength(imagePath));
        }

        if (TypePredicatesKt.getDoesUseHeightLines(measurement)) {
            measurement.setHeightLineOffset(heightsFragment.getOffset());
        }

        int unitSystem = Injector.component().measurementFormatter().getUnitSystem();
        // True only for MEASURE_AGAIN_NEW, because editing also counts as measuring again.
        boolean isNewMeasurement = measureAgain && !editExisting;
        if (TypePredicatesKt.isTypeDiameter(measurement)) {
            List<LogDetection> detections = diameterFragment.getLogDetections();

            // Profile-based assortments are applied only when the diameter profile feature is
            // enabled and the measurement names a profile.
            if (diameterProfile && measurement.getDiameterProfileId() != null) {
                applyCullAssortments(measurement.getDiameterProfileId(), detections);
            }

            MeasurementProcessor.INSTANCE.measureLogs(measurement, detections, unitSystem);
            MeasurementSaver.saveMeasurementDetections(context, measurement, detections, imagePath, thumbnailPath, isNewMeasurement, editExisting);
        } else if (TypePredicatesKt.isTypeDensity(measurement)) {
            List<LogDetection> logs = diameterFragment.getLogDetections();
            List<IntPair> contour = (measurement.isUseAutoContour().booleanValue() ? autoContourFragment : manualContourFragment).getTargetPixels();

            MeasurementProcessor.INSTANCE.measureWithTargets(measurement, logs, contour, unitSystem);

            MeasurementSaver.saveMeasurementFull(context, measurement, logs, contour, imagePath, thumbnailPath, isNewMeasurement, editExisting);
        } else if (TypePredicatesKt.isTypeContour(measurement)) {
            List<IntPair> contour = (measurement.isUseAutoContour().booleanValue() ? autoContourFragment : manualContourFragment).getTargetPixels();
            List<Bounds> sublines;
            if (TypePredicatesKt.getDoesUseHeightLines(measurement)) {
                sublines = heightsFragment.getHeights();
            } else {
                sublines = null;
            }

            MeasurementProcessor.INSTANCE.measureTargets(measurement, contour, sublines);

            MeasurementSaver.saveMeasurementWithTags(context, measurement, contour, sublines,
                    imagePath, thumbnailPath, isNewMeasurement, editExisting);
        } else if (TypePredicatesKt.isTypeTruck(measurement)) {
            ArrayList<IntTriple> loads = truckFragment.getTargets();

            MeasurementProcessor.INSTANCE.measureTruck(measurement, loads);

            MeasurementSaver.saveMeasurementWithMedia(context, measurement, loads,
                    imagePath, thumbnailPath, isNewMeasurement, editExisting);
        } else if (TypePredicatesKt.isTypePileWithCulls(measurement)) {
            List<LogDetection> detections = diameterFragment.getLogDetections();
            List<IntPair> contour = autoContourFragment.getTargetPixels();
            List<Bounds> heights;
            if (TypePredicatesKt.getDoesUseHeightLines(measurement)) {
                heights = heightsFragment.getHeights();
            } else {
                heights = null;
            }

            MeasurementProcessor.INSTANCE.measureFormula(measurement, detections, contour, heights, unitSystem);

            MeasurementSaver.saveMeasurementComplete(context, measurement, detections, contour,
                    heights, imagePath, thumbnailPath, isNewMeasurement, editExisting);
        } else {
            // Any type not handled above must be manual, and only its files are saved.
            if (!TypePredicatesKt.isTypeManual(measurement)) {
                throw new IllegalStateException("Illegal measurement type");
            }
            MeasurementSaver.saveMeasurementWithFiles(context, measurement, imagePath, thumbnailPath, isNewMeasurement, editExisting);
        }

        AnalyticsEvents.INSTANCE.trackSaveMeasurement(measurement.toString());

        // The tutorial is looked up again and gets event 2018 with the saved measurement.
        TutorialBase tutorial = TutorialManager.getInstance(context).getCurrent();
        if (tutorial != null) {
            tutorial.dispatchEvent(this, 2018, new EventArg("measurement", measurement));
        }

        UploadService.Companion.start(context);

        Intent intent = new Intent();
        intent.putExtra("measurement", measurement);
        setResult(Activity.RESULT_OK, intent);
        releaseAndFinish();
    }

    /**
     * Stops the detector, recycles the image view and releases the image Mat before finishing;
     * each step is skipped when its object was never created.
     */
    private void releaseAndFinish() {
        if (detector != null) {
            detector.stopAndReset();
        }
        if (image != null) {
            image.recycle();
        }

        if (imageMat != null) {
            imageMat.release();
        }

        finish();
    }

    /**
     * Actions a running tutorial uses to drive the screen: adding and selecting circles, hints and
     * arrows, finger animations, polygon outlines and centring the image.
     */
    public class Overlay {
        public void addCircle(Circle circle) {
            diameterFragment.addAndSelectCircle(circle);
        }

        /**
         * Removes the hints, arrows and outline lines added through this overlay and empties their
         * lists.
         */
        public void clearOverlays() {
            if (centerPaneHint != null) {
                centerPaneHint.clearHints();
            }

            if (arrowViews != null) {
                for (ArrowView arrow : arrowViews) {
                    cameraView.removeView(arrow);
                }
                arrowViews.clear();
            }

            if (lineViews != null) {
                for (LineView line : lineViews) {
                    cameraView.removeView(line);
                }
                lineViews.clear();
            }
        }

        public void setDiameterLabelsVisible(boolean visible) {
            diameterFragment.setShowSemantics(visible);
        }

        /**
         * The centre-pane hint overlay is created on first use and reused after that.
         */
        public void showCenterHint(String text, float touchX, float touchY) {
            if (centerPaneHint == null) {
                ViewGroup overlay = (ViewGroup) findViewById(R.id.layout_center_pane);
                centerPaneHint = new TutorialHintOverlay(context, overlay);
            }

            centerPaneHint.showHint(text, touchX, touchY);
        }

        /**
         * Places an arrow at each of the two reference handles, moved right by half the handle
         * width. Arrows point at 90 degrees when reverse is set and at -90 otherwise.
         */
        public void addTutorialArrows(boolean reverse, int size) {
            int rotation = reverse ? 90 : -90;
            ElementHandle[] refs = refsFragment.getHandles();

            PointF refLeftLocation = refs[0].getLocationSemantic();
            refLeftLocation.x += (float) (refs[0].getIntrinsicWidth() / 2);
            addArrow(getTransform().unmapPointF(refLeftLocation), rotation, size);

            PointF refRightLocation = refs[1].getLocationSemantic();
            refRightLocation.x += (float) (refs[1].getIntrinsicWidth() / 2);
            addArrow(getTransform().unmapPointF(refRightLocation), rotation, size);
        }

        /**
         * Draws a closed polygon through the given vertices.
         */
        public void drawPolygonEdges(List<PointF> vertices) {
            // Closes the polygon by joining the last vertex to the first. For 4 vertices the edges
            // are 0–1, 1–2, 2–3 and 3–0, each mapped to screen coordinates and drawn with paint 6.
            lineViews = new ArrayList<>();

            for (int i = 0; i < vertices.size(); i++) {
                PointF edge1 = getTransform().mapPointF(vertices.get(i));
                PointF edge2 = getTransform().mapPointF(vertices.get((i + 1) % vertices.size()));
                LineView lineView = new LineView(context, edge1, edge2);
                lineView.setPaint(6);
                lineViews.add(lineView);
                cameraView.addView(lineView);
                lineView.invalidate();
            }
        }

        public void addArrow(PointF markerLocation, int rotDegrees, int height) {
            // height is a dimension resource id, resolved here to pixels.
            int dim = (int) getResources().getDimension(height);
            if (arrowViews == null) {
                arrowViews = new ArrayList<>();
            }

            ArrowView arrow = ArrowView.create(context, rotDegrees, dim, markerLocation, getTransform());
            arrow.setId(R.id.tutorial_arrow);
            arrowViews.add(arrow);
            cameraView.addView(arrow);
        }

        /**
         * Pans to the given point with quad easing, and the animation cannot be interrupted by the
         * user.
         */
        public void centerOn(PointF center) {
            image.animateCenter(center)
                    .withEasing(SubsamplingScaleImageView.EASE_OUT_QUAD)
                    .withInterruptible(false)
                    .start();
        }

        /**
         * The finger hint view is created on first use; each call adds another finger animation
         * and starts it.
         */
        public void showFingerHint(PointF startPos, PointF endPos) {
            if (fingerHint == null) {
                fingerHint = new FingerHint(cameraView, MeasurePictureActivity.this, 10);
            }

            fingerHint.addFinger(context, R.id.finger_hull_target, startPos, endPos, 120);
            fingerHint.start();
        }

        /**
         * Animates two fingers from the current reference handle positions to the given end
         * points.
         */
        public void showFingerRefHints(PointF endPos1, PointF endPos2) {
            if (fingerHint == null) {
                fingerHint = new FingerHint(cameraView, MeasurePictureActivity.this, 10);
            }

            ElementHandle[] refs = refsFragment.getHandles();
            PointF ref1Pos = getTransform().unmapPointF(refs[0].getLocationSemantic());
            PointF ref2Pos = getTransform().unmapPointF(refs[1].getLocationSemantic());

            fingerHint.addFinger(context, R.id.finger_ref_1, ref1Pos, endPos1, 120);
            fingerHint.addFinger(context, R.id.finger_ref_2, ref2Pos, endPos2, 120);
            fingerHint.start();
        }

        /**
         * Does nothing when no finger hint has been shown.
         */
        public void hideFingerHint() {
            if (fingerHint == null) {
                return;
            }
            fingerHint.stop();
        }

        public void setFingerHintMode(int mode) {
            if (fingerHint == null) {
                return;
            }
            fingerHint.setMode(mode);
        }
    }

    /**
     * Order of detection progress: not started, detector running, perimeter filter pending, logs
     * being edited.
     */
    private enum DetectionState {
        NOT_STARTED, DETECTING, NEEDS_FILTER, EDITING
    }
}
