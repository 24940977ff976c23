/*
 * Loads the measurement from the saved state on re-creation, otherwise from the launching intent,
 * and builds the screen from it. showMeasurement draws the picture with its overlays, or the plain
 * photo if drawing fails, then adds a value row for each field the measurement has. It also adds
 * the custom field entries and shows the two log buttons only for types that use log detections.
 * The edit button opens MeasurePictureActivity with request code 0, and a returned measurement
 * replaces the held one and the whole screen is redrawn. Tutorial events go through
 * handleTutorialEvent, which only blocks the normal close or back when a current tutorial accepts
 * the event.
 */
package ee.almemex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.dialogs.DetectionSummaryDialog;
import ee.almemex.dialogs.VolumeReportDialog;
import ee.almemex.inject.Injector;
import ee.almemex.models.IntPair;
import ee.almemex.models.Mark;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.models.TypePredicatesKt;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.pilefields.FieldItem;
import ee.almemex.pilefields.FieldListBuilder;
import ee.almemex.tutorial.EventArg;
import ee.almemex.tutorial.TutorialBase;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.util.AppLog;
import ee.almemex.util.DateFormats;
import ee.almemex.util.DetectionConverter;
import ee.almemex.util.FileUtils;
import ee.almemex.util.MeasurementImages;
import ee.almemex.util.PictureFiles;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Shows a saved measurement: its picture with the overlays drawn on it, its values with units,
 * its custom fields, and for log measurements the volume report and the diameter summary.
 * Extras: "measurement" (required), "save_successful" (it was just saved), "short_tutorial"
 * (opened by a tutorial: no editing).
 * Tutorial events: 70001 when shown, 70002 on back, 70003 on the close button.
 */
public class PileViewActivity extends BaseActivity {

	private final Context context = this;
	private Measurement measurement;
	/**
	 * Read once in onCreate; null when no tutorial is running, and then every tutorial event lets
	 * the normal action go ahead.
	 */
	private TutorialBase tutorial;
	/**
	 * Not kept in the saved state, so a re-created screen sends the first-shown event again.
	 */
	private boolean tutorialShown;

	private ImageView pileImage;
	private TextView titleText;
	private LinearLayout valuesLayout;
	private LinearLayout fieldsLayout;
	private View editButton;
	private View reportButton;
	private View summaryButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pile_view);

		if (savedInstanceState != null) {
			measurement = (Measurement) savedInstanceState.getSerializable("measurement");
		} else {
			// Checked before the intent so that a measurement replaced by an edit survives
			// rotation instead of going back to the one the screen was opened with.
			measurement = (Measurement) getIntent().getSerializableExtra("measurement");
		}
		boolean shortTutorial = getIntent().getBooleanExtra("short_tutorial", false);

		pileImage = findViewById(R.id.image_pile);
		titleText = findViewById(R.id.text_title);
		valuesLayout = findViewById(R.id.layout_values);
		fieldsLayout = findViewById(R.id.layout_fields);
		editButton = findViewById(R.id.btn_edit);
		reportButton = findViewById(R.id.btn_volume_report);
		summaryButton = findViewById(R.id.btn_diameter_summary);
		View closeButton = findViewById(R.id.btn_close);

		// A measurement opened by a tutorial is a sample: it is not edited
		editButton.setVisibility(shortTutorial ? View.GONE : View.VISIBLE);
		editButton.setOnClickListener(v -> editMeasurement());
		reportButton.setOnClickListener(v -> showVolumeReport());
		summaryButton.setOnClickListener(v -> showDiameterSummary());
		closeButton.setOnClickListener(v -> {
			if (handleTutorialEvent(70003)) {
				return;
			}
			finish();
		});

		// Skipped on re-creation, so rotating the screen does not show the saved message a second
		// time.
		if (savedInstanceState == null && getIntent().getBooleanExtra("save_successful", false)) {
			Toast.makeText(context, R.string.measurement_saved, Toast.LENGTH_SHORT).show();
		}

		tutorial = TutorialManager.getInstance(context).getCurrent();
		showMeasurement();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tutorial gets the event once, when the screen first shows
		if (!tutorialShown) {
			tutorialShown = true;
			handleTutorialEvent(70001);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("measurement", measurement);
	}

	@Override
	public void onBackPressed() {
		if (handleTutorialEvent(70002)) {
			return;
		}
		super.onBackPressed();
	}

	/** True when the tutorial took the event. */
	private boolean handleTutorialEvent(int event, EventArg... args) {
		// dispatchEvent returning false counts as taken, so callers return early; with no tutorial
		// this is false and the normal action runs.
		return tutorial != null && !tutorial.dispatchEvent(this, event, args);
	}

	/** Called by tutorials to explain this screen. */
	public void showMeasureTutorial(String title, String text) {
		PopupHelper.createTitledMessageDialog(context, title, text, true).show();
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	private void showMeasurement() {
		titleText.setText(measurement.getPictureName());
		Bitmap image;
		try {
			image = MeasurementImages.renderMeasurementImage(context, measurement);
		} catch (Exception e) {
			// Without the overlays the photo itself is shown
			AppLog.logError("Rendering the measurement image failed: " + e);
			// Any exception from drawing falls back to the photo file, so the screen still shows
			// an image.
			image = FileUtils.decodeSampledBitmapTo(PictureFiles.getPictureFilePath(context, measurement), 1024, 1024);
		}
		pileImage.setImageBitmap(image);

		// Cleared first because showMeasurement runs again after an edit, and the rows would
		// otherwise be added twice.
		valuesLayout.removeAllViews();
		MeasurementFormatter formatter = Injector.component().measurementFormatter();
		// A null volume is never shown, even when the measurement is reported or its type outputs
		// volume.
		if (measurement.getVolume() != null && (measurement.isReported() || TypePredicatesKt.getDoesOutputVolume(measurement))) {
			addValueRow(getString(R.string.volume), formatter.formatWithUnitPattern(measurement.getVolume(), Field.Density.INSTANCE, "0.00"));
		}
		if (measurement.getCoef() != null && TypePredicatesKt.getDoesOutputCoef(measurement)) {
			// A coefficient is a ratio: no unit conversion (as in the results list)
			addValueRow(getString(R.string.coefficient), new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)).format(measurement.getCoef()));
		}
		Pile[] piles = measurement.getPiles();
		// Only the first pile's log length is shown; a null or empty array is skipped.
		if (piles != null && piles.length > 0 && piles[0].getLogLength() != null) {
			addValueRow(getString(R.string.log_length), formatter.formatWithUnitPattern(piles[0].getLogLength(), Field.Circumference.INSTANCE, "0.##"));
		}
		if (TypePredicatesKt.getDoesUseLogDetections(measurement)) {
			// The count is the size of the detection list built from the stored logs, loaded again
			// on every call.
			addValueRow(getString(R.string.log_count), String.valueOf(loadDetections().size()));
		}
		if (measurement.getDateTaken() != null) {
			addValueRow(getString(R.string.date_taken), DateFormats.formatMinute(measurement.getDateTaken()));
		}
		if (measurement.getLatitude() != null && measurement.getLongitude() != null) {
			// Shown only when both coordinates are set, joined as e.g. "58.38; 26.72".
			addValueRow(getString(R.string.location), measurement.getLatitude() + "; " + measurement.getLongitude());
		}
		if (measurement.getComment() != null) {
			addValueRow(getString(R.string.comment), measurement.getComment());
		}

		// Cleared for the same reason as the value rows, since each FieldItem renders itself into
		// this layout.
		fieldsLayout.removeAllViews();
		if (measurement.getCustomFieldEntries() != null) {
			List<FieldItem> fields = FieldListBuilder.build(measurement.getCustomFieldEntries());
			for (FieldItem field : fields) {
				field.render(fieldsLayout);
			}
		}

		// The report and the summary are about logs
		boolean hasLogs = TypePredicatesKt.getDoesUseLogDetections(measurement);
		reportButton.setVisibility(hasLogs ? View.VISIBLE : View.GONE);
		summaryButton.setVisibility(hasLogs ? View.VISIBLE : View.GONE);
	}

	private void addValueRow(String label, String value) {
		// Inflated with the layout as parent but not attached, so the row gets the parent's layout
		// params and is added once by addView.
		View row = LayoutInflater.from(context).inflate(R.layout.widget_pile_view_field_entry, valuesLayout, false);
		((TextView) row.findViewById(R.id.text_label)).setText(label + ":");
		((TextView) row.findViewById(R.id.text_value)).setText(value);
		valuesLayout.addView(row);
	}

	private List<Mark> loadDetections() {
		return DetectionConverter.logsToDetections(Injector.component().logDetections().getDetections(measurement));
	}

	private void showVolumeReport() {
		List<IntPair> targets = null;
		// Targets are looked up only for pile types with culls; other types pass null to the
		// dialog.
		if (TypePredicatesKt.isTypePileWithCulls(measurement)) {
			targets = Injector.component().pileTargets().findByMeasurement(measurement);
		}
		new VolumeReportDialog(context, measurement, loadDetections(), targets).show();
	}

	private void showDiameterSummary() {
		// Only reachable when the log buttons are shown, and takes the log length from the first
		// pile only.
		Pile firstPile = measurement.getPiles()[0];
		DetectionSummaryDialog dialog = new DetectionSummaryDialog(context, loadDetections(),
				measurement.getFormula(), firstPile.getLogLength(), measurement.getTimberTypeId(),
				measurement.getTaper());
		dialog.createDialog();
		dialog.showDialog();
	}

	private void editMeasurement() {
		Intent intent = new Intent(context, MeasurePictureActivity.class);
		intent.putExtra("measurement", measurement);
		intent.putExtra("measure_intention", MeasureMode.EDIT_EXISTING);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled or data-less result leaves the shown measurement unchanged.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
			measurement = (Measurement) data.getSerializableExtra("measurement");
			showMeasurement();
		}
	}
}
