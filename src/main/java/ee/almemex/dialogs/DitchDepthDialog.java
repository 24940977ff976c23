/*
 * Asks the user for a ditch depth as a whole number in the preferred depth unit and hands it to a
 * callback. The constructor builds the dialog at once and shows the unit label beside the input.
 * OK validates the input and reports (true, depth), while Cancel reports (false, 0).
 */
package ee.almemex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.inject.Injector;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.color.Field.Depth;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper.DialogBuilder;
import ee.almemex.overlay.PopupHelper.DialogClickListener;

public class DitchDepthDialog {
	private Context context;
	private Dialog dialog;
	private DepthCallback callback;
	private EditText depthInput;
	private MeasurementFormatter settings = Injector.component().measurementFormatter();

	public DitchDepthDialog(Context context, DepthCallback callback) {
		this.context = context;
		this.callback = callback;

		String depthUnit = settings.preferredUnitLabel(Depth.INSTANCE);

		DialogBuilder builder = new DialogBuilder(context,
				R.layout.fragment_ditch_depth_dialog);
		// OK is registered with false, unlike Cancel. Its listener calls hide() itself only once
		// the input passes validation, so invalid input keeps the dialog open.
		builder.setPositiveButton(R.string.ok, false, new DepthOkListener());
		builder.setNegativeButton(R.string.cancel, true, new DepthCancelListener());

		dialog = builder.build();
		depthInput = (EditText) dialog.findViewById(R.id.ed_ditch_depth);
		TextView unitText = (TextView) dialog.findViewById(R.id.text_unit);
		unitText.setText(depthUnit);
	}

	public void hide() {
		if (dialog.isShowing())
			dialog.dismiss();
	}

	public void show() {
		dialog.show();
	}

	class DepthCancelListener implements DialogClickListener {
		@Override
		public void onClick(Dialog2 dialog) {
			if (callback != null)
				callback.onDepthResult(false, 0);
		}
	}

	class DepthOkListener implements DialogClickListener {
		@Override
		public void onClick(Dialog2 dialog) {
			String rawValue = depthInput.getText().toString();
			int depthValue = 0;
			String errorMessage = null;

			boolean error = false;
			if (rawValue.length() == 0) {
				errorMessage = context.getString(R.string.cannot_be_blank);
				error = true;
			} else {
				try {
					Depth depth = Depth.INSTANCE;
					// The limit is the depth field's primary scale truncated to int. For example,
					// a limit of 300 rejects "350" and shows the limit and unit in the message.
					int maxDepth = (int) settings.primaryScale(depth);
					// Integer.valueOf rejects decimals such as "1.5" with NumberFormatException.
					// Negative numbers parse and pass the limit check.
					depthValue = Integer.valueOf(rawValue);
					if (depthValue > maxDepth) {
						String unit = settings.preferredUnitLabel(depth);
						errorMessage = context.getString(R.string.max_depth_error, maxDepth + unit);
						error = true;
					} else {
						errorMessage = null;
					}
				} catch (NumberFormatException e) {
					errorMessage = context.getString(R.string.invalid_value);
					error = true;
				}
			}

			// Setting null for a valid value clears any error left from an earlier attempt.
			depthInput.setError(errorMessage);
			if (error)
				return;

			if (callback != null)
				callback.onDepthResult(true, depthValue);

			hide();
		}
	}

	public interface DepthCallback {
		void onDepthResult(boolean ok, int result);
	}
}
