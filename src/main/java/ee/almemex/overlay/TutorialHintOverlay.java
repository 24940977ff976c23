/*
 * Places inflated tutorial hint bubbles over a container at fractional positions. Each hint is
 * centred on its point and clamped so it stays inside the container. A hint's size is measured
 * before it is added, and placement waits for a layout pass while the container has no width.
 * Every added hint is kept in hintViews so clearHints can remove them all.
 */
package ee.almemex.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ee.almemex.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialHintOverlay {
    private Context context;
    private ViewGroup container;
    private List<TextView> hintViews;
    /**
     * Most recent hint; each showHint call overwrites it.
     */
    private TextView hintView;

    public TutorialHintOverlay(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
        this.hintViews = new ArrayList<>();
    }

    private static int clamp(int x, int lo, int hi) {
        // When lo exceeds hi, as for a hint wider than the view, hi wins: clamp(50, 100, 80) gives
        // 80.
        return Math.min(Math.max(x, lo), hi);
    }

    private void placeHint(TextView hintView, View view, float xCoef, float yCoef, int halfWidth, int halfHeight) {
        // The centre point is a fraction of the view size, clamped by the half sizes: width 1000,
        // xCoef 0.95 and halfWidth 100 give 950, clamped to 900, so the hint's left edge is 800.
        int x = (int) (view.getWidth() * xCoef);
        x = clamp(x, halfWidth, view.getWidth() - halfWidth);
        int y = (int) (view.getHeight() * yCoef);
        y = clamp(y, halfHeight, view.getHeight() - halfHeight);

        hintView.setX(x - halfWidth);
        hintView.setY(y - halfHeight);
    }

    public void clearHints() {
        for (TextView view :hintViews) {
            container.removeView(view);
        }

        hintViews.clear();
    }

    public void showHint(String text, final float xCoef, final float yCoef) {
        if (xCoef > 1 || xCoef < 0 || yCoef > 1 || yCoef < 0)
            throw new IllegalArgumentException("Coef values must be between 0 and 1");

        hintView = (TextView) LayoutInflater.from(context).inflate(R.layout.widget_tutorial_hint, null);
        hintView.setText(text);

        int hintMaxWidth = context.getResources().getDimensionPixelSize(ee.almemex.R.dimen.tutorial_hint_max_width);
        // Measuring before layout, capped at the maximum width with unrestricted height, gives the
        // half sizes used for placement.
        hintView.measure(View.MeasureSpec.makeMeasureSpec(hintMaxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int halfWidth = hintView.getMeasuredWidth() / 2;
        final int halfHeight = hintView.getMeasuredHeight() / 2;

        container.addView(hintView);
        hintViews.add(hintView);

        if (container.getWidth() == 0) {
            // A local final copy is needed because the listener runs later, when hintView may
            // already refer to a newer hint.
            final TextView hint = hintView;
            // If container layout is not ready then we cannot calculate correct hint position.
            // Cause of that delay - wait for next layout pass to happen before doing placement calculations.
            container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    placeHint(hint, v, xCoef, yCoef, halfWidth, halfHeight);
                    // The listener is removed after the first layout, so placement happens once.
                    v.removeOnLayoutChangeListener(this);
                }
            });
        } else {
            placeHint(hintView, container, xCoef, yCoef, halfWidth, halfHeight);
        }
    }
}
