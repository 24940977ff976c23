/*
 * Shows an orange arrow image pinned to a point of the source image and turned by a fixed angle.
 * The private constructor loads the drawable, and create maps the source point into view
 * coordinates through a ViewTransform. applyLayout then places the image so that its top-center
 * lies on that point and rotates it about there. applyLayout does nothing until the view is
 * attached, so onAttachedToWindow runs it again. reposition converts the stored view position back
 * to source coordinates with the old transform and forward with the new one when the viewport
 * changes.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import ee.almemex.R;
import ee.almemex.util.GeometryUtils;
import ee.almemex.viewport.ViewTransform;

public class ArrowView extends ImageView {

    /**
     * Selects whether the angle is fixed or derived from two points, and whether the position
     * follows the source image; the private constructor leaves it to create, which always picks
     * ANGLE_TO_SOURCE.
     */
    private enum LocType {
        VIEW_TO_VIEW,
        VIEW_TO_SOURCE,
        ANGLE_TO_SOURCE,
        ANGLE_TO_VIEW
    }

    private LocType locType;
    private float angle;
    private int height;
    private boolean attached = false;

    private PointF origin;
    /**
     * Held in view coordinates, not source coordinates, so every transform change must map it
     * through both transforms.
     */
    private PointF position;

    /**
     * Half the drawable's intrinsic width, used both to center the image horizontally on the
     * position and as the rotation pivot.
     */
    private final int halfWidth;

    private ArrowView(Context context) {
        super(context);
        Drawable arrowDrawable = getResources().getDrawable(R.drawable.arrow_orange);
        setImageDrawable(arrowDrawable);
        setScaleType(ScaleType.FIT_XY);
        halfWidth = arrowDrawable.getIntrinsicWidth() / 2;
    }

    private void computeAngle() {
        switch (locType) {
            case VIEW_TO_VIEW:
            case VIEW_TO_SOURCE:
                angle = GeometryUtils.bearing(origin, position);
                break;
            case ANGLE_TO_VIEW:
            case ANGLE_TO_SOURCE:
                break;
        }
        throw new IllegalStateException("Invalid locType: " + locType);
    }

    public static ArrowView create(Context context, float angle, int height, PointF source, ViewTransform viewTransform) {
        ArrowView arrowView = new ArrowView(context);
        arrowView.locType = LocType.ANGLE_TO_SOURCE;
        arrowView.angle = angle;
        arrowView.height = height;
        // The new view is not attached yet, so the following applyLayout returns early and the
        // real layout happens in onAttachedToWindow.
        arrowView.position = viewTransform.mapPointF(source);
        arrowView.applyLayout();
        return arrowView;
    }

    private void applyLayout() {
        // Before the view has a parent, getLayoutParams returns null, so the layout must wait for
        // attachment.
        if (!attached) {
            return;
        }
        // Example: halfWidth 12 and position (100, 50) put the image at (88, 50); with pivot (12,
        // 0), the rotation turns the arrow about its top-center, which stays on the point.
        setX(position.x - halfWidth);
        setY(position.y);
        setPivotX(halfWidth);
        setPivotY(0f);
        setRotation(angle);
        ViewGroup.LayoutParams contentLayoutParams = getLayoutParams();
        // The existing params are edited in place, and because the scale type is FIT_XY, the
        // height set here stretches the arrow to the requested length.
        contentLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentLayoutParams.height = height;
        invalidate();
    }

    public void reposition(ViewTransform oldTransform, ViewTransform newTransform) {
        switch (locType) {
            case VIEW_TO_VIEW:
                break;
            case VIEW_TO_SOURCE:
                position = newTransform.mapPointF(oldTransform.unmapPointF(position));
                computeAngle();
                break;
            case ANGLE_TO_VIEW:
                break;
            case ANGLE_TO_SOURCE:
                // Example: a view point at (200, 100) under a transform of scale 2 goes back to
                // source (100, 50), and at a new scale of 3 it lands at (300, 150), before the
                // layout is reapplied.
                position = newTransform.mapPointF(oldTransform.unmapPointF(position));
                applyLayout();
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        applyLayout();
    }
}
