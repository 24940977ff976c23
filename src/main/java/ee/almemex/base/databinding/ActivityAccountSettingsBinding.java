/*
 * Holds typed references to the views of the account settings layout, so callers do not search for
 * them by id. inflate builds the layout and passes its root to bind. bind looks up each required
 * view in turn and builds the binding only if every one is found. The first missing id stops the
 * lookup and throws with that id's resource name. The root must be a LinearLayout, because bind
 * casts it to one.
 */
package ee.almemex.base.databinding;

import ee.almemex.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


/**
 * Account settings layout view binding.
 */
public final class ActivityAccountSettingsBinding {
  /**
   * Kept private and handed out through getRoot, so callers reach the root only as the whole
   * layout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final LinearLayout topLayout;

  @NonNull
  public final LinearLayout badgeLayout;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final LinearLayout statsLayout;

  @NonNull
  public final LinearLayout layoutUnitPreference;

  @NonNull
  public final LinearLayout infoLayout;

  @NonNull
  public final CheckBox checkboxUploadWifiOnly;

  @NonNull
  public final CheckBox checkboxSyncWifiOnly;

  @NonNull
  public final LinearLayout layoutRandomValidation;

  @NonNull
  public final LinearLayout layoutUnitSystemAndPreference;

  /**
   * Typed as a plain View, so a view of any class with this id satisfies the lookup.
   */
  @NonNull
  public final View viewUnitSystemSeparator;

  @NonNull
  public final TextView textUnitSystemValue;

  @NonNull
  public final TextView textUnitPreferenceValue;

  @NonNull
  public final TextView textUniqueIdValue;

  @NonNull
  public final TextView textStorageLocationValue;

  @NonNull
  public final TextView textLanguageButton;

  @NonNull
  public final TextView textRandomValidationValue;

  @NonNull
  public final TextView textEmailValue;

  /**
   * Private so that a binding is only made through bind, after every view has been found.
   */
  private ActivityAccountSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton menuButton,
      @NonNull LinearLayout topLayout,
      @NonNull LinearLayout badgeLayout,
      @NonNull LinearLayout contentLayout,
      @NonNull LinearLayout statsLayout,
      @NonNull LinearLayout layoutUnitPreference,
      @NonNull LinearLayout infoLayout,
      @NonNull CheckBox checkboxUploadWifiOnly,
      @NonNull CheckBox checkboxSyncWifiOnly,
      @NonNull LinearLayout layoutRandomValidation,
      @NonNull LinearLayout layoutUnitSystemAndPreference,
      @NonNull View viewUnitSystemSeparator,
      @NonNull TextView textUnitSystemValue,
      @NonNull TextView textUnitPreferenceValue,
      @NonNull TextView textUniqueIdValue,
      @NonNull TextView textStorageLocationValue,
      @NonNull TextView textLanguageButton,
      @NonNull TextView textRandomValidationValue,
      @NonNull TextView textEmailValue) {
    this.rootView = rootView;
    this.menuButton = menuButton;
    this.topLayout = topLayout;
    this.badgeLayout = badgeLayout;
    this.contentLayout = contentLayout;
    this.statsLayout = statsLayout;
    this.layoutUnitPreference = layoutUnitPreference;
    this.infoLayout = infoLayout;
    this.checkboxUploadWifiOnly = checkboxUploadWifiOnly;
    this.checkboxSyncWifiOnly = checkboxSyncWifiOnly;
    this.layoutRandomValidation = layoutRandomValidation;
    this.layoutUnitSystemAndPreference = layoutUnitSystemAndPreference;
    this.viewUnitSystemSeparator = viewUnitSystemSeparator;
    this.textUnitSystemValue = textUnitSystemValue;
    this.textUnitPreferenceValue = textUnitPreferenceValue;
    this.textUniqueIdValue = textUniqueIdValue;
    this.textStorageLocationValue = textStorageLocationValue;
    this.textLanguageButton = textLanguageButton;
    this.textRandomValidationValue = textRandomValidationValue;
    this.textEmailValue = textEmailValue;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated without attaching, so the returned root is the layout itself rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_account_settings, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountSettingsBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below, and only a complete
    // set of views reaches the return.
    missingId: {
      id = R.id.menuButton;
      ImageButton menuButton = rootView.findViewById(id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.topLayout;
      LinearLayout topLayout = rootView.findViewById(id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.badgeLayout;
      LinearLayout badgeLayout = rootView.findViewById(id);
      if (badgeLayout == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.statsLayout;
      LinearLayout statsLayout = rootView.findViewById(id);
      if (statsLayout == null) {
        break missingId;
      }

      id = R.id.layoutUnitPreference;
      LinearLayout layoutUnitPreference = rootView.findViewById(id);
      if (layoutUnitPreference == null) {
        break missingId;
      }

      id = R.id.infoLayout;
      LinearLayout infoLayout = rootView.findViewById(id);
      if (infoLayout == null) {
        break missingId;
      }

      id = R.id.checkboxUploadWifiOnly;
      CheckBox checkboxUploadWifiOnly = rootView.findViewById(id);
      if (checkboxUploadWifiOnly == null) {
        break missingId;
      }

      id = R.id.checkboxSyncWifiOnly;
      CheckBox checkboxSyncWifiOnly = rootView.findViewById(id);
      if (checkboxSyncWifiOnly == null) {
        break missingId;
      }

      id = R.id.layoutRandomValidation;
      LinearLayout layoutRandomValidation = rootView.findViewById(id);
      if (layoutRandomValidation == null) {
        break missingId;
      }

      id = R.id.layoutUnitSystemAndPreference;
      LinearLayout layoutUnitSystemAndPreference = rootView.findViewById(id);
      if (layoutUnitSystemAndPreference == null) {
        break missingId;
      }

      id = R.id.viewUnitSystemSeparator;
      View viewUnitSystemSeparator = rootView.findViewById(id);
      if (viewUnitSystemSeparator == null) {
        break missingId;
      }

      id = R.id.textUnitSystemValue;
      TextView textUnitSystemValue = rootView.findViewById(id);
      if (textUnitSystemValue == null) {
        break missingId;
      }

      id = R.id.textUnitPreferenceValue;
      TextView textUnitPreferenceValue = rootView.findViewById(id);
      if (textUnitPreferenceValue == null) {
        break missingId;
      }

      id = R.id.textUniqueIdValue;
      TextView textUniqueIdValue = rootView.findViewById(id);
      if (textUniqueIdValue == null) {
        break missingId;
      }

      id = R.id.textStorageLocationValue;
      TextView textStorageLocationValue = rootView.findViewById(id);
      if (textStorageLocationValue == null) {
        break missingId;
      }

      id = R.id.textLanguageButton;
      TextView textLanguageButton = rootView.findViewById(id);
      if (textLanguageButton == null) {
        break missingId;
      }

      id = R.id.textRandomValidationValue;
      TextView textRandomValidationValue = rootView.findViewById(id);
      if (textRandomValidationValue == null) {
        break missingId;
      }

      id = R.id.textEmailValue;
      TextView textEmailValue = rootView.findViewById(id);
      if (textEmailValue == null) {
        break missingId;
      }

      // Throws ClassCastException instead of building the binding if the root is not a
      // LinearLayout.
      return new ActivityAccountSettingsBinding((LinearLayout) rootView, menuButton, topLayout,
          badgeLayout, contentLayout, statsLayout, layoutUnitPreference, infoLayout,
          checkboxUploadWifiOnly, checkboxSyncWifiOnly, layoutRandomValidation,
          layoutUnitSystemAndPreference, viewUnitSystemSeparator, textUnitSystemValue,
          textUnitPreferenceValue, textUniqueIdValue, textStorageLocationValue, textLanguageButton,
          textRandomValidationValue, textEmailValue);
    }
    // getResourceName turns the int id into the "package:id/name" form, so the message names the
    // view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
