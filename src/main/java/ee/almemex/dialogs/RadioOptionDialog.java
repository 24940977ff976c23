/*
 * Lets the user pick the storage location from a radio list and saves the chosen path. The
 * constructor adds one button per storage option and pre-checks the one whose path equals the
 * current storage path. The group's change listener tracks the choice in selectedIndex. OK stores
 * that option's path and reports window state 1, while Cancel reports 0.
 */
package ee.almemex.dialogs;

import ee.almemex.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ee.almemex.util.PathDescription;
import ee.almemex.util.StorageKt;
import ee.almemex.util.ViewUtils;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper.DialogBuilder;
import ee.almemex.overlay.PopupHelper.DialogClickListener;

import java.util.List;

public class RadioOptionDialog {
	private Context context;
	private OptionCallback callback;
	private RadioGroup radioGroup;
	private Dialog2 dialog;
	/**
	 * Index into options. It stays 0 when no option matches the current path.
	 */
	private int selectedIndex;
	private final List<PathDescription> options;

	@SuppressLint("InflateParams")
	public RadioOptionDialog(Context context, OptionCallback callback) {
		this.context = context;
		this.callback = callback;

		DialogBuilder builder = new DialogBuilder(context, R.layout.dialog_radio_group);
		builder.setTitle(R.string.storage_location);
		builder.setPositiveButton(R.string.ok, true, new RadioOkListener());
		builder.setNegativeButton(R.string.cancel, true, new RadioCancelListener());

		dialog = builder.build();
		radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_group);
		options = StorageKt.getStorageOptions(context);
		String currentPath = StorageKt.getStoragePath(context);

		for (int i = 0; i < options.size(); i++) {
			PathDescription pathDescription = options.get(i);
			RadioButton button = createRadioButton(pathDescription.getDescription(), i);
			if (currentPath.equals(pathDescription.getPath())) {
				button.setChecked(true);
				selectedIndex = i;
			}
			radioGroup.addView(button);
		}

		ViewUtils.fitDialogWidth(dialog, radioGroup);
		// The listener is attached after the loop, so the initial check does not go through
		// onOptionChecked; selectedIndex was already set inside the loop.
		radioGroup.setOnCheckedChangeListener((group, id) -> onOptionChecked(group, id));
	}

	private RadioButton createRadioButton(String text, int id) {
		LayoutInflater inflater = LayoutInflater.from(context);
		RadioButton result = (RadioButton) inflater.inflate(R.layout.item_radio_button, radioGroup, false);
		result.setText(text);
		// The view id is the option's list index, so the id passed to the change listener can be
		// used directly as an index into options.
		result.setId(id);
		return result;
	}

	private void onOptionChecked(RadioGroup group, int id) {
		selectedIndex = id;
	}

	public void show() {
		dialog.show();
	}

	class RadioOkListener implements DialogClickListener {
		@Override
		public void onClick(Dialog2 dialog) {
			dialog.dismiss();
			String selectedPath = options.get(selectedIndex).getPath();
			StorageKt.setStoragePath(context, selectedPath);
			if (callback != null) {
				callback.onOptionSelected(selectedIndex, 1);
			}
		}
	}

	class RadioCancelListener implements DialogClickListener {
		@Override
		public void onClick(Dialog2 dialog) {
			dialog.dismiss();
			if (callback != null) {
				// Cancel reports the index last checked, even when it differs from the saved path.
				callback.onOptionSelected(selectedIndex, 0);
			}
		}
	}

	public interface OptionCallback {
		void onOptionSelected(int id, int windowState);
	}
}
