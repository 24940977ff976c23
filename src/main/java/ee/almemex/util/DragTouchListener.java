/*
 * Abstract touch listener that drags the view it is attached to along X, Y or both. It moves the
 * view by the raw finger movement and keeps its position inside bounds supplied by the subclass.
 * Each gesture runs ACTION_DOWN, then a series of ACTION_MOVE events, then ACTION_UP, and calls
 * onDragStart, onDragMove and onDragEnd on the subclass. The down coordinates are shared state
 * that is reset after every applied move. Every event is consumed.
 */
package ee.almemex.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.math.MathUtils;

public abstract class DragTouchListener implements View.OnTouchListener {
	/**
	 * These insets adjust the bounds the view's position is clamped to: the left/top limits lower
	 * the minimums and the right/bottom limits lower the maximums. With bounds 0..1000 and a
	 * padding of 20, x is held in -20..980.
	 */
	private Rect dragLimits;
	private boolean horizontalDrag;
	private boolean verticalDrag;
	private float downRawX;
	private float downRawY;

	public DragTouchListener(DragAxis axis, int padding) {
		// The same padding is used on all four sides.
		this(axis, new Rect(padding, padding, padding, padding));
	}

	public DragTouchListener(DragAxis axis, Rect dragLimits) {
		this.dragLimits = dragLimits;
		if (axis == DragAxis.X || axis == DragAxis.XY) {
			horizontalDrag = true;
		}
		if (axis == DragAxis.Y || axis == DragAxis.XY) {
			verticalDrag = true;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates are used because the view itself moves, and view-relative
				// coordinates would shift under the finger.
				downRawX = event.getRawX();
				downRawY = event.getRawY();
				onDragStart(v, event);
				break;
			case MotionEvent.ACTION_MOVE:
				// The bounds are fetched again on each move, so a subclass may change them during
				// a drag.
				final Rect bounds = getDragBounds();
				float solvedX = v.getX();
				float solvedY = v.getY();
				final float oldX = solvedX;
				final float oldY = solvedY;

				if (horizontalDrag) {
					float diffX = horizontalDrag ? event.getRawX() - downRawX : 0;
					solvedX = MathUtils.clamp(
							oldX + diffX,
							bounds.left - dragLimits.left,
							bounds.right - dragLimits.right);
				}
				if (verticalDrag) {
					float diffY = verticalDrag ? event.getRawY() - downRawY : 0;
					solvedY = MathUtils.clamp(
							oldY + diffY,
							bounds.top - dragLimits.top,
							bounds.bottom - dragLimits.bottom);
				}
				float diffX = solvedX - oldX;
				float diffY = solvedY - oldY;
				// Ignore movements too small to matter.
				if (Math.abs(diffX) > 0.1f || Math.abs(diffY) > 0.1f) {
					v.setX(solvedX);
					v.setY(solvedY);
					onDragMove(v, event, diffX, diffY);
					// The reference point moves only when the view moved, so sub-0.1 px steps add
					// up until they pass the threshold.
					downRawX = event.getRawX();
					downRawY = event.getRawY();
				}
				break;
			case MotionEvent.ACTION_UP:
				onDragEnd(v, event);
				// No break
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture ends without calling onDragEnd.
				break;
		}
		// Returning true keeps the rest of the gesture coming to this listener.
		return true;
	}

	public abstract Rect getDragBounds();

	public abstract void onDragStart(View v, MotionEvent event);
	public abstract void onDragMove(View v, MotionEvent event, float diffX, float diffY);
	public abstract void onDragEnd(View v, MotionEvent event);

	public static enum DragAxis {X, Y, XY}
}
