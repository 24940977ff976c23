/*
 * Draws a thin white line across the middle of the view with a green round handle near its right
 * end, both sized from the view's height; the class itself handles no touches.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal guide line the user drags up and down over the preview, to keep the panorama level.
 */
public class PanoGuideSlider extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PanoGuideSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(0xCCFFFFFF);
        linePaint.setStrokeWidth(2 * density);
        handlePaint.setColor(0xFF7CB342);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(0, y, getWidth(), y, linePaint);
        // Handle radius is a third of the height and its centre sits 2r from the right edge:
        // height 60 gives r 20, centred 40 px in, leaving a 20 px gap.
        float r = getHeight() / 3f;
        canvas.drawCircle(getWidth() - r * 2, y, r, handlePaint);
    }
}
