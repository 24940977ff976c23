/*
 * Asks for a random validation period and saves it in shared preferences under
 * "random_validation_period". Blank input or zero removes that key, and the PeriodListener is then
 * told the new value. The prompt around the input box comes from a single string resource. It is
 * formatted with the marker number 555 and split at that marker, so the text before and after the
 * number goes into two labels on either side of the EditText.
 */
package ee.almemex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ViewUtils;

public class RandomValidationDialog
{
    private Context context;
    private EditText periodInput;
    private Dialog dialog;
    private PeriodListener listener;

    public RandomValidationDialog(Context context, PeriodListener pl)
    {
        this.context = context;
        this.listener = pl;

        PopupHelper.DialogBuilder builder = new PopupHelper.DialogBuilder(context, R.layout.fragment_random_validation_dialog);
        builder.setPositiveButton(R.string.ok, false, new PeriodOkListener());
        // Cancel has no listener, so it neither saves nor notifies.
        builder.setNegativeButton(R.string.cancel, true, null);
        builder.setTitle(R.string.random_validation_frequency_label);

        dialog = builder.build();

        int period = 555;
        String msg = context.getString(R.string.random_validation_period, period);
        // The formatted text must contain "555" exactly once inside the sentence; if it contains
        // none, parts has one element and parts[1] below throws.
        String[] parts = msg.split("555");

        TextView beginning = (TextView) dialog.findViewById(R.id.text_period_beginning);
        beginning.setText(parts[0]);

        TextView ending = (TextView) dialog.findViewById(R.id.text_period_ending);
        ending.setText(parts[1]);

        periodInput = (EditText) dialog.findViewById(R.id.ed_period);
        ViewUtils.fitDialogWidth(dialog, periodInput);
    }

    /**
     * Save the period to user preferences.
     *
     * @param period period
     */
    private void savePeriod(Integer period)
    {
        if (period == null || period == 0)
            PreferencesProvider.getPreferences(context).edit().remove("random_validation_period").apply();
        else
            PreferencesProvider.getPreferences(context).edit().putInt("random_validation_period", period).apply();

        if (listener != null)
            listener.onPeriodChanged(period);
    }

    public void hide()
    {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    public void show()
    {
        dialog.show();
    }

    /** Callback "Ok" listener for the dialog. */
    class PeriodOkListener implements PopupHelper.DialogClickListener
    {
        @Override
        public void onClick(Dialog2 dialog)
        {
            String value = periodInput.getText().toString();
            Integer period = null;

            // Empty input leaves period null, which clears the stored setting.
            if (value.length() > 0) {
                try {
                    // Only whole numbers parse; "1.5" or "abc" shows an error and returns early,
                    // keeping the dialog open with nothing saved.
                    period = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    periodInput.setError(context.getString(R.string.invalid_value));
                    return;
                }
            }

            savePeriod(period);
            hide();
        }
    };

    public interface PeriodListener
    {
        void onPeriodChanged(Integer period);
    }
}
