/*
 * Lets the user choose the app language from the supported locales in a spinner and applies it.
 * The constructor builds the dialog, fills the spinner with locale names and preselects the
 * current locale. OK on a different locale applies it and reports window state 0. OK on the same
 * locale and Cancel both report 1.
 */
package ee.almemex.dialogs;

import ee.almemex.R;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.widget.Spinner;

import ee.almemex.locale.LocaleHelper;
import ee.almemex.locale.SupportedLocale;
import ee.almemex.util.FilterableAdapter;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper.DialogBuilder;
import ee.almemex.overlay.PopupHelper.DialogClickListener;

import java.util.List;

public class UnitSpinnerDialog {
	private Context context;
	private UnitCallback callback;
	private Dialog dialog;
	private Spinner spinner;

	@SuppressLint("InflateParams")
	public UnitSpinnerDialog(Context context, UnitCallback callback) {
		this.context = context;
		this.callback = callback;

		DialogBuilder builder = new DialogBuilder(context, R.layout.dialog_spinner);
		builder.setTitle(R.string.language);
		builder.setPositiveButton(R.string.ok, true, new SpinnerOkListener());
		builder.setNegativeButton(R.string.cancel, true, new SpinnerCancelListener());

		dialog = builder.build();

		List<SupportedLocale> supportedLocales = LocaleHelper.getSupportedLocales();
		UnitSpinnerAdapter adapter = new UnitSpinnerAdapter(context, false, supportedLocales);
		spinner = (Spinner) dialog.findViewById(R.id.spn_dialog_spinner);
		spinner.setAdapter(adapter);
		// indexOf falls back to position 0, so a current locale not in the list preselects the
		// first entry.
		spinner.setSelection(adapter.indexOf(LocaleHelper.getCurrentLocale(context)));
	}

	public void show() {
		dialog.show();
	}

	public class UnitSpinnerAdapter extends FilterableAdapter<SupportedLocale> {
		UnitSpinnerAdapter(Context context, boolean usesPrompt, List<SupportedLocale> objects) {
			super(context, usesPrompt, objects);
		}

		@Override
		protected String itemToString(SupportedLocale locale) {
			// Items are shown by their localized name resource, not by a locale code.
			return UnitSpinnerDialog.this.context.getString(locale.getNameResId());
		}

		public int indexOf(SupportedLocale supportedLocale) {
			for (int i = 0; i < getCount(); ++i)
				if (getItem(i).equals(supportedLocale))
					return i;
			return 0;
		}
	}

	class SpinnerCancelListener implements DialogClickListener {
		@Override
		public void onClick(Dialog2 dialog) {
			if (callback != null)
				callback.onUnitSelected(1);
		}
	}

	class SpinnerOkListener implements DialogClickListener {
		@Override
		public void onClick(Dialog2 dialog) {
			SupportedLocale selected = (SupportedLocale) spinner.getSelectedItem();
			SupportedLocale current = LocaleHelper.getCurrentLocale(context);

			// Only an actual change calls setLocale and reports 0, which lets the caller tell a
			// changed language from a no-op.
			if (!selected.equals(current)) {
				LocaleHelper.setLocale(context, selected);
				if (callback != null)
					callback.onUnitSelected(0);
			} else {
				if (callback != null)
					callback.onUnitSelected(1);
			}
		}
	}

	public interface UnitCallback {
		void onUnitSelected(int windowState);
	}
}
