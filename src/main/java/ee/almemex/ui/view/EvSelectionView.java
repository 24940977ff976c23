package ee.almemex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner of the camera's exposure compensation steps (EV values).
 */
public class EvSelectionView extends Spinner {

    public EvSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DROPDOWN);
    }
}
