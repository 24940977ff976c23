/*
 * Declares the controls of a map view: refresh, centering, panning, zooming, locking, reset and a
 * scale-change listener, on top of the viewport queries.
 */
package ee.almemex.mapview;

import android.graphics.PointF;

public interface MapController extends MapViewport {

	public void refresh();

	public Double getZoomLevel();

	public void setCenter(PointF center, float zoom, boolean animate);

	public void panBy(float dx, float dy);

	public void zoomAt(float x, float y, double scale);

	public void setLocked(boolean on);

	void setScaleListener(ScaleListener scaleListener);

	void reset();

	interface ScaleListener {
		void onScaleChanged(double scale);
	}
}
