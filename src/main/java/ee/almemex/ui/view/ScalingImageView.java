/*
 * Wraps SubsamplingScaleImageView's listeners in two simpler ones. Scale and centre changes both
 * become one onStateChanged call carrying the current ImageViewState, and the image events are cut
 * down to loaded and ready, where ready also hands the zoom-pan listener the first state. Passing
 * null to either setter removes the library listener it installed.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * The zoomable picture: a SubsamplingScaleImageView that reports every zoom or pan as one state
 * change, and the image events as loaded and ready.
 */
public class ScalingImageView extends SubsamplingScaleImageView {

    public interface OnZoomPanListener {
        void onStateChanged(ImageViewState state);
    }

    public interface OnImageReadyListener {
        void onImageLoaded();

        void onReady();
    }

    public ScalingImageView(Context context) {
        super(context);
    }

    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnZoomPanListener zoomPanListener;

    public void setOnZoomPanListener(final OnZoomPanListener listener) {
        zoomPanListener = listener;
        if (listener == null) {
            setOnStateChangedListener(null);
            return;
        }
        // Each setter replaces whatever state or image-event listener the view held before.
        setOnStateChangedListener(new OnStateChangedListener() {
            @Override
            public void onScaleChanged(float newScale, int origin) {
                notifyState(listener);
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                notifyState(listener);
            }
        });
    }

    private void notifyState(OnZoomPanListener listener) {
        ImageViewState state = getState();
        // Events that come while getState gives null are dropped.
        if (state != null) {
            listener.onStateChanged(state);
        }
    }

    public void setOnImageReadyListener(final OnImageReadyListener listener) {
        if (listener == null) {
            setOnImageEventListener(null);
            return;
        }
        // zoomPanListener is read when onReady fires, so the two setters may be called in either
        // order.
        setOnImageEventListener(new DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                // The first fit of the picture is its first zoom and pan state
                if (zoomPanListener != null) notifyState(zoomPanListener);
                listener.onReady();
            }

            @Override
            public void onImageLoaded() {
                listener.onImageLoaded();
            }
        });
    }
}
