/*
 * Builds a two-column popup table that counts detected marks per rounded diameter. The constructor
 * resolves the volume formula for the species code and reads the unit system and unit suffix from
 * the injected measurement formatter. buildContent rounds each mark's width through that formula
 * and tallies equal diameters. It then lays out the header, the count rows and a species title
 * row, in that order. createDialog must run before showDialog, because showDialog uses the dialog
 * that createDialog stores.
 */
package ee.almemex.dialogs;

import ee.almemex.R;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;

import ee.almemex.inject.BaseInjector;
import ee.almemex.models.Mark;
import ee.almemex.util.ViewUtils;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper.DialogBuilder;
import ee.almemex.overlay.TableBuilder;
import ee.almemex.calc.volume.VolumeFormula;

import java.util.ArrayList;
import java.util.List;

public class DetectionSummaryDialog {
	private Context context;
	private final List<Mark> detections;
	private double factor;
	private int precision;
	private Double offset;
	private Dialog2 dialog;
	private VolumeFormula species;
	private String unitSuffix;
	private int unitCode;

	public DetectionSummaryDialog(Context context, List<Mark> detections, int speciesCode, double factor,
								  int precision, Double offset) {
		this.context = context;
		this.detections = detections;
		this.factor = factor;
		this.precision = precision;
		this.offset = offset;

		// The formula drives both diameter rounding and the unit label, so everything after this
		// line depends on this lookup.
		species = BaseInjector.component().getVolumeFormulas().get(speciesCode);
		MeasurementFormatter settings = BaseInjector.component().measurementFormatter();
		unitCode = settings.getUnitSystemKind();
		unitSuffix = settings.unitLabelForSystem(species.getFlags());
	}

	private void addCounts(TableBuilder summary, List<Integer> diameters) {
		SparseIntArray occurrences = countOccurrences(diameters);

		// SparseIntArray keeps its keys in ascending order, so the rows come out from the smallest
		// diameter up.
		for (int i = 0; i < occurrences.size(); ++i)
			summary.addRow(occurrences.keyAt(i) + unitSuffix, String.valueOf(occurrences.valueAt(i)));
	}

	private void addSpeciesLine(TableBuilder summary) {
		// A formula id of 0 gets the plain no_species title instead of a species description.
		if (species.getId() == 0)
			summary.addTitleRow(context.getString(R.string.no_species));
		else
			summary.addTitleRow(context.getString(R.string.species) + ": " + species.getDescription(context));
	}

	private void addHeader(TableBuilder summary) {
		summary.addRow(context.getString(R.string.diameter), context.getString(R.string.count));
	}

	/**
	 * Tallies each value: input [24, 26, 24] yields 24 with count 2 and 26 with count 1. Empty
	 * input gives an empty array and so no count rows.
	 */
	private SparseIntArray countOccurrences(List<Integer> ns) {
		SparseIntArray occurrences = new SparseIntArray();
		for (int n : ns) {
			int count = occurrences.get(n, 0);
			occurrences.put(n, count + 1);
		}
		return occurrences;
	}

	private View buildContent() {
		List<Integer> diameters = new ArrayList<>();
		for (Mark m : detections) {
			diameters.add(species.roundedDiameter(m.getWidth(), factor, unitCode, precision, offset));
		}

		TableBuilder summary = new TableBuilder(context, 2, null);
		addHeader(summary);
		addCounts(summary, diameters);
		addSpeciesLine(summary);

		return summary.getTable();
	}

	public void createDialog() {
		View body = buildContent();
		DialogBuilder builder = new DialogBuilder(context, body);
		builder.setNeutralButton(R.string.ok, true, null);

		dialog = builder.build();
		ViewUtils.fitDialogWidth(dialog, body);
	}

	public void showDialog() {
		dialog.show();
	}
}
