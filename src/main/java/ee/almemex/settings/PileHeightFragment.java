/*
 * Shows a pile's height lines on the map and, in EDIT mode, a single-thumb slider that chooses a
 * horizontal offset measured from the pile's left x. Each Bounds becomes a LineView from
 * mapPoint(top, left) to mapPoint(top, right), labelled with its formatted bottom value, and the
 * lines are remapped whenever the viewport transform changes. The slider value is scaled by the
 * host zoom level into a pixel offset, combined with pileLeftX, and reported to the host through
 * OffsetListener. updateSelection acts only once the slider, step, pileLeftX and host all exist,
 * so each setter and onCreateView call it and the first call that finds everything in place does
 * the work. State is saved in the instance bundle and restored with pileLeftX set before the mode,
 * as EDIT requires it.
 */
package ee.almemex.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import ee.almemex.R;
import ee.almemex.calc.Arithmetic;
import ee.almemex.calc.measure.SampleSpacingKt;
import ee.almemex.inject.Injector;
import ee.almemex.models.Bounds;
import ee.almemex.mapview.MapController;
import ee.almemex.mapview.MapViewport;
import ee.almemex.ui.view.LineView;
import ee.almemex.ui.view.RangeSeekBar;
import ee.almemex.util.GeometryUtils;
import ee.almemex.color.Field;
import ee.almemex.viewport.ViewTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the height lines of a pile and the offset slider
 */
public class PileHeightFragment extends Fragment implements MapViewport.ViewportListener {
	/**
	 * Holds the host activity itself, set together with host in attachHost and reset to null on
	 * detach.
	 */
	protected Context context;

	protected ConstraintLayout root;
	protected MapViewport host;
	protected MapController hostActivity;
	protected OffsetListener offsetListener;
	protected RelativeLayout linesLayout;
	protected RelativeLayout sliderLayout;
	protected RangeSeekBar<Double> slider;

	protected int paintStyle = 3;
	/**
	 * Upper bound of the slider range 0..step; stays null until setStep, and updateSelection also
	 * scales it by the zoom level.
	 */
	protected Double step;
	/**
	 * Null means no offset has been chosen, in which case getOffset falls back to pileLeftX.
	 */
	protected Integer offset;
	/**
	 * Must be set before setMode(EDIT), which throws otherwise.
	 */
	protected Integer pileLeftX;

	/**
	 * Lines made before the layout exists; onCreateView moves them into linesLayout.
	 */
	protected List<LineView> pendingLines = new ArrayList<>();
	/**
	 * Index-aligned with heights, as onTransformChanged reads heights.get(i) for lines.get(i).
	 */
	protected List<LineView> lines = new ArrayList<>();

	public List<Bounds> getHeights() {
		// Returns a copy, so callers cannot change the list this fragment maps its lines from.
		return new ArrayList<>(heights);
	}

	protected PileHeightMode mode = PileHeightMode.VIEW;
	protected ArrayList<Bounds> heights = new ArrayList<>();

	/**
	 * Gets the selected offset
	 *
	 * @return Offset value, or the pile's left x when no offset is set
	 */
	public int getOffset() {
		// If offset and pileLeftX are both null, unboxing the result throws NullPointerException.
		return offset == null ? pileLeftX : offset;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) restoreState(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachHost(activity);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) restoreState(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflates through the host context; attachToRoot is false because the fragment framework
		// adds the returned view.
		root = (ConstraintLayout) LayoutInflater.from(context)
												.inflate(R.layout.fragment_pile_height, container,
														false);
		linesLayout = root.findViewById(R.id.rl_height_lines);
		for (LineView line : pendingLines) {
			linesLayout.addView(line);
		}
		pendingLines.clear();

		sliderLayout = root.findViewById(R.id.rl_slider_layout);
		slider = root.findViewById(R.id.cstm_offset_slider);
		// With one thumb, the selected value arrives as the max value in onSliderChanged.
		slider.setIsSingleThumb(true);
		if (step != null) {
			// When step was set before the view existed, the range is applied here; otherwise
			// setStep applies it later.
			slider.setRangeValues(0., step);
		}
		// Reports while dragging, so the offset listener receives every intermediate value rather
		// than only the final one.
		slider.setNotifyWhileDragging(true);
		slider.setRoundingPrecision(2);
		slider.setOnRangeSeekBarChangeListener(this::onSliderChanged);

		// Places the thumb from the stored offset now that the slider exists, and reports that
		// offset to the listener.
		updateSelection();
		updateVisibility();
		return root;
	}

	@Override
	public void onDetach() {
		attachHost(null);
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("mode", mode);
		savedInstanceState.putSerializable("height_lines", heights);
		// Offset, step and pileLeftX are written only when set; restoreState checks each key
		// before reading it.
		if (offset != null) savedInstanceState.putInt("offset", offset);
		if (step != null) savedInstanceState.putDouble("height_line_step", step);
		if (pileLeftX != null) savedInstanceState.putInt("pile_left_x", pileLeftX);
		super.onSaveInstanceState(savedInstanceState);
	}

	protected void restoreState(Bundle savedInstanceState) {
		// Offset, step and pileLeftX are restored before the mode because setMode(EDIT) throws
		// unless pileLeftX is already set.
		if (savedInstanceState.containsKey("offset"))
			setOffset(savedInstanceState.getInt("offset"));
		if (savedInstanceState.containsKey("height_line_step"))
			setStep(savedInstanceState.getDouble("height_line_step"));
		if (savedInstanceState.containsKey("pile_left_x"))
			setPileLeftX(savedInstanceState.getInt("pile_left_x"));
		setMode((PileHeightMode) savedInstanceState.getSerializable("mode"));
		if (savedInstanceState.containsKey("height_lines"))
			setHeights((ArrayList<Bounds>) savedInstanceState.getSerializable("height_lines"));
	}

	public void attachHost(Activity activity) {
		if (context == activity) return;
		if (host != null) host.removeListener(this);
		host = ((MapViewport) (context = activity));
		if (activity == null || activity instanceof MapController) {
			hostActivity = (MapController) activity;
			// A MapController host must also implement OffsetListener, or this cast throws
			// ClassCastException.
			offsetListener = (OffsetListener) activity;
		}
		if (activity != null) host.addListener(this);
	}

	public void setStep(double step) {
		this.step = step;
		if (slider != null) slider.setRangeValues(0., step);
	}

	public void setHeights(List<Bounds> heights) {
		clear();
		this.heights = new ArrayList<>(heights);
		for (Bounds bounds : heights) {
			// Uses the host's current transform, so the host must be attached before setHeights is
			// called.
			ViewTransform transform = host.getTransform();

			LineView line = new LineView(
					context,
					transform.mapPoint((float) bounds.getTop(), (float) bounds.getLeft()),
					transform.mapPoint((float) bounds.getTop(), (float) bounds.getRight())
			);
			line.setPaint(paintStyle);
			// The label shows the bounds' bottom value through the injected measurement formatter
			// with the pattern "0.00".
			line.setText(Injector.component().measurementFormatter()
					.formatWithUnitPattern(bounds.getBottom(), Field.Taper.INSTANCE, "0.00"));
			lines.add(line);
			if (root != null && linesLayout != null) {
				linesLayout.addView(line);
			} else pendingLines.add(line);
		}
		// Unlike setMode, this runs even without a view; it changes only the lines and a slider
		// layout that exists.
		updateVisibility();
	}

	public void setMode(PileHeightMode accessMode) {
		mode = accessMode;
		if (mode == PileHeightMode.EDIT && pileLeftX == null) {
			throw new IllegalStateException("Must set pileLeftX before entering edit mode");
		}
		if (root != null) updateVisibility();
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
		// updateSelection may replace the value just stored, because it sends a wrapped offset
		// back through updateOffset.
		updateSelection();
	}

	public void setPileLeftX(int pileLeftX) {
		this.pileLeftX = pileLeftX;
		updateSelection();
	}

	public void clear() {
		heights.clear();
		lines.clear();
		pendingLines.clear();
		if (linesLayout != null)
			linesLayout.removeAllViews();
	}

	@Override
	public void onTransformChanged(ViewTransform oldTransform, ViewTransform newTransform) {
		// Each line is rebuilt from its Bounds with the new transform, using the same top/left and
		// top/right pairs as setHeights.
		for (int i = 0; i < lines.size(); i++) {
			LineView line = lines.get(i);
			PointF start = newTransform.mapPoint(
					heights.get(i).getTop(),
					heights.get(i).getLeft()
			);
			PointF end = newTransform.mapPoint(
					heights.get(i).getTop(),
					heights.get(i).getRight()
			);

			line.setStart(start);
			line.setStop(end);
			line.invalidate();
		}
	}


	/* Local Utility Functions */
	private void onSliderChanged(RangeSeekBar bar, Double minValue, Double maxValue) {
		// The single thumb's position is delivered as maxValue; minValue is not used.
		updateOffset(maxValue);
	}

	private void updateOffset(Double newValue) {
		// Converts the slider value into pixels by scaling it with the host zoom level and
		// rounding half up.
		int userOffset = GeometryUtils.roundHalfUp(
				Arithmetic.multiplyByPercent(newValue, hostActivity.getZoomLevel())
		);
		// The final offset is pileLeftX shifted by the user offset, so hostActivity and pileLeftX
		// must both be set here.
		offset = (int) SampleSpacingKt.offsetBy(pileLeftX, userOffset);
		if (offsetListener != null) offsetListener.onOffsetChanged(offset);
	}

	private void updateVisibility() {
		// The lines show in VIEW and EDIT; only HIDDEN removes them.
		boolean showHeightLines = mode == PileHeightMode.VIEW || mode == PileHeightMode.EDIT;
		boolean showSliderLayout = mode == PileHeightMode.EDIT;

		int linesVisibility = showHeightLines ? View.VISIBLE : View.GONE;
		for (LineView line : lines) {
			line.setVisibility(linesVisibility);
		}
		if (sliderLayout != null) {
			// Slider is shown only in edit mode
			int sliderVisibility = !showSliderLayout ? View.GONE : View.VISIBLE;
			sliderLayout.setVisibility(sliderVisibility);
		}
	}

	private void updateSelection() {
		// All four must be present; if one is missing the call does nothing and a later setter or
		// onCreateView repeats it.
		if (slider != null && pileLeftX != null && step != null && hostActivity != null) {
			Double zoom = hostActivity.getZoomLevel();
			// A null zoom level from the host also skips the update.
			if (zoom == null) return;
			double scaledStep = Arithmetic.multiplyByPercent(step, zoom);
			// The stored offset is wrapped with the zoom-scaled step by wrapOffset, then converted
			// back into slider units by the zoom level.
			double selectedMaxValue = Arithmetic.divideToPercent(
					SampleSpacingKt.wrapOffset(pileLeftX, offset, scaledStep)
					, zoom);
			slider.setSelectedMaxValue(selectedMaxValue);
			// The reported offset is therefore recomputed from the slider value every time, even
			// when the user has not dragged.
			updateOffset(selectedMaxValue);
		}
	}

	public enum PileHeightMode {
		HIDDEN,
		VIEW,
		EDIT
	}

	/**
	 * Implemented by the host activity; attachHost casts the activity to this type.
	 */
	public interface OffsetListener {
		void onOffsetChanged(int offset);
	}
}
