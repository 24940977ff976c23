/*
 * Draws horizontal lines across the map view at a list of stored heights, one LineView per height,
 * and keeps them aligned as the viewport transform changes. attachHost registers the fragment as a
 * listener on the host activity, which must be a MapViewport, and setHeights maps each height
 * through that host's transform, so the host must be attached before heights are set. Lines made
 * before the layout exists wait in pendingLines until onCreateView adds them. Mode and heights go
 * into the instance state and come back through setMode and setHeights; lines are visible only in
 * VIEW mode.
 */
package ee.almemex.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import ee.almemex.R;
import ee.almemex.mapview.MapController;
import ee.almemex.mapview.MapViewport;
import ee.almemex.ui.view.LineView;
import ee.almemex.viewport.ViewTransform;

import java.util.ArrayList;
import java.util.List;

public class HorizontalLinesFragment extends Fragment implements MapViewport.ViewportListener {
	/**
	 * Holds the host activity itself, assigned together with host in attachHost and reset to null
	 * on detach.
	 */
	protected Context context;

	protected ConstraintLayout root;
	protected MapViewport host;
	protected MapController hostActivity;
	protected RelativeLayout linesLayout;

	protected int           paintStyle = 6;
	/**
	 * Kept index-aligned with heights: onTransformChanged reads heights.get(i) for lines.get(i),
	 * so both lists must be filled and cleared together.
	 */
	protected List<LineView> lines = new ArrayList<>();
	/**
	 * Lines created while linesLayout does not exist yet; onCreateView adds them to the layout and
	 * empties this list.
	 */
	protected List<LineView> pendingLines = new ArrayList<>();
	protected HorizontalLinesMode mode = HorizontalLinesMode.VIEW;
	protected ArrayList<Double> heights = new ArrayList<>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restoreState has already run in onCreate; running it again is harmless because
		// setHeights clears the old lines before adding new ones.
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
		// Inflates through the host context rather than the inflater argument; attachToRoot is
		// false because the returned view is added by the fragment framework.
		root = (ConstraintLayout) LayoutInflater.from(context)
												.inflate(R.layout.fragment_horizontal_lines, container,
														false);
		linesLayout = root.findViewById(R.id.rl_height_lines);
		for (LineView line : pendingLines) {
			linesLayout.addView(line);
		}
		pendingLines.clear();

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
		savedInstanceState.putSerializable("heights", heights);
		super.onSaveInstanceState(savedInstanceState);
	}

	protected void restoreState(Bundle savedInstanceState) {
		// Mode is applied before heights so the visibility pass at the end of setHeights uses the
		// restored mode.
		setMode((HorizontalLinesMode) savedInstanceState.getSerializable("mode"));
		if (savedInstanceState.containsKey("heights"))
			setHeights((ArrayList<Double>) savedInstanceState.getSerializable("heights"));
	}

	public void attachHost(Activity activity) {
		// Attaching the same activity again is a no-op, which keeps the listener from being
		// registered twice.
		if (context == activity) return;
		if (host != null) host.removeListener(this);
		// The cast requires the activity to implement MapViewport; a null activity passes the cast
		// and clears host and context.
		host = ((MapViewport) (context = activity));
		// hostActivity is only replaced when the activity is a MapController or null; any other
		// activity leaves the previous value in place.
		if (activity == null || activity instanceof MapController) {
			hostActivity = (MapController) activity;
		}
		if (activity != null) host.addListener(this);
	}

	public void setHeights(List<Double> heights) {
		// clear empties heights, lines, pendingLines and the layout, so the list replaces the
		// existing lines instead of appending.
		clear();
		this.heights = new ArrayList<>(heights);
		for (final double point : heights) {
			// The line first spans x from 0 to Integer.MAX_VALUE; the next onTransformChanged
			// shortens it to the visible bounds' right edge.
			float pointy = host.getTransform().mapY((float) point);
			LineView line = new LineView(
					context,
					0, pointy, Integer.MAX_VALUE, pointy
			);
			line.setPaint(paintStyle);
			lines.add(line);
			if (root != null && linesLayout != null) {
				linesLayout.addView(line);
			} else pendingLines.add(line);
		}
		if (root != null) updateVisibility();
	}

	public void setMode(HorizontalLinesMode accessMode) {
		mode = accessMode;
		if (root != null) updateVisibility();
	}

	public void addHeight(double height) {
		// Goes through setHeights, so the result holds only this one height: with heights [10,
		// 20], addHeight(30) leaves [30].
		List<Double> heights = new ArrayList<>();
		heights.add(height);
		setHeights(heights);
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
		for (int i = 0; i < lines.size(); i++) {
			// The stored Double is unboxed to double and narrowed to float for mapY.
			float pointy = newTransform.mapY((float) (double) heights.get(i));
			// The right edge of the host's visible bounds, mapped into view x, becomes the end
			// point of every line.
			float stopX = newTransform.mapX(host.getVisibleBounds().right);
			LineView line = lines.get(i);
			line.setStartXY(0, pointy);
			line.setStopXY(stopX, pointy);
			line.invalidate();
		}
	}

	private void updateVisibility() {
		// Only VIEW shows the lines; HIDDEN uses GONE so they take no layout space.
		boolean showHeightLines = mode == HorizontalLinesMode.VIEW;
		int linesVisibility = showHeightLines ? View.VISIBLE : View.GONE;
		for (LineView line : lines) {
			line.setVisibility(linesVisibility);
		}
	}

	public enum HorizontalLinesMode {
		HIDDEN,
		VIEW
	}
}
