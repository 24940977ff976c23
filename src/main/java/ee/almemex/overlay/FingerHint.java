package ee.almemex.overlay;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ee.almemex.mapview.MapViewport;
import ee.almemex.ui.view.FingerView;

/**
 * Tutorial animation: fingers sliding along paths on the picture (source coordinates), moved one
 * step every period through the host's current transform.
 */
public class FingerHint implements Runnable {
    private final ViewGroup container;
    private final MapViewport host;
    private final int periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<FingerView> fingers = new ArrayList<>();
    private boolean running = false;
    /**
     * 0 shows every finger; otherwise only the finger with this view id.
     */
    private int mode = 0;

    public FingerHint(ViewGroup container, MapViewport host, int periodMs) {
        this.container = container;
        this.host = host;
        this.periodMs = periodMs;
    }

    /**
     * A finger with the same id replaces the earlier one.
     */
    public void addFinger(Context context, int viewId, PointF start, PointF end, int steps) {
        for (FingerView finger : new ArrayList<>(fingers)) {
            if (finger.getId() == viewId) {
                container.removeView(finger);
                fingers.remove(finger);
            }
        }
        FingerView finger = new FingerView(context, start, end, steps);
        finger.setId(viewId);
        fingers.add(finger);
        container.addView(finger, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateVisibility();
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(this);
    }

    /**
     * Stops the animation and removes the fingers; fingers added later all show again.
     */
    public void stop() {
        running = false;
        mode = 0;
        handler.removeCallbacks(this);
        for (FingerView finger : fingers) {
            container.removeView(finger);
        }
        fingers.clear();
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateVisibility();
    }

    private void updateVisibility() {
        for (FingerView finger : fingers) {
            finger.setVisibility(mode == 0 || finger.getId() == mode ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        for (FingerView finger : fingers) {
            finger.advance(host.getTransform());
        }
        handler.postDelayed(this, periodMs);
    }
}
