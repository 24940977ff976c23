/*
 * Declares read access to a map view's bounds, transform, scale and lock state. Listeners can be
 * registered and are given the old and new transform on each change.
 */
package ee.almemex.mapview;

import android.graphics.Rect;

import ee.almemex.viewport.ViewTransform;

public interface MapViewport {
	Rect getVisibleBounds();

	Rect getContentBounds();

	ViewTransform getTransform();

	float getScale();

	void addListener(ViewportListener callback);

	void removeListener(ViewportListener callback);

	boolean isLocked();

	Rect getViewBounds();

	interface ViewportListener {
		void onTransformChanged(ViewTransform oldTransform, ViewTransform newTransform);
	}
}
