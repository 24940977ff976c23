/*
 * Collects help bubbles first, then shows them on a dimmed full-size layer over the screen. show
 * adds the layer and its bubbles to the container, and placement waits until the layer has been
 * laid out. hide takes the layer off but keeps the hints for a later show; dismiss, which a tap on
 * the layer runs, also forgets them.
 */
package ee.almemex.overlay;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ee.almemex.R;

/**
 * A dimmed layer over a screen with help bubbles placed by fractions of the screen size. A tap
 * anywhere closes it.
 */
public class HelpOverlay {
    private final Context context;
    private final ViewGroup container;
    private final FrameLayout layer;
    private final List<Hint> hints = new ArrayList<>();
    private boolean showing = false;

    private static class Hint {
        final TextView view;
        final float xFrac;
        final float yFrac;
        final View anchor;
        /**
         * When set, the point is the bubble's top-left corner rather than its centre.
         */
        final boolean corner;

        Hint(TextView view, float xFrac, float yFrac, View anchor, boolean corner) {
            this.view = view;
            this.xFrac = xFrac;
            this.yFrac = yFrac;
            this.anchor = anchor;
            this.corner = corner;
        }
    }

    public HelpOverlay(Context context, View root) {
        this.context = context;
        // A root that is not a ViewGroup cannot hold the layer, so its root view holds it instead.
        this.container = root instanceof ViewGroup ? (ViewGroup) root : (ViewGroup) root.getRootView();
        layer = new FrameLayout(context);
        layer.setId(R.id.help_overlay);
        layer.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // A clickable layer takes every touch, so the screen beneath can't be used while it shows.
        layer.setClickable(true);
        layer.setOnClickListener(v -> dismiss());
    }

    /**
     * The hint's centre goes to the given fractions of the screen width and height.
     */
    public void addHint(float xFrac, float yFrac, String text) {
        addHint(xFrac, yFrac, text, null);
    }

    /**
     * With an anchor, the fractions are an offset from the anchor's centre, so negative values
     * place the hint to the left of or above it.
     */
    public void addHint(float xFrac, float yFrac, String text, View anchor) {
        // A hint added while the overlay shows appears only after hide and a later show.
        hints.add(new Hint(createHintView(text), xFrac, yFrac, anchor, false));
    }

    /**
     * The hint's top-left corner goes to the given fractions of the screen size.
     */
    public void addCornerHint(float xFrac, float yFrac, String text) {
        hints.add(new Hint(createHintView(text), xFrac, yFrac, null, true));
    }

    private TextView createHintView(String text) {
        TextView hintView = (TextView) LayoutInflater.from(context).inflate(R.layout.widget_tutorial_hint, layer, false);
        hintView.setText(text);
        return hintView;
    }

    public void show() {
        if (showing) {
            return;
        }
        showing = true;
        // Width and height are zero until the layer is laid out, so placement is posted to run
        // after layout.
        container.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (Hint hint : hints) {
            layer.addView(hint.view);
        }
        layer.bringToFront();
        layer.post(this::placeHints);
    }

    private void placeHints() {
        int width = layer.getWidth();
        int height = layer.getHeight();
        int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.tutorial_hint_max_width);
        for (Hint hint : hints) {
            TextView view = hint.view;
            // The width is capped at the hint maximum so long text wraps, and the height is left
            // free.
            view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            float x = width * hint.xFrac;
            float y = height * hint.yFrac;
            if (hint.anchor != null) {
                int[] anchorPos = new int[2];
                int[] layerPos = new int[2];
                hint.anchor.getLocationInWindow(anchorPos);
                layer.getLocationInWindow(layerPos);
                // For example, on a 1000 by 2000 layer, fractions (-0.1, 0) with a 200 by 100
                // anchor at (600, 400) in the layer give (-100 + 600 + 100, 0 + 400 + 50) = (600,
                // 450) before centring.
                x += anchorPos[0] - layerPos[0] + hint.anchor.getWidth() / 2f;
                y += anchorPos[1] - layerPos[1] + hint.anchor.getHeight() / 2f;
            }
            if (!hint.corner) {
                x -= view.getMeasuredWidth() / 2f;
                y -= view.getMeasuredHeight() / 2f;
            }
            // The clamp keeps the bubble inside the layer, and a bubble wider than the layer
            // starts at 0.
            view.setX(Math.max(0, Math.min(x, width - view.getMeasuredWidth())));
            view.setY(Math.max(0, Math.min(y, height - view.getMeasuredHeight())));
        }
    }

    public void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        // The bubbles leave the layer here so that a later show can add the same views again.
        layer.removeAllViews();
        container.removeView(layer);
    }

    public void dismiss() {
        hide();
        hints.clear();
    }

    public boolean isShowing() {
        return showing;
    }
}
