/*
 * Collects a volume, a loading direction and an angle, validates them, and hands the results to a
 * ResultCallback. The constructor shows the maximum volume in the user's preferred unit for
 * Field.Density. It restores the last direction and angle from shared preferences and wires the
 * direction spinner, and picking spinner position 2 turns the angle input off. OK runs both
 * validators and keeps the dialog open while either fails. Otherwise it converts the volume back
 * to the base unit, saves direction and angle, reports retval 1 and hides the dialog. Cancel
 * reports retval 0 with zeros.
 */
package ee.almemex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.inject.Injector;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ViewUtils;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;

public class LoadingAlgorithmDialog
{
    private MeasurementFormatter calculator;
    private Context context;
    private ResultCallback callback;
    private Dialog dialog;
    private EditText volumeInput;
    private EditText angleInput;
    private Spinner directionSpinner;
    private int direction;
    /**
     * Held in the preferred unit, rounded to two decimals, and compared directly against what the
     * user types.
     */
    private double maxVolume;
    private String unitLabel;
    /**
     * Starts true and is rewritten only by DirectionSpinnerListener; when false the angle is
     * neither validated, reported nor saved.
     */
    private boolean angleEnabled;

    /**
     * Constructor.
     */
    public LoadingAlgorithmDialog(Context context, Double maxVolume, ResultCallback callback)
    {
        this.calculator = Injector.component().measurementFormatter();
        this.angleEnabled = true;
        this.context = context;
        this.callback = callback;
        this.maxVolume = calculator.toPreferredUnitRounded(maxVolume, Field.Density.INSTANCE, 2);
        this.unitLabel = calculator.preferredUnitLabel(Field.Density.INSTANCE);

        SharedPreferences pref = PreferencesProvider.getPreferences(context);
        // Defaults apply on first use: direction position 0 and a 30 degree angle.
        int lastDirection = pref.getInt("loading_algorithm_direction", 0);
        int lastAngle = pref.getInt("loading_algorithm_angle", 30);

        PopupHelper.DialogBuilder builder = new PopupHelper.DialogBuilder(context , R.layout.fragment_loading_algorithm_dialog);
        // The OK listener closes the dialog itself, and only after validation succeeds.
        builder.setPositiveButton(R.string.ok, false, new VolumeOkListener());
        builder.setNegativeButton(R.string.cancel, true, new VolumeCancelListener());
        dialog = builder.build();

        TextView status = (TextView) dialog.findViewById(R.id.text_status);
        TextView unitView = (TextView) dialog.findViewById(R.id.text_unit);
        volumeInput = (EditText) dialog.findViewById(R.id.ed_volume);
        directionSpinner = (Spinner) dialog.findViewById(R.id.spn_loading_direction);
        angleInput = (EditText) dialog.findViewById(R.id.ed_loading_algorithm_angle);

        // Initialization.
        status.setText(context.getString(R.string.enter_volume_beware_of_max, Double.toString(this.maxVolume)));
        unitView.setText(this.unitLabel);
        angleInput.setText(Integer.toString(lastAngle));
        angleInput.setHint("(1°-90°)");
        ViewUtils.fitDialogWidth(dialog, angleInput);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.loading_directions_array,
                                                                             android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        directionSpinner.setAdapter(adapter);
        // The restored position is set before the listener is attached, so until the listener
        // runs, direction stays 0 and angleEnabled stays true.
        directionSpinner.setSelection(lastDirection);
        directionSpinner.setOnItemSelectedListener(new DirectionSpinnerListener());
    }

    /**
     * Helper function: Validate angle value.
     */
    private boolean validateAngle(String angle)
    {
        boolean error = false;

        // Do not validate, if angle is not enabled.
        //
        if (! angleEnabled)
            return false;

        if (angle.length() == 0) {
            error = true;
            angleInput.setError(context.getString(R.string.cannot_be_blank));
        } else {
            try {
                double value = Double.valueOf(angle);

                if (value > 90) {
                    error = true;
                    String msg = context.getString(R.string.higher_than_max_warning, 90);
                    angleInput.setError(msg);
                } else if (value <= 0) {
                    error = true;
                    String msg = context.getString(R.string.lower_than_min_warning, 0);
                    angleInput.setError(msg);
                } else {
                    angleInput.setError(null);
                }
            } catch (NumberFormatException e) {
                angleInput.setError(context.getString(R.string.invalid_value));
                error = true;
            }
        }

        return error;
    }

    // Validate volume value.
    //
    private boolean validateVolume(String volume)
    {
        boolean error = false;

        if (volume.length() == 0) {
            error = true;
            volumeInput.setError(context.getString(R.string.cannot_be_blank));
        } else {
            try {
                double value = Double.valueOf(volume);

                if (value > this.maxVolume) {
                    error = true;
                    String vs = this.maxVolume + this.unitLabel;
                    String msg = context.getString(R.string.max_volume_error, vs);
                    volumeInput.setError(msg);
                } else if (value == 0) {
                    error = true;
                    volumeInput.setError(context.getString(R.string.cannot_be_zero));
                } else {
                    volumeInput.setError(null);
                }
            } catch (NumberFormatException e) {
                volumeInput.setError(context.getString(R.string.invalid_value));
                error = true;
            }
        }

        return error;
    }

    public void show()
    {
        dialog.show();
    }

    public void hide()
    {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    class VolumeOkListener implements PopupHelper.DialogClickListener
    {
        @Override
        public void onClick(Dialog2 dialog)
        {
            String volumeStr = volumeInput.getText().toString();
            String angleStr = angleInput.getText().toString();

            // Validate.
            //
            boolean volumeValid = ! validateVolume(volumeStr);
            // Both validators run on separate lines, so both fields show their errors at once
            // rather than stopping at the first failure.
            boolean angleValid = ! validateAngle(angleStr);

            if (! volumeValid || ! angleValid)
                return;

            // The text is parsed again, which cannot fail here since validation already parsed it,
            // and is converted from the preferred unit to the base unit for the callback.
            double volume = calculator.toBaseUnit(Double.valueOf(volumeStr), Field.Density.INSTANCE);
            double angle = angleEnabled ? Double.valueOf(angleStr) : 0;
            SharedPreferences pref = PreferencesProvider.getPreferences(context);
            if (angleEnabled)
                pref.edit().putInt("loading_algorithm_angle", (int) Math.ceil(angle)).apply();
            // Direction is saved on every successful OK, including position 2.
            pref.edit().putInt("loading_algorithm_direction", direction).apply();

            if (callback != null)
                callback.onResult(1, true, volume, direction, angle);
            hide();
        }
    }

    class VolumeCancelListener implements PopupHelper.DialogClickListener
    {
        @Override
        public void onClick(Dialog2 dialog)
        {
            // Cancel always reports retval 0 with applied false and zeroed values.
            if (callback != null)
                callback.onResult(0, false, 0d, 0, 0d);
        }
    }

    public interface ResultCallback
    {
        /*
         * If successful, retval=1, otherwise retval=0.
         * successful: applied (true|false)
         * volume: value in base unit.
         * direction: selected position of the loading direction spinner.
         * angle: loading angle in degrees.
         */
        void onResult(int retval, boolean applied, double volume, int direction, double angle);
    }

    public class DirectionSpinnerListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
            // The field mirrors the spinner position and is what OK reports and saves.
            direction = position;

            // Position 2 disables both the angle field and its label and turns off angle
            // validation; any other position re-enables them.
            if (position == 2) {
                dialog.findViewById(R.id.ed_loading_algorithm_angle).setEnabled(false);
                dialog.findViewById(R.id.text_loading_algorithm_angle).setEnabled(false);
                angleEnabled = false;
            } else {
                dialog.findViewById(R.id.ed_loading_algorithm_angle).setEnabled(true);
                dialog.findViewById(R.id.text_loading_algorithm_angle).setEnabled(true);
                angleEnabled = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
    }
}
