/*
 * A SemanticImageView showing the truck slider drawable, whose semantic point lies offset pixels
 * above its top edge for UP or below its bottom edge for DOWN. For DOWN, the image is also rotated
 * 180 degrees.
 */
package ee.almemex.ui.view;

import android.content.Context;

import ee.almemex.R;

public class TruckSliderView extends SemanticImageView {
    private float offset;
    private Direction direction;

    public TruckSliderView(Context context, float offset, Direction direction) {
        super(context, R.drawable.ic_truck_slider);
        this.offset = offset;
        this.direction = direction;
        if (direction == Direction.DOWN) {
            setRotation(180);
        }
    }

    @Override
    public float getSemanticPointOffsetTop() {
        // Example with offset 10 and height 40: for UP, setYSemantic(100) puts the top at 110, 10
        // pixels below the point; for DOWN, the offset is 50, so the top is at 50 and the bottom
        // at 90, 10 pixels above the point.
        if (direction == Direction.UP) {
            return -offset;
        } else {
            return offset + getIntrinsicHeight();
        }
    }

    public enum Direction {UP, DOWN}
}
