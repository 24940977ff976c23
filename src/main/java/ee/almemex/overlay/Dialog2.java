package ee.almemex.overlay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * The app's dialog window. {@link PopupHelper.DialogBuilder} fills it with the shared dialog
 * frame (title, message, content, buttons); screens with their own layout create it directly.
 */
public class Dialog2 extends Dialog {

    public Dialog2(Context context) {
        super(context);
    }

    public Dialog2(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Callers look up views the dialog's layout holds, so the result is not marked nullable. */
    @NonNull
    @Override
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }
}
