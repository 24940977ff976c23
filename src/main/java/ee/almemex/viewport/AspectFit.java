/*
 * Fits content into a ww by hh area while keeping its aspect ratio, and centers it vertically.
 */
package ee.almemex.viewport;

public class AspectFit {
	private float scale;
	private float offset;
	private float contentWidth;
	private float contentHeight;

	public AspectFit(float contentWidth, float contentHeight, float ww, float hh) {
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;

		float scaleX = contentWidth / ww;
		float scaleY = contentHeight / hh;
		// Example: content 2000x1000 into 1000x1000 gives scale 2, visible height 500 and offset
		// 250, so mapCoord(100) returns 300.
		scale = Math.max(scaleX, scaleY);
		offset = (hh - getVisibleHeight()) / 2.0f;

		getVisibleWidth();
	}

	public float getVisibleHeight() {
		return contentHeight / scale;
	}

	public float getVisibleWidth() {
		return contentWidth / scale;
	}

	public float mapCoord(float s) {
		return s / scale + offset;
	}
}
