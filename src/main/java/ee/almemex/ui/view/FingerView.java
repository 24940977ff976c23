/*
 * Animates a finger image along the straight line from a start point to an end point in stepCount
 * equal steps, with both points in source coordinates. Each advance call places the image at the
 * current step, mapped through the given ViewTransform, and then moves the counter on, wrapping
 * back to the start. The drawable's offsets shift the image so that a point inside it, rather than
 * its top-left corner, follows the path.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import ee.almemex.R;
import ee.almemex.viewport.ViewTransform;

public class FingerView extends ImageView {
    private PointF startPoint;
    private PointF endPoint;

    private float stepX;
    private float stepY;

    private float deltaX;
    private float deltaY;
    private float offsetX;
    private float offsetY;

    private int stepCount;
    /**
     * Ranges from 0 to stepCount - 1, so the end point itself is never shown.
     */
    private int step = 0;

    public FingerView(Context context, PointF startPoint, PointF endPoint, int stepCount) {
        super(context);
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.stepCount = stepCount;
        computeSteps();
        loadFinger();
    }

    private void computeSteps() {
        deltaX = endPoint.x - startPoint.x;
        deltaY = endPoint.y - startPoint.y;
        // Float division, so a stepCount of zero produces infinite or NaN steps instead of an
        // exception.
        stepX = deltaX / stepCount;
        stepY = deltaY / stepCount;
    }

    private void loadFinger() {
        Context c = getContext();
        Drawable fingerDrawable = c.getResources().getDrawable(R.drawable.finger);
        setImageDrawable(fingerDrawable);
        // The fingertip sits at 11/16 of the drawable's width and 2/8 of its height; for a 64 by
        // 96 image, the offsets are 44 and 24.
        offsetX = ((float) fingerDrawable.getIntrinsicWidth() / 16f) * 11f;
        offsetY = ((float) fingerDrawable.getIntrinsicHeight() / 8f) * 2f;
    }

    public void advance(ViewTransform viewTransform) {
        float s = viewTransform.getScale();
        float x = startPoint.x + (stepX * step);
        float y = startPoint.y + (stepY * step);
        // The pixel offsets are divided by the transform's scale before mapping, so that after
        // mapping through a transform of that scale, they shift the image by their pixel size.
        x = x - (offsetX / s);
        y = y - (offsetY / s);
        x = viewTransform.mapX(x);
        y = viewTransform.mapY(y);
        setX(x);
        setY(y);
        // Example with stepCount 3: successive calls use steps 0, 1 and 2, then return to 0.
        if (++step == stepCount) {
            step = 0;
        }
    }
}
