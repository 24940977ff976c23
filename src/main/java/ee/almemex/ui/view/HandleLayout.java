/*
 * Builds a slider-like layout from two images: a track stretched across the full width, and a
 * handle on top of it, shifted right by a dimension resource. The track's top margin centers it
 * vertically on the handle. Until addViews has been called, both child fields are null, so
 * getAbsoluteY and getHandleView depend on that call coming first.
 */
package ee.almemex.ui.view;

import ee.almemex.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ee.almemex.util.ViewUtils;

public class HandleLayout extends RelativeLayout {
	private ImageView handleView;
	private ImageView trackView;

	public HandleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void addViews(int handleResource, int trackResource) {
		Drawable handleDrawable = getResources().getDrawable(handleResource);
		int handleHeight = handleDrawable.getIntrinsicHeight();
		handleDrawable.getIntrinsicWidth();
		Drawable trackDrawable = getResources().getDrawable(trackResource);
		int trackHeight = trackDrawable.getIntrinsicHeight();

		trackView = new ImageView(getContext());
		trackView.setImageDrawable(trackDrawable);
		trackView.setScaleType(ImageView.ScaleType.FIT_XY);
		LayoutParams trackViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Integer division; for example, a handle height of 40 and a track height of 10 give a top
		// margin of 20 - 5 = 15, which lines the track's middle up with the handle's middle.
		trackViewLayoutParams.setMargins(0, (handleHeight / 2) - (trackHeight / 2), 0, 0);
		trackView.setLayoutParams(trackViewLayoutParams);
		addView(trackView);

		handleView = new ImageView(getContext());
		handleView.setImageDrawable(handleDrawable);
		handleView.setScaleType(ImageView.ScaleType.CENTER);
		LayoutParams handleViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		handleViewLayoutParams.setMargins((int) getContext().getResources().getDimension(R.dimen.handle_margin_left), 0, 0, 0);
		handleView.setLayoutParams(handleViewLayoutParams);
		// The handle is added after the track, so it is drawn above it.
		addView(handleView);
	}

	/**
	 * Measured on the track view, not on the handle.
	 */
	public int getAbsoluteY() {
		return ViewUtils.getAbsoluteTop(trackView);
	}

	public View getHandleView() {
		return handleView;
	}
}
