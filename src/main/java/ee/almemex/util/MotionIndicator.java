/*
 * Drives an on-screen rectangle that follows a horizontal motion, shown or hidden according to
 * recent updates. update receives an x and y offset in pixels and a flag; flagged calls decide
 * visibility and move the target, while other calls only let the indicator fade out after 500 ms
 * without a flagged call. Small moves are smoothed towards the target over about 300 ms and larger
 * jumps are applied at once; the offsets are then handed to IndicatorView as fractions of the
 * width and height. The inner view reads the visible flag and the width directly from the outer
 * object when drawing.
 */
package ee.almemex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * direction 0 means no fixed side, so the side follows the sign of x; any other value fixes the
 * side.
 */
public class MotionIndicator {
    private int direction = 0;
    private boolean visible = false;

    private int width;
    private int height;
    private final int indicatorSize;

    private int offsetX;
    private int offsetY;
    private long lastUpdateTime;

    public MotionIndicator(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        indicatorSize = (int) (width * 0.39999998f);

        view = new IndicatorView(context);
    }

    public int getDirection() {
        return direction;
    }

    public View getView() {
        return view;
    }

    public void hide() {
        view.setVisibility(View.INVISIBLE);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * With width 1000, a flagged call with direction 0 and |x| below 60 hides the indicator and
     * leaves its position unchanged.
     */
    public void update(boolean isRight, int x, int y) {
        long time = System.currentTimeMillis();
        boolean updatePosition = false;
        if (isRight) {
            boolean shouldStart = !(direction == 0 && Math.abs(x) < 0.06 * width);
            visible = shouldStart;
            updatePosition = shouldStart;
        } else {
            // lastUpdateTime changes only on flagged calls, so the 500 ms window counts from the
            // last of them.
            visible = visible && time - lastUpdateTime <= 500;
        }

        if (updatePosition) {
            // sign returns -1 for zero as well, so x = 0 places the target on the negative side.
            int dir = direction != 0 ? direction : sign(x);
            int targetX = (dir != -1 ? indicatorSize : -indicatorSize) - x;
            int targetY = y;

            // Smooth only small movements; larger jumps are applied directly
            boolean animate =
                    Math.abs(targetX - offsetX) / (double) width <= 0.07 &&
                    Math.abs(targetY - offsetY) / (double) height <= 0.15;

            if (animate) {
                long deltaTime = time - lastUpdateTime;
                // The blend weight grows with time since the last flagged call: 150 ms gives 0.5,
                // moving halfway to the target, and 300 ms or more lands on it.
                double coef = Math.min(1.0, ((double) deltaTime) / 300.0);
                offsetX = (int) (targetX * coef + offsetX * (1.0 - coef));
                offsetY = (int) (targetY * coef + offsetY * (1.0 - coef));
            } else {
                offsetX = targetX;
                offsetY = targetY;
            }
            view.setPosition(offsetX / (double) width, offsetY / (double) height);
        } else {
            // A redraw is still needed so onDraw can hide the rectangle once visible has turned
            // false.
            view.invalidate();
        }

        if (isRight)
            lastUpdateTime = time;
    }

    private int sign(int a) {
        return a > 0 ? 1 : -1;
    }

    /**
     * Draws a rectangle 0.9 of its own size, shifted by the given fractions of its width and
     * height.
     */
    private class IndicatorView extends View {
        private double fractionX;
        private double fractionY;
        private Paint paint = new Paint();
        private boolean initialized = false;

        public IndicatorView(Context context) {
            super(context);

            paint.setColor(0xFF00FF00);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
        }

        public void setPosition(double fractionX, double fractionY) {
            this.fractionX = fractionX;
            this.fractionY = fractionY;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!visible) return;
            // The stroke width is set once, at least 10 pixels or a hundredth of the indicator's
            // width.
            if (!initialized) {
                paint.setStrokeWidth(Math.max(10, width / 100));
                initialized = true;
            }

            float l = (float) (getWidth() * fractionX);
            float t = (float) (getHeight() * fractionY);
            float r = l + 0.9f * getWidth();
            float b = t + 0.9f * getHeight();
            canvas.drawRect(l, t, r, b, paint);
        }
    }

    private IndicatorView view;
}
