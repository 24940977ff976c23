/*
 * Draws a line segment between two points, with an optional wider black outline drawn beneath it
 * and an optional red text label below the lower endpoint. The endpoints are public fields that
 * the setters and constructors fill. setPaint picks the stroke color and width from a numeric
 * code, and of all the mutators, only setPaint triggers a redraw.
 */
package ee.almemex.ui.view;

import ee.almemex.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import java.io.Serializable;


/**
 * This view has no constructor taking an AttributeSet, so it can only be created from code, and
 * the lint warning about view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public class LineView extends View implements Serializable {
	private String label;
	/**
	 * Changing these fields, or calling the coordinate setters, does not invalidate the view; the
	 * caller must request a redraw.
	 */
	public float startX;
	public float startY;
	public float stopX;
	public float stopY;
	private Paint linePaint;
	/**
	 * Null when the current paint code has no outline, in which case onDraw draws only the line.
	 */
	private Paint outlinePaint;

	public LineView(Context context, float startX, float startY, float stopX, float stopY) {
		super(context);
		this.startX = startX;
		this.startY = startY;
		this.stopX = stopX;
		this.stopY = stopY;
		setPaint(1);
	}

	public LineView(Context context, PointF start, PointF stop) {
		this(context, start.x, start.y, stop.x, stop.y);
	}

	public LineView(Context context) {
		this(context, 0f, 0f, 0f, 0f);
	}

	public void setCoordinates(float startX, float startY, float stopX, float stopY) {
		this.startX = startX;
		this.startY = startY;
		this.stopX = stopX;
		this.stopY = stopY;
	}

	public void setStartXY(float x, float y) {
		this.startX = x;
		this.startY = y;
	}

	public void setStopXY(float x, float y) {
		this.stopX = x;
		this.stopY = y;
	}

	public PointF getStart() {
		return new PointF(startX, startY);
	}

	public PointF getStop() {
		return new PointF(stopX, stopY);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The outline is drawn first and is wider, so it shows as a border on both sides; with
		// code 2, a 5-pixel black stroke under a 3-pixel yellow one leaves a 1-pixel edge on each
		// side.
		if (outlinePaint != null) {
			canvas.drawLine(startX, startY, stopX, stopY, outlinePaint);
		}
		canvas.drawLine(startX, startY, stopX, stopY, linePaint);
		if (label != null) {
			float tX = startX;
			// The label goes 60 pixels below whichever endpoint is lower on screen, centered on
			// the start x. For example, start (100, 200) and stop (300, 150) put the text at (100,
			// 260).
			float tY = startY < stopY ? stopY : startY;
			tY += 60;

			// The text paint is rebuilt on every draw: red, antialiased, 40 pixels, centered.
			Paint textPaint = new Paint();
			textPaint.setColor(Color.RED);
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(40f);

			canvas.drawText(label, tX, tY, textPaint);
		}
	}

	/**
	 * Codes: 1 is green 3 px, 2 is yellow 3 px over black 5 px, 7 is yellow 5 px over black 9 px,
	 * 3 is white 2 px, 4 is red 2 px, 5 is red 3 px, and 6 is the line_accent color at 5 px; any
	 * other value throws.
	 */
	public void setPaint(int paintCode) {
		if (paintCode == 1) {
			Paint p = new Paint();
			p.setColor(Color.GREEN);
			p.setStrokeWidth(3);
			p.setAntiAlias(true);
			linePaint = p;
			outlinePaint = null;
		} else if (paintCode == 2) {
			Paint linePaint = new Paint();
			linePaint.setColor(Color.YELLOW);
			linePaint.setStrokeWidth(3);
			linePaint.setAntiAlias(true);

			Paint outLPaint = new Paint();
			outLPaint.setColor(Color.BLACK);
			outLPaint.setStrokeWidth(5);
			outLPaint.setAntiAlias(true);
			this.linePaint = linePaint;
			outlinePaint = outLPaint;
		} else if (paintCode == 7) {
			Paint linePaint = new Paint();
			linePaint.setColor(Color.YELLOW);
			linePaint.setStrokeWidth(5);
			linePaint.setAntiAlias(true);

			Paint outLPaint = new Paint();
			outLPaint.setColor(Color.BLACK);
			outLPaint.setStrokeWidth(9);
			outLPaint.setAntiAlias(true);
			this.linePaint = linePaint;
			outlinePaint = outLPaint;
		} else if (paintCode == 3) {
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			p.setStrokeWidth(2);
			p.setAntiAlias(true);
			linePaint = p;
			outlinePaint = null;
		} else if (paintCode == 4) {
			Paint p = new Paint();
			p.setColor(Color.RED);
			p.setStrokeWidth(2);
			p.setAntiAlias(true);
			linePaint = p;
			outlinePaint = null;
		} else if (paintCode == 5) {
			Paint p = new Paint();
			p.setColor(Color.RED);
			p.setStrokeWidth(3);
			p.setAntiAlias(true);
			linePaint = p;
			outlinePaint = null;
		} else if (paintCode == 6) {
			Paint p = new Paint();
			p.setColor(getResources().getColor(R.color.line_accent));
			p.setStrokeWidth(5);
			p.setAntiAlias(true);
			linePaint = p;
			outlinePaint = null;
		} else if (paintCode == 7) {
			Paint linePaint = new Paint();
			linePaint.setColor(Color.YELLOW);
			linePaint.setStrokeWidth(2);
			linePaint.setAntiAlias(true);
			linePaint.setAlpha(50);

			Paint outLPaint = new Paint();
			outLPaint.setColor(Color.BLACK);
			outLPaint.setStrokeWidth(5);
			outLPaint.setAntiAlias(true);
			outLPaint.setAlpha(50);
			this.linePaint = linePaint;
			outlinePaint = outLPaint;
		} else {
			throw new IllegalArgumentException("Invalid paintCode: " + paintCode);
		}
		// Redraws because the paints changed; this is the only place in the class that
		// invalidates.
		invalidate();
	}

	public void setStart(PointF coordinate) {
		this.startX = coordinate.x;
		this.startY = coordinate.y;
	}

	public void setStop(PointF coordinate) {
		this.stopX = coordinate.x;
		this.stopY = coordinate.y;
	}

	/**
	 * Does not invalidate, so the new label shows only on the next redraw; null removes the label.
	 */
	public void setText(String labelText) {
		this.label = labelText;
	}

}
