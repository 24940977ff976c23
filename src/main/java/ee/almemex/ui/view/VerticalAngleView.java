/*
 * Draws an arrow drawable at the center of the view and, around it, a four-sided outline whose
 * sides lean by the given angle. setAngle stores the angle in radians and chooses the active or
 * inactive pair of arrow and paint that onDraw uses. onMeasure fixes the size from the active
 * arrow's intrinsic size, and onSizeChanged centers both arrows' bounds inside that size.
 */
package ee.almemex.ui.view;

import ee.almemex.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;


/**
 * View to display angle.
 */
public class VerticalAngleView extends View {

	/**
	 * Stored in radians; setAngle takes degrees.
	 */
	private double angle;
	private float strokeWidth;
	private Paint activePaint;
	private Paint inactivePaint;
	private Drawable activeArrow;
	private Drawable inactiveArrow;
	private Paint currentPaint;
	/**
	 * Always switched together with currentPaint, so the arrow and the outline share one state.
	 */
	private Drawable currentArrow;

	public VerticalAngleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		strokeWidth = getResources().getDimension(R.dimen.angle_stroke_width);
		activeArrow = ContextCompat.getDrawable(context, R.drawable.angle_arrow_active);
		inactiveArrow = ContextCompat.getDrawable(context, R.drawable.angle_arrow_inactive);
		activePaint = new Paint();
		activePaint.setColor(getResources().getColor(R.color.angle_active));
		activePaint.setAntiAlias(true);
		activePaint.setStrokeWidth(strokeWidth);
		activePaint.setStrokeCap(Paint.Cap.ROUND);
		inactivePaint = new Paint();
		inactivePaint.setColor(getResources().getColor(R.color.angle_inactive));
		inactivePaint.setAntiAlias(true);
		inactivePaint.setStrokeWidth(strokeWidth);
		inactivePaint.setStrokeCap(Paint.Cap.ROUND);
		// Sets up the current arrow and paint, so onSizeChanged and onDraw never see them null.
		setAngle(0f, true);
	}

	/**
	 * Sets the angle in degrees.
	 */
	public void setAngle(double leaningAngle, boolean active) {
		angle = toRadians(leaningAngle);
		if (active) {
			currentArrow = activeArrow;
			currentPaint = activePaint;
		} else {
			currentArrow = inactiveArrow;
			currentPaint = inactivePaint;
		}
		// postInvalidate rather than invalidate, so setAngle may also be called off the UI thread.
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		currentArrow.draw(canvas);
		// Falls back to the measured size when the view has not been laid out yet.
		int w = getWidth() == 0 ? getMeasuredWidth() : getWidth();
		int h = getHeight() == 0 ? getMeasuredHeight() : getHeight();

		// The half height minus the stroke width keeps the rounded caps inside the view. Example:
		// h 100, stroke 4 and 30 degrees give lineLength 23 and lineHeight about 39.8.
		float lineLength = (float) (Math.sin(angle) * ((0.5 * h) - strokeWidth));
		float lineHeight = (float) (Math.cos(angle) * ((0.5 * h) - strokeWidth));

		// At 0 degrees, lineLength is 0 and the outline is a rectangle spanning 12.5% to 87.5% of
		// the width.
		float startX1l = (w * 0.125f);
		float endX1l = (w * 0.875f);

		float x1 = startX1l;
		float x2 = endX1l;
		float y1 = (h * 0.5f) - lineHeight;
		float y2 = (h * 0.5f) + lineHeight;
		//Top
		canvas.drawLine(x1 + lineLength, y1, x2 + lineLength, y1, currentPaint);
		//End
		canvas.drawLine(x2 + lineLength, y1, x2 - lineLength, y2,
				currentPaint);
		//Bottom
		canvas.drawLine(x2 - lineLength, y2, x1 - lineLength, y2,
				currentPaint);
		//Start
		canvas.drawLine(x1 - lineLength, y2, x1 + lineLength, y1,
				currentPaint);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and always asks for twice the arrow's width and 1.5 times its
		// height plus the stroke width.
		int desiredWidth = activeArrow.getIntrinsicWidth() * 2;
		int height = (int) ((activeArrow.getIntrinsicHeight() * 1.5) + strokeWidth);
		setMeasuredDimension(desiredWidth, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Both arrows get the same centered bounds, computed from the current arrow's intrinsic
		// size.
		int left = (int) ((w - currentArrow.getIntrinsicWidth()) * 0.5);
		int top = (int) ((h - currentArrow.getIntrinsicHeight()) * 0.5);
		int right = (int) ((w + currentArrow.getIntrinsicWidth()) * 0.5);
		int bottom = (int) ((h + currentArrow.getIntrinsicHeight()) * 0.5);
		activeArrow.setBounds(left, top, right, bottom);
		inactiveArrow.setBounds(left, top, right, bottom);
		invalidate();
	}

	private double toRadians(double angle) {
		// Degrees to radians; for example, 90 gives π/2.
		return angle / 180.0 * Math.PI;
	}
}
