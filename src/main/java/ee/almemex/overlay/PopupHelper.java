package ee.almemex.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ee.almemex.R;

/**
 * Builds the app's dialogs ({@link Dialog2}) and its small text popups.
 */
public class PopupHelper {

    /** A dialog button's action; the dialog it belongs to is passed in. */
    public interface DialogClickListener {
        void onClick(Dialog2 dialog);
    }

    /**
     * Fills one {@link Dialog2} with the shared frame: an optional title and message, an optional
     * content view (a layout or a given view) and up to three buttons. The dialog exists from the
     * start, so the content's views can be looked up before {@link #build()}.
     */
    public static class DialogBuilder {
        private final Context context;
        private final Dialog2 dialog;
        private final View root;
        private final TextView titleView;
        private final TextView messageView;
        private final View contentView;
        private final View buttonBar;
        private final Button positiveButton;
        private final Button negativeButton;
        private final Button neutralButton;

        public DialogBuilder(Context context) {
            this(context, (View) null);
        }

        public DialogBuilder(Context context, int layoutRes) {
            this(context, LayoutInflater.from(context).inflate(layoutRes, null, false));
        }

        public DialogBuilder(Context context, View content) {
            this.context = context;
            dialog = new Dialog2(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            root = LayoutInflater.from(context).inflate(R.layout.popup_dialog, null, false);
            titleView = root.findViewById(R.id.popup_title);
            FrameLayout contentFrame = root.findViewById(R.id.popup_content);
            buttonBar = root.findViewById(R.id.popup_buttons);
            positiveButton = root.findViewById(R.id.popup_positive);
            negativeButton = root.findViewById(R.id.popup_negative);
            neutralButton = root.findViewById(R.id.popup_neutral);
            contentView = content;
            if (content != null) {
                contentFrame.addView(content, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A content layout that is itself a text view takes the message; others get the frame's.
            if (content instanceof TextView) {
                messageView = (TextView) content;
            } else {
                messageView = root.findViewById(R.id.popup_message);
            }
            dialog.setContentView(root);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        public DialogBuilder setTitle(int titleRes) {
            titleView.setText(titleRes);
            titleView.setVisibility(View.VISIBLE);
            return this;
        }

        public DialogBuilder setMessage(int messageRes) {
            return setMessage(context.getString(messageRes));
        }

        public DialogBuilder setMessage(String message) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            return this;
        }

        /** Sets the text of a view of the content layout. */
        public DialogBuilder setText(int viewId, String text) {
            ((TextView) findView(viewId)).setText(text);
            return this;
        }

        public View findView(int viewId) {
            return root.findViewById(viewId);
        }

        public DialogBuilder setPositiveButton(int textRes, boolean dismiss, DialogClickListener listener) {
            return setPositiveButton(context.getString(textRes), dismiss, listener);
        }

        public DialogBuilder setPositiveButton(String text, boolean dismiss, DialogClickListener listener) {
            bindButton(positiveButton, text, dismiss, listener);
            return this;
        }

        public DialogBuilder setNegativeButton(int textRes, boolean dismiss, DialogClickListener listener) {
            bindButton(negativeButton, context.getString(textRes), dismiss, listener);
            return this;
        }

        public DialogBuilder setNeutralButton(int textRes, boolean dismiss, DialogClickListener listener) {
            bindButton(neutralButton, context.getString(textRes), dismiss, listener);
            return this;
        }

        /** The button is run by its listener first; then, when dismiss is set, the dialog closes. */
        private void bindButton(Button button, String text, boolean dismiss, DialogClickListener listener) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(dialog);
                }
                if (dismiss) {
                    dialog.dismiss();
                }
            });
        }

        public Button getPositiveButton() {
            return positiveButton;
        }

        public Button getNegativeButton() {
            return negativeButton;
        }

        public View getContentView() {
            return contentView;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            dialog.setCanceledOnTouchOutside(cancel);
            return this;
        }

        /** Makes the dialog cancelable or not and runs onCancel when it is cancelled (back, outside). */
        public DialogBuilder setOnCancel(boolean cancelable, Runnable onCancel) {
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(d -> onCancel.run());
            return this;
        }

        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
            return this;
        }

        public Dialog2 build() {
            return dialog;
        }

        public Dialog2 show() {
            dialog.show();
            return dialog;
        }
    }

    /** A message with an OK button that closes it. */
    public static Dialog2 createMessage(Context context, String message, boolean cancelable) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, true, null);
        builder.setCancelable(cancelable);
        return builder.build();
    }

    public static Dialog2 createMessage(Context context, int messageRes, boolean cancelable) {
        return createMessage(context, context.getString(messageRes), cancelable);
    }

    public static Dialog2 createTitledMessageDialog(Context context, String title, String message,
                                                    boolean cancelable) {
        Dialog2 dialog = createMessage(context, message, cancelable);
        TextView titleView = dialog.findViewById(R.id.popup_title);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return dialog;
    }

    /** A question with Cancel and OK; the listener runs on OK. */
    public static Dialog2 createConfirmDialog(Context context, String message, DialogClickListener onConfirm) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, true, null);
        builder.setPositiveButton(R.string.ok, true, onConfirm);
        return builder.build();
    }

    public static Dialog2 createConfirmDialog(Context context, int messageRes, DialogClickListener onConfirm) {
        return createConfirmDialog(context, context.getString(messageRes), onConfirm);
    }

    public static Dialog2 showDialog(Activity activity, int messageRes, DialogClickListener onConfirm) {
        Dialog2 dialog = createConfirmDialog(activity, messageRes, onConfirm);
        dialog.show();
        return dialog;
    }

    /**
     * Says which permissions a job needs. When the user has denied them for good, a Settings button
     * opens the app's system settings, the only place left to grant them.
     */
    public static Dialog2 showPermissionPopup(Context context, int messageRes, boolean permanentlyDenied) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.setMessage(messageRes);
        builder.setPositiveButton(R.string.ok, true, null);
        if (permanentlyDenied) {
            builder.setNegativeButton(R.string.settings, true, dialog -> openAppSettings(context));
        }
        return builder.show();
    }

    private static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    public static void dismiss(Dialog2 dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** A small text bubble, shown with {@link #showTimed(PopupWindow, View, int)}. */
    public static PopupWindow createPopup(Context context, String text) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.popup_text, null, false);
        textView.setText(text);
        PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        return popup;
    }

    /** Shows the popup below the anchor and closes it after the given time. */
    public static void showTimed(PopupWindow popup, View anchor, int millis) {
        popup.showAsDropDown(anchor);
        anchor.postDelayed(() -> {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }, millis);
    }

    public static Toast makeToast(Context context, int textRes, boolean longDuration) {
        return Toast.makeText(context, textRes, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
