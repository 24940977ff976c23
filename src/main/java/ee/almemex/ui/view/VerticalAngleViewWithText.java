/*
 * Inflates a layout holding an angle view, a label and a value text, and keeps them in step with
 * one setAngle call. When active, the label takes the active color and the value is hidden. When
 * inactive, the label takes the inactive color and the value shows the text for a negative or a
 * positive angle. If a maximum width is set and that text measures wider, its spaces become line
 * breaks.
 */
package ee.almemex.ui.view;

import ee.almemex.R;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ee.almemex.util.DeviceUtils;

public class VerticalAngleViewWithText extends LinearLayout {

    private VerticalAngleView angleView;
    private TextView labelView;
    private TextView valueView;
    /**
     * Null until setMaxWidth is called; while null, the value text is never wrapped.
     */
    private Integer maxWidth;

    public VerticalAngleViewWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.vertical_angle_view_with_text, this);
        angleView = (VerticalAngleView) findViewById(R.id.vertical_angle_view);
        labelView = (TextView) findViewById(R.id.angle_label);
        valueView = (TextView) findViewById(R.id.angle_value);
        DeviceUtils.isPhone(context);
    }

    public void setAngle(double leaningAngle, boolean active) {
        angleView.setAngle(leaningAngle, active);
        if (active) {
            // INVISIBLE rather than GONE keeps the value's space, so the layout does not shift
            // when the state toggles.
            valueView.setVisibility(INVISIBLE);
            labelView.setTextColor(getResources().getColor(R.color.angle_active));
        } else {
            labelView.setTextColor(getResources().getColor(R.color.angle_inactive));
            valueView.setVisibility(VISIBLE);
            // Only the sign matters, and zero counts as positive.
            String value = getContext().getString(leaningAngle < 0.0 ? R.string.negative_angle_text : R.string.positive_angle_text);
            if (maxWidth != null) {
                // Wrap onto several lines when the text is wider than allowed
                Rect textBounds = new Rect();
                valueView.getPaint().getTextBounds(value, 0, value.length(), textBounds);
                if (textBounds.width() > maxWidth) {
                    // Every space becomes a line break, so a three-word text becomes three lines.
                    value = value.replace(' ', '\n');
                }
            }
            valueView.setText(value);
        }
    }

    public void setMaxWidth(int maxValueWidth) {
        // Takes effect on the next inactive setAngle call.
        this.maxWidth = maxValueWidth;
    }
}
