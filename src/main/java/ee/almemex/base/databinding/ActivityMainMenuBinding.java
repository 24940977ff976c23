/*
 * Binds the main menu layout's views to typed fields: inflate builds R.layout.activity_main_menu
 * and passes the root to bind, which looks up ten views, stops at the first missing one and
 * otherwise builds the binding. Every field is required, so a returned binding never holds a null
 * view.
 */
package ee.almemex.base.databinding;

import ee.almemex.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


/**
 * Main menu layout view binding.
 */
public final class ActivityMainMenuBinding {
  /**
   * The layout's root, cast to LinearLayout by bind and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomPanel;

  @NonNull
  public final LinearLayout topPanel;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final LinearLayout layoutCurrentAccount;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final TextView textCurrentAccount;

  @NonNull
  public final LinearLayout layoutRemainingImages;

  @NonNull
  public final TextView textRemainingImages;

  /**
   * Only bind calls this; each argument is stored as given.
   */
  private ActivityMainMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomPanel, @NonNull LinearLayout topPanel,
      @NonNull Button confirmButton, @NonNull LinearLayout layoutCurrentAccount,
      @NonNull ImageView previewImage, @NonNull TextView hintText,
      @NonNull ImageButton closeButton, @NonNull TextView textCurrentAccount,
      @NonNull LinearLayout layoutRemainingImages, @NonNull TextView textRemainingImages) {
    this.rootView = rootView;
    this.bottomPanel = bottomPanel;
    this.topPanel = topPanel;
    this.confirmButton = confirmButton;
    this.layoutCurrentAccount = layoutCurrentAccount;
    this.previewImage = previewImage;
    this.hintText = hintText;
    this.closeButton = closeButton;
    this.textCurrentAccount = textCurrentAccount;
    this.layoutRemainingImages = layoutRemainingImages;
    this.textRemainingImages = textRemainingImages;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies LayoutParams for the root; attaching is done separately
    // below so that the value passed to bind is the inflated root, not the parent.
    View root = inflater.inflate(R.layout.activity_main_menu, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here, before any
      // binding is made.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainMenuBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves this block with id set to the view just looked up; lookups run top to
    // bottom, so with both hintText and closeButton absent only hintText is named.
    missingId: {
      id = R.id.bottomPanel;
      LinearLayout bottomPanel = rootView.findViewById(id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.topPanel;
      LinearLayout topPanel = rootView.findViewById(id);
      if (topPanel == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      Button confirmButton = rootView.findViewById(id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.layoutCurrentAccount;
      LinearLayout layoutCurrentAccount = rootView.findViewById(id);
      if (layoutCurrentAccount == null) {
        break missingId;
      }

      id = R.id.previewImage;
      ImageView previewImage = rootView.findViewById(id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = rootView.findViewById(id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.textCurrentAccount;
      TextView textCurrentAccount = rootView.findViewById(id);
      if (textCurrentAccount == null) {
        break missingId;
      }

      id = R.id.layoutRemainingImages;
      LinearLayout layoutRemainingImages = rootView.findViewById(id);
      if (layoutRemainingImages == null) {
        break missingId;
      }

      id = R.id.textRemainingImages;
      TextView textRemainingImages = rootView.findViewById(id);
      if (textRemainingImages == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeeded; throws ClassCastException if the root is not
      // a LinearLayout.
      return new ActivityMainMenuBinding((LinearLayout) rootView, bottomPanel, topPanel,
          confirmButton, layoutCurrentAccount, previewImage, hintText, closeButton,
          textCurrentAccount, layoutRemainingImages, textRemainingImages);
    }
    // The name has the package:id/entry form, for example ending in id/topPanel when topPanel is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
