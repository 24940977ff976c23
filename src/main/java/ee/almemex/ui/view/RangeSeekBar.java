/*
 * A generic slider that keeps the selection as fractions of the range and turns them into values
 * of T only when read. Touches pick the nearer thumb, move it without crossing the other, and
 * notify the listener on release or, if set, on every move. Setters map values of T to fractions
 * with clamping; the range has to be set before values, since without it every value maps to 0.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A horizontal slider over a number range with a minimum and a maximum thumb, or only the maximum
 * thumb in single-thumb mode. Values are rounded to the set number of decimals.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T absoluteMin;
    private T absoluteMax;
    /**
     * Selected values as fractions 0..1 of the range.
     */
    private double normalizedMin = 0;
    private double normalizedMax = 1;
    private boolean singleThumb = false;
    private boolean notifyWhileDragging = false;
    /**
     * Negative means no rounding; 0 or more is the number of decimals kept.
     */
    private int roundingPrecision = -1;
    private OnRangeSeekBarChangeListener<T> listener;
    private boolean draggingMax;
    /**
     * 12 dp; the track is inset by it at both ends so a thumb at 0 or 1 stays inside the view, and
     * the view is at least three radii tall.
     */
    private final float thumbRadius;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(thumbRadius / 3);
        thumbPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        setMinimumHeight((int) (thumbRadius * 3));
    }

    public void setIsSingleThumb(boolean singleThumb) {
        this.singleThumb = singleThumb;
        invalidate();
    }

    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setRoundingPrecision(int decimals) {
        this.roundingPrecision = decimals;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setSelectedMaxValue(T value) {
        // A new maximum below the current minimum is raised to it, so order matters: on 0..10 with
        // min 5 set first and then max 8 both stick, but setting max 2 first and then min 5 leaves
        // min at 2.
        normalizedMax = Math.max(normalizedMin, toNormalized(value));
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        normalizedMin = Math.min(normalizedMax, toNormalized(value));
        invalidate();
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public T getSelectedMinValue() {
        // With one thumb the minimum is always the range's start, whatever normalizedMin holds.
        return singleThumb ? absoluteMin : toValue(normalizedMin);
    }

    private double toNormalized(T value) {
        if (absoluteMin == null || absoluteMax == null || value == null) {
            return 0;
        }
        double range = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        // A null bound or value, or a zero-width range, maps to 0; otherwise the fraction is
        // clamped to 0..1.
        if (range == 0) {
            return 0;
        }
        return Math.min(1, Math.max(0, (value.doubleValue() - absoluteMin.doubleValue()) / range));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        if (absoluteMin == null || absoluteMax == null) {
            return null;
        }
        double v = absoluteMin.doubleValue() + normalized * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
        if (roundingPrecision >= 0) {
            // HALF_UP on a BigDecimal: 3.25 with one decimal gives 3.3.
            v = BigDecimal.valueOf(v).setScale(roundingPrecision, RoundingMode.HALF_UP).doubleValue();
        }
        Number result;
        // The result type follows absoluteMin's class: on an Integer range 0..10 a fraction 0.37
        // gives 3.7 and then 4; Long rounds the same way, Float narrows, and any other Number type
        // yields a Double.
        if (absoluteMin instanceof Integer) {
            result = (int) Math.round(v);
        } else if (absoluteMin instanceof Long) {
            result = Math.round(v);
        } else if (absoluteMin instanceof Float) {
            result = (float) v;
        } else {
            result = v;
        }
        return (T) result;
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float width() {
        // At least 1, so the touch mapping never divides by zero before layout gives the view a
        // width.
        return Math.max(1, getWidth() - getPaddingRight() - thumbRadius - left());
    }

    private float toScreen(double normalized) {
        return (float) (left() + normalized * width());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(left(), y, left() + width(), y, linePaint);
        if (!singleThumb) {
            canvas.drawCircle(toScreen(normalizedMin), y, thumbRadius, thumbPaint);
        }
        canvas.drawCircle(toScreen(normalizedMax), y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || absoluteMin == null || absoluteMax == null) {
            return false;
        }
        double touched = Math.min(1, Math.max(0, (event.getX() - left()) / width()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is dragged, ties going to the maximum. When both sit on one
                // spot the maximum is taken only for a touch at or right of them while below 1, so
                // thumbs stacked at the right end can still be pulled apart leftwards: both at 1
                // with a touch at 0.9 moves the minimum.
                draggingMax = singleThumb || (normalizedMin == normalizedMax
                        ? normalizedMax < 1 && touched >= normalizedMax
                        : Math.abs(touched - normalizedMax) <= Math.abs(touched - normalizedMin));
                moveThumb(touched);
                if (notifyWhileDragging) {
                    notifyListener();
                }
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(touched);
                if (notifyWhileDragging) {
                    notifyListener();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveThumb(touched);
                // Release and cancel always notify, even with notifyWhileDragging off.
                notifyListener();
                return true;
            default:
                return false;
        }
    }

    private void moveThumb(double touched) {
        if (draggingMax) {
            // Thumbs cannot cross: the maximum stops at the minimum, or at 0 with one thumb, and
            // the minimum stops at the maximum.
            normalizedMax = Math.max(singleThumb ? 0 : normalizedMin, touched);
        } else {
            normalizedMin = Math.min(normalizedMax, touched);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
