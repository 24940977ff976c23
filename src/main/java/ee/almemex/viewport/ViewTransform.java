/*
 * Holds a uniform scale and x and y offsets that map content coordinates to view coordinates as
 * scale*v+offset. The unmap methods apply the inverse, (v-offset)/scale. forPivot builds a
 * transform that puts a chosen content point at the center of a view's padded area. imageCenter
 * reverses this to find which content point sits at that center. Helpers that take a destination
 * PointF write into it and return it; the others allocate a new PointF.
 */
package ee.almemex.viewport;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import java.io.Serializable;

public class ViewTransform implements Serializable {
	private float scale;
	private float offsetX;
	private float offsetY;

	public ViewTransform(float scale, float offsetX, float offsetY) {
		this.scale = scale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public static ViewTransform forPivot(float scale, PointF centroid, View v) {

		// Integer division drops half a pixel when the padded width is odd.
		int centerX = v.getPaddingLeft() + (v.getWidth() - v.getPaddingRight() - v.getPaddingLeft()) / 2;
		int centerY = v.getPaddingTop() + (v.getHeight() - v.getPaddingBottom() - v.getPaddingTop()) / 2;
		// Example: a view 1000 pixels wide with no padding has centerX 500. With scale 2 and
		// centroid.x 100, offsetX is 300, and mapX(100) returns 500.
		float offsetX = centerX - centroid.x * scale;
		float offsetY = centerY - centroid.y * scale;

		return new ViewTransform(scale, offsetX, offsetY);
	}

	public PointF imageCenter(View v) {
		int centerX = v.getPaddingLeft() + (v.getWidth() - v.getPaddingRight() - v.getPaddingLeft()) / 2;
		int centerY = v.getPaddingTop() + (v.getHeight() - v.getPaddingBottom() - v.getPaddingTop()) / 2;

		return new PointF(unmapX(centerX), unmapY(centerY));
	}

	public float getScale() {
		return scale;
	}

	public final PointF mapPoint(double x, double y) {
		return mapInto((float) x, (float) y, new PointF());
	}

	public final PointF mapCoords(float x, float y) {
		return mapInto(x, y, new PointF());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ViewTransform)) {
			return false;
		}
		if (obj == this) {
			return true;
		}

		ViewTransform rhs = (ViewTransform) obj;
		// Floats are compared exactly, so transforms that differ only by rounding noise count as
		// unequal.
		return scale == rhs.scale && offsetX == rhs.offsetX && offsetY == rhs.offsetY;
	}

	public final PointF mapInto(float x, float y, PointF dest) {
		dest.x = mapX(x);
		dest.y = mapY(y);
		return dest;
	}

	public final PointF mapPointF(PointF s) {
		float x = s.x;
		float y = s.y;
		return mapInto(x, y, new PointF());
	}

	public final Rect mapRect(Rect s) {
		Rect dest = new Rect();
		// Each edge is rounded to the nearest pixel on its own.
		dest.left = Math.round(mapX(s.left));
		dest.right = Math.round(mapX(s.right));
		dest.top = Math.round(mapY(s.top));
		dest.bottom = Math.round(mapY(s.bottom));
		return dest;
	}

	public double mapScale(double s) {
		return s * scale;
	}

	public float mapX(float x) {
		return scale * x + offsetX;
	}

	public float mapY(float y) {
		return scale * y + offsetY;
	}

	public final PointF unmapPoint(float x, float y) {
		return unmapInto(x, y, new PointF());
	}

	public final PointF unmapInto(float x, float y, PointF dest) {
		dest.x = unmapX(x);
		dest.y = unmapY(y);
		return dest;
	}

	public final PointF unmapPointF(PointF s) {
		float x = s.x;
		float y = s.y;
		return unmapInto(x, y, new PointF());
	}

	public double unmapScale(double s) {
		return s / scale;
	}

	public float unmapX(float s) {
		// A zero scale makes the unmap results infinite or NaN instead of throwing.
		return (s - offsetX) / scale;
	}

	public float unmapY(float s) {
		return (s - offsetY) / scale;
	}
}
