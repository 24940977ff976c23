/*
 * An image button that keeps its own checked flag and shows the torch_on or torch_off icon to
 * match it. A click toggles the flag through the inner ClickListener and then tells the registered
 * ToggleListener the new value. The flag survives instance-state saving through the nested
 * SavedState parcelable, which writes it after the superclass state and reads it back in the same
 * order.
 */
package ee.almemex.ui.view;

import ee.almemex.R;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;


/**
 * Toggle button for toggling torch on/off.
 */
public class TorchToggleButton extends AppCompatImageButton implements Checkable {

    public static interface ToggleListener {

        /**
         * Called only from a click, after the flag has flipped; setChecked, toggle and state
         * restoration do not call it.
         */
        void onCheckedChanged(TorchToggleButton view, boolean checked);
    }

    private boolean checked;
    private ToggleListener listener;

    public TorchToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        // Also sets the initial icon, because setChecked always calls updateIcon.
        setChecked(false);
        setOnClickListener(new ClickListener());
    }

    private void updateIcon() {
        if (checked) {
            setImageResource(R.drawable.torch_on);
        } else {
            setImageResource(R.drawable.torch_off);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state having come from this class's onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        setChecked(savedState.checked);
        super.onRestoreInstanceState(savedState.getSuperState());
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Stored next to the superclass state so that both are restored together.
        savedState.checked = isChecked();
        return savedState;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateIcon();
    }

    public void setOnCheckedChangeListener(ToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        boolean checked;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read as an int in the same position writeToParcel writes it, after the superclass
            // fields; any nonzero value means checked.
            checked = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written as 1 or 0 after the superclass fields; the Parcel constructor depends on
            // this order.
            out.writeInt(checked ? 1 : 0);
        }
    }

    class ClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Toggled before notifying, so the listener receives the new state.
            toggle();
            if (listener != null) {
                listener.onCheckedChanged(TorchToggleButton.this, checked);
            }
        }
    }
}
