/*
 * Places a draggable reference segment over the map: two ElementHandle end points, the line
 * between them, and a short mark across each end. The points are kept in map coordinates in
 * startPoint and stopPoint and mapped through the host transform into view positions whenever they
 * are set or the transform changes; a drag runs the other way, unmapping the handle's position
 * back into the stored point. While a handle is dragged the host is locked and zoomAt is called at
 * the handle with an angle taken from the segment, and drag steps send event codes to the current
 * tutorial controller. Defaults come from the "im_width" and "im_height" arguments; points, mode
 * and the moved flag survive in the instance state, and getLength and saveTo round the points to
 * whole numbers.
 */
package ee.almemex.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import ee.almemex.R;
import ee.almemex.models.Measurement;
import ee.almemex.mapview.MapController;
import ee.almemex.mapview.MapViewport;
import ee.almemex.tutorial.TutorialBase;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.ui.view.ElementHandle;
import ee.almemex.ui.view.LineView;
import ee.almemex.util.DragTouchListener;
import ee.almemex.util.GeometryUtils;
import ee.almemex.viewport.ViewTransform;

public class ReferenceLineFragment extends Fragment implements MapViewport.ViewportListener {
	/**
	 * Holds the host activity itself, set together with host in attachHost.
	 */
	private Context context;

	private RelativeLayout root;
	private MapViewport host;
	private MapController hostActivity;
	/**
	 * The tutorial currently running, looked up once in onAttach; when it is null, checkPermission
	 * returns false without dispatching anything.
	 */
	private TutorialBase controller;
	private ElementHandle startHandle;
	private ElementHandle stopHandle;
	private LineView line;
	private LineView leftEdge;
	private LineView rightEdge;
	/**
	 * Both points are in map coordinates, not view coordinates; setPoints and onTransformChanged
	 * map them for display.
	 */
	private PointF startPoint;
	private PointF stopPoint;
	/**
	 * Distance from the segment to each end of an end mark, so each mark is twice this long; read
	 * from R.dimen.xxl in attachHost.
	 */
	private float lineWidth;
	private ReferenceMode mode = ReferenceMode.VIEW;
	/**
	 * Set by the first drag move and only otherwise changed by restoreState.
	 */
	private boolean moved = false;

	private void initController() {
		controller = TutorialManager.getInstance(context).getCurrent();
	}

	private boolean isInteractive() {
		return mode == ReferenceMode.MOVE || mode == ReferenceMode.VIEW;
	}

	private void restoreState(Bundle savedInstanceState) {
		// Runs from onCreate while root is still null, so only the points are stored here; the
		// host must already be attached because setPoints reads its transform.
		setPoints(
				(PointF) savedInstanceState.getParcelable("p1"),
				(PointF) savedInstanceState.getParcelable("p2")
		);
		setMode((ReferenceMode) savedInstanceState.getSerializable("mode"));
		moved = savedInstanceState.getBoolean("ref_has_been_moved");
	}

	private void updateVisibility() {
		// Handles show only in MOVE; the line and end marks show in MOVE and VIEW; HIDDEN makes
		// everything invisible.
		int handleVisibility = isMoving() ? View.VISIBLE : View.INVISIBLE;
		int selectedVisibility = isInteractive() ? View.VISIBLE : View.INVISIBLE;
		startHandle.setVisibility(handleVisibility);
		stopHandle.setVisibility(handleVisibility);
		line.setVisibility(selectedVisibility);
		leftEdge.setVisibility(selectedVisibility);
		rightEdge.setVisibility(selectedVisibility);
	}

	private void updateLines() {
		// Reads the handles' view positions rather than the stored points, so the drawing follows
		// a handle during a drag before the point is unmapped.
		float startX = startHandle.getXSemantic();
		float startY = startHandle.getYSemantic();
		float stopX = stopHandle.getXSemantic();
		float stopY = stopHandle.getYSemantic();
		float dx = stopHandle.getXSemantic() - startHandle.getXSemantic();
		float dy = stopHandle.getYSemantic() - startHandle.getYSemantic();
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		// The offset vector (dy, dx)/len times lineWidth, applied as (+offsetX, -offsetY) and
		// (-offsetX, +offsetY), runs perpendicular to the segment. For start (100, 50), stop (100,
		// 250) and lineWidth 20: len 200, offsetX 20, offsetY 0, so the left mark runs from (120,
		// 50) to (80, 50).
		float offsetX = dy / len * lineWidth;
		float offsetY = dx / len * lineWidth;

		line.setCoordinates(startX, startY, stopX, stopY);
		leftEdge.setCoordinates(startX + offsetX, startY - offsetY, startX - offsetX,
				startY + offsetY);
		rightEdge.setCoordinates(stopX + offsetX, stopY - offsetY, stopX - offsetX,
				stopY + offsetY);

		line.invalidate();
		leftEdge.invalidate();
		rightEdge.invalidate();
	}

	private boolean checkPermission(int action) {
		if (controller == null) return false;
		// Returns true when the controller's dispatchEvent returns false.
		return !controller.dispatchEvent(getActivity(), action);
	}

	private boolean isMoving() {
		return mode == ReferenceMode.MOVE;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachHost(activity);
		// Must follow attachHost, because the tutorial lookup needs the context that attachHost
		// assigns.
		initController();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
		else if (startPoint == null && this.getArguments() != null) {
			int width = this.getArguments().getInt("im_width");
			int height = this.getArguments().getInt("im_height");
			this.startPoint = new PointF(width * 0.5f, height * 0.25f);
			this.stopPoint = new PointF(width * 0.5f, height * 0.75f);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle
			savedInstanceState) {
		// The layout is built in code rather than inflated: a full-size RelativeLayout holding the
		// five views.
		root = new RelativeLayout(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
				.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(params);

		startHandle = new ElementHandle(context);
		stopHandle = new ElementHandle(context);
		startHandle.setId(R.id.reference_view_1);
		stopHandle.setId(R.id.reference_view_2);

		// Each handle gets its own listener, which updates only its matching point.
		startHandle.setOnTouchListener(new StartTouchListener());
		stopHandle.setOnTouchListener(new StopTouchListener());

		line = new LineView(context);
		line.setPaint(4);
		leftEdge = new LineView(context);
		leftEdge.setPaint(4);
		rightEdge = new LineView(context);
		rightEdge.setPaint(4);

		root.addView(startHandle);
		root.addView(stopHandle);
		root.addView(line);
		root.addView(leftEdge);
		root.addView(rightEdge);

		// startPoint and stopPoint must be set by now, from saved state, the arguments or
		// setPoints, since this overload reads their fields.
		setPoints(startPoint, stopPoint);
		updateVisibility();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		root.removeView(startHandle);
		root.removeView(stopHandle);
		root.removeView(line);
		root.removeView(leftEdge);
		root.removeView(rightEdge);
		// With root null, setPoints and onTransformChanged stop repositioning the handles until
		// the view is recreated.
		root = null;
	}

	@Override
	public void onDetach() {
		attachHost(null);
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable("p1", startPoint);
		savedInstanceState.putParcelable("p2", stopPoint);
		savedInstanceState.putSerializable("mode", mode);
		savedInstanceState.putBoolean("ref_has_been_moved", moved);
		super.onSaveInstanceState(savedInstanceState);
	}

	public void attachHost(Activity activity) {
		if (context == activity) return;
		if (host != null) host.removeListener(this);
		host = ((MapViewport) (context = activity));
		if (activity == null || activity instanceof MapController) {
			hostActivity = (MapController) activity;
		}
		if (activity != null) {
			host.addListener(this);
			// The mark length is taken from the new host's resources on each attach.
			lineWidth = activity.getResources().getDimensionPixelSize(R.dimen.xxl);
		}
	}

	public void setMode(ReferenceMode accessMode) {
		this.mode = accessMode;
		if (startHandle != null) updateVisibility();
	}

	public void setReference(Measurement measurement) {
		// Create default reference line
		if (measurement.getReferenceX1() == null) {
			// Uses integer division, so a width of 1001 yields 500. Missing Y values get the
			// same defaults as onCreate.
			int width = this.getArguments().getInt("im_width");
			int height = this.getArguments().getInt("im_height");
			double x = width / 2;
			// Both X values are set to the same x, so the default segment is vertical; the
			// measurement itself is updated, so the defaults stay with it.
			measurement.setReferenceX1(x);
			measurement.setReferenceX2(x);
			if (measurement.getReferenceY1() == null) measurement.setReferenceY1(height * 0.25);
			if (measurement.getReferenceY2() == null) measurement.setReferenceY2(height * 0.75);
		}
		this.setPoints(
				measurement.getReferenceX1().floatValue(), measurement.getReferenceY1()
																	  .floatValue(),
				measurement.getReferenceX2().floatValue(), measurement.getReferenceY2()
																	  .floatValue()
		);
	}

	public void setPoints(float sx, float sy, float ex, float ey) {
		// New PointF objects are stored rather than the caller's values.
		startPoint = new PointF(sx, sy);
		stopPoint = new PointF(ex, ey);

		// Needs an attached host; the points are mapped from map to view coordinates before the
		// handles are placed.
		ViewTransform transform = host.getTransform();
		float startX = transform.mapX(sx);
		float startY = transform.mapY(sy);
		float stopX = transform.mapX(ex);
		float stopY = transform.mapY(ey);

		// Before the view exists only the points are kept; onCreateView calls setPoints again to
		// place the handles.
		if (root != null) {
			startHandle.setSemanticPosition(startX, startY);
			stopHandle.setSemanticPosition(stopX, stopY);
			updateLines();
		}
	}

	public void setPoints(PointF p1, PointF p2) {
		this.setPoints(p1.x, p1.y, p2.x, p2.y);
	}

	@Override
	public void onTransformChanged(ViewTransform oldTransform, ViewTransform newTransform) {
		if (root != null && startPoint != null && stopPoint != null) {
			PointF start = newTransform.mapPointF(startPoint);
			PointF stop = newTransform.mapPointF(stopPoint);
			startHandle.setLocationSemantic(start);
			stopHandle.setLocationSemantic(stop);
			updateLines();
		}
	}

	public double getLengthRatio(double diameterRatio) {
		// The length in whole units divided by diameterRatio times 100: a length of 300 with
		// diameterRatio 1.5 gives 300 / 150 = 2.0.
		return this.getLength() / (diameterRatio * 100);
	}

	public double getLength() {
		// Each coordinate is rounded before measuring, the same rounding saveTo applies, so the
		// length matches the saved values; (100.4, 50.6) becomes (100, 51).
		PointF start = new PointF(
				Math.round(startPoint.x),
				Math.round(startPoint.y)
		);
		PointF stop = new PointF(
				Math.round(stopPoint.x),
				Math.round(stopPoint.y)
		);
		return GeometryUtils.distanceOfPointFs(start, stop);
	}

	public void saveTo(Measurement m) {
		// Math.round on a float returns an int, which is widened to double for the measurement.
		m.setReferenceX1((double) Math.round(startPoint.x));
		m.setReferenceY1((double) Math.round(startPoint.y));
		m.setReferenceX2((double) Math.round(stopPoint.x));
		m.setReferenceY2((double) Math.round(stopPoint.y));
	}

	public ElementHandle[] getHandles() {
		// Both entries are null until onCreateView creates the handles.
		return new ElementHandle[]{startHandle, stopHandle};
	}

	public boolean hasBeenMoved() {
		return this.moved;
	}

	class StartTouchListener extends DragHandler {
		public StartTouchListener() {
			// Constructed in onCreateView after startHandle exists, because the base constructor
			// reads the handle's offset.
			super(startHandle);
		}

		@Override
		public void onDragEnd(View v, MotionEvent event) {
			// Sends the tutorial event first, then the base handler refreshes and unlocks the
			// host.
			checkPermission(2015);
			super.onDragEnd(v, event);
		}

		@Override
		public void onDragMove(View v, MotionEvent event, float deltaX, float deltaY) {
			checkPermission(2001);
			// The base step computes the zoom angle from the points as they were before this move
			// updates startPoint.
			super.onDragMove(v, event, deltaX, deltaY);
			// The handle's view location is unmapped back into map coordinates so that startPoint
			// stays in map space.
			startPoint = hostActivity.getTransform().unmapPointF(handle.getLocationSemantic());
			updateLines();
		}
	}

	class StopTouchListener extends DragHandler {
		public StopTouchListener() {
			super(stopHandle);
		}

		@Override
		public void onDragEnd(View v, MotionEvent event) {
			checkPermission(2016);
			super.onDragEnd(v, event);
		}

		@Override
		public void onDragMove(View v, MotionEvent event, float deltaX, float deltaY) {
			checkPermission(2001);
			super.onDragMove(v, event, deltaX, deltaY);
			// Same as the start handle: the view location is unmapped into stopPoint before the
			// lines are redrawn.
			stopPoint = hostActivity.getTransform().unmapPointF(handle.getLocationSemantic());
			updateLines();
		}
	}

	class DragHandler extends DragTouchListener {
		protected ElementHandle handle;

		public DragHandler(ElementHandle handle) {
			super(DragAxis.XY, (int) handle.getSemanticPointOffsetLeft());
			this.handle = handle;
		}

		@Override
		public Rect getDragBounds() {
			// Dragging is limited to the host's content bounds.
			return hostActivity.getContentBounds();
		}

		@Override
		public void onDragStart(View v, MotionEvent event) {
			updateAngle();
			// The host stays locked for the whole drag; onDragEnd unlocks it only after refresh.
			hostActivity.setLocked(true);
		}

		@Override
		public void onDragEnd(View v, MotionEvent event) {
			hostActivity.refresh();
			hostActivity.setLocked(false);
		}

		@Override
		public void onDragMove(View v, MotionEvent event, float deltaX, float deltaY) {
			updateAngle();
			// Any single move marks the reference as moved; hasBeenMoved and the saved state
			// report this flag.
			moved = true;
		}

		private void updateAngle() {
			// The segment's direction angle plus π/2: a segment pointing straight down in y (dx 0,
			// dy > 0) gives π/2 + π/2 = π, and one pointing along +x gives π/2.
			double angle = Math.atan2(
					stopPoint.y - startPoint.y,
					stopPoint.x - startPoint.x)
					+ Math.PI / 2;
			// Zooms at the view position of the handle being dragged, using the computed angle.
			hostActivity.zoomAt(handle.getXSemantic(), handle.getYSemantic(), angle);
		}
	}

	/**
	 * HIDDEN shows nothing, MOVE shows the handles, line and marks, and VIEW shows the line and
	 * marks without handles.
	 */
	public enum ReferenceMode {
		HIDDEN,
		MOVE,
		VIEW
	}
}
