/*
 * A row of two equally wide text options, single and panorama, where the selected one is fully
 * opaque and the other half faded. Taps only report which option was hit; the shown mode changes
 * only when the owner calls setSingleMode or setPanoMode, and isPanoMode reads that shown state.
 * It starts in single mode.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ee.almemex.R;

/**
 * Two-state switch between single-picture and panorama capture. A tap reports the chosen mode;
 * the owner then shows it with setSingleMode / setPanoMode.
 */
public class CaptureModeToggle extends LinearLayout {

    public interface OnModeClickListener {
        void onSingleModeClick(CaptureModeToggle view);

        void onPanoModeClick(CaptureModeToggle view);
    }

    private final TextView singleText;
    private final TextView panoText;
    private OnModeClickListener listener;

    public CaptureModeToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        singleText = createOption(context, R.string.capture_mode_single);
        panoText = createOption(context, R.string.capture_mode_pano);
        singleText.setId(R.id.captureModeSingle);
        panoText.setId(R.id.captureModePano);
        // Clicks leave the selection as it is, so a tap the owner ignores changes nothing on
        // screen.
        singleText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSingleModeClick(this);
            }
        });
        panoText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPanoModeClick(this);
            }
        });
        setSingleMode();
    }

    private TextView createOption(Context context, int text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        // 8 dp in pixels: on a density 3 screen the padding is 24 px.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // Width 0 with weight 1 on both options splits the row into halves whatever their text.
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return view;
    }

    public void setOnModeClickListener(OnModeClickListener listener) {
        this.listener = listener;
    }

    public void setSingleMode() {
        singleText.setSelected(true);
        panoText.setSelected(false);
        singleText.setAlpha(1f);
        panoText.setAlpha(0.5f);
    }

    public void setPanoMode() {
        singleText.setSelected(false);
        panoText.setSelected(true);
        singleText.setAlpha(0.5f);
        panoText.setAlpha(1f);
    }

    public boolean isPanoMode() {
        // The selected flag is set only by setSingleMode and setPanoMode, so this follows the last
        // of those calls.
        return panoText.isSelected();
    }
}
