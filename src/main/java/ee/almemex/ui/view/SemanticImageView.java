package ee.almemex.ui.view;

import ee.almemex.R;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;


/**
 * ImageView which displays the whole drawable it is given.
 * Its semantic point is by default the center of the drawable.
 */
public class SemanticImageView extends ImageView {
    private Drawable drawable;

    public SemanticImageView(Context context) {
    	// Uses the default marker drawable.
    	this(context, R.drawable.semantic_marker);
    }

    /**
     * Sets location of upper left corner of the drawable.
     */
    public void setPosition(float x, float y) {
        // The view's top-left corner goes to (x, y). No semantic offset is applied.
        setX(x);
        setY(y);
    }

    /**
     * Sets location of the semantic point of the drawable.
     */
    public void setSemanticPosition(float x, float y) {
        // Places the view so that its semantic point lands on (x, y). Subclasses move the point by
        // overriding the offset getters, which every semantic method here uses.
        setX(x - getSemanticPointOffsetLeft());
        setY(y - getSemanticPointOffsetTop());
    }

    /**
     * This is the drawable's size, which may differ from the view's laid-out size.
     */
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    /**
     * Gets coordinates of top left corner of drawable.
     */
    public PointF getLocation() {
        return new PointF(getX(), getY());
    }

    /**
     * Gets coordinates of the semantic point of drawable.
     */
    public PointF getLocationSemantic() {
        return new PointF(getXSemantic(), getYSemantic());
    }

    public float getSemanticPointOffsetLeft() {
        // The centre by default. A 40×30 drawable gives offsets of 20 and 15.
        return getIntrinsicWidth() / 2f;
    }

    public float getSemanticPointOffsetTop() {
        return getIntrinsicHeight() / 2f;
    }

    /**
     * Returns X coordinate of the semantic point of drawable.
     */
    public float getXSemantic() {
        return getX() + getSemanticPointOffsetLeft();
    }

    /**
     * Returns Y coordinate of the semantic point of drawable.
     */
    public float getYSemantic() {
        return getY() + getSemanticPointOffsetTop();
    }

    /**
     * Sets upper left corner of drawable.
     */
    public void setLocation(PointF location) {
        setPosition(location.x, location.y);
    }

    /**
     * Sets the semantic point of drawable.
     */
    public void setLocationSemantic(PointF semanticCoordinates) {
        setSemanticPosition(semanticCoordinates.x, semanticCoordinates.y);
    }

    /**
     * Sets X coordinate of the semantic point of drawable.
     */
    public void setXSemantic(float x) {
        setX(x - getSemanticPointOffsetLeft());
    }

    /**
     * Sets Y coordinate of the semantic point of drawable.
     */
    public void setYSemantic(float y) {
        setY(y - getSemanticPointOffsetTop());
    }

    public SemanticImageView(Context context, int drawableId) {
        super(context);
        drawable = getResources().getDrawable(drawableId);
        setImageDrawable(drawable);
        // Every instance gets the same id, so a lookup by this id finds only one of several.
        setId(R.id.semantic_image_view);
    }
}
