package ee.almemex.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

/**
 * ImageView showing an image resource as its background and keeping its coordinates in the source image.
 */
public class EdgeMarkerView extends ImageView {

    private Drawable drawable;
    private PointF sourceCoordinates;
    private boolean fromTop;

    @SuppressLint("NewApi")
    public EdgeMarkerView(Context context, boolean fromTop, int resId) {
        super(context);
        this.fromTop = fromTop;
        drawable = getResources().getDrawable(resId);
        // setBackground exists only from API 16. The annotation silences the lint check for this
        // guarded call.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
    }

    /**
     * Pixel distance from the drawable's top to its measuring point: 92% of the height when
     * fromTop, otherwise 8%. For a height of 100 that is 92 or 8.
     */
    public int getMeasureFromTop() {
        if (fromTop) {
            return (int) (drawable.getIntrinsicHeight() * 0.92);
        } else {
            return (int) (drawable.getIntrinsicHeight() * 0.08);
        }
    }

    /**
     * Returns coordinates in source image.
     *
     * @return coordinates
     */
    public PointF getSourceCoordinates() {
        // Null until set. The stored reference is the caller's object, so later changes to it show
        // here.
        return sourceCoordinates;
    }

    /**
     * Sets coordinates in source image.
     *
     * @param sourceCoordinates coordinates
     */
    public void setSourceCoordinates(PointF sourceCoordinates) {
        this.sourceCoordinates = sourceCoordinates;
    }
}
