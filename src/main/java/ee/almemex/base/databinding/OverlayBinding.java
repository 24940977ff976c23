/*
 * Binds an overlay layout rooted in a ConstraintLayout that holds rotate and slope buttons, close
 * and confirm controls, a guideline, a preview image and several text views. bind looks up each
 * view by ID in a fixed order and throws on the first one that is absent. Only when all are found
 * does it call the private constructor, which keeps the close and confirm buttons, the preview
 * image, some layouts and three text views as public fields. inflate always ends in bind.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;


/**
 * Overlay layout view binding.
 */
public final class OverlayBinding {
  /**
   * Same object as overlayLayout in bind: the inflated root cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final RelativeLayout buttonsLayout;

  @NonNull
  public final LinearLayout messageLayout;

  @NonNull
  public final LinearLayout topPanel;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView captionText;

  /**
   * The four rotate and slope buttons, the horizontalCenter guideline, contentLayout,
   * overlayLayout and hintText are accepted but not stored, so callers who need them must look
   * them up from the root again. bind still fails if any of them is absent.
   */
  private OverlayBinding(@NonNull ConstraintLayout rootView, @NonNull Button rotateLeftButton,
      @NonNull Button rotateRightButton, @NonNull Button slopeDownButton,
      @NonNull Button slopeUpButton, @NonNull ImageButton closeButton,
      @NonNull Button confirmButton, @NonNull Guideline horizontalCenter,
      @NonNull ImageView previewImage, @NonNull ConstraintLayout contentLayout,
      @NonNull ConstraintLayout overlayLayout, @NonNull LinearLayout headerLayout,
      @NonNull RelativeLayout buttonsLayout, @NonNull LinearLayout messageLayout,
      @NonNull LinearLayout topPanel, @NonNull TextView headerText,
      @NonNull TextView messageText, @NonNull TextView hintText, @NonNull TextView captionText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.confirmButton = confirmButton;
    this.previewImage = previewImage;
    this.headerLayout = headerLayout;
    this.buttonsLayout = buttonsLayout;
    this.messageLayout = messageLayout;
    this.topPanel = topPanel;
    this.headerText = headerText;
    this.messageText = messageText;
    this.captionText = captionText;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  /**
   * Inflates without attaching, so the optional parent only supplies layout parameters. It adds
   * the root afterwards if attachToParent is true, in which case parent must be non-null, and
   * delegates all lookups to bind.
   */
  @NonNull
  public static OverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its ID.
    int id;
    missingId: {
      id = R.id.rotateLeftButton;
      Button rotateLeftButton = rootView.findViewById(id);
      if (rotateLeftButton == null) {
        break missingId;
      }

      id = R.id.rotateRightButton;
      Button rotateRightButton = rootView.findViewById(id);
      if (rotateRightButton == null) {
        break missingId;
      }

      id = R.id.slopeDownButton;
      Button slopeDownButton = rootView.findViewById(id);
      if (slopeDownButton == null) {
        break missingId;
      }

      id = R.id.slopeUpButton;
      Button slopeUpButton = rootView.findViewById(id);
      if (slopeUpButton == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      Button confirmButton = rootView.findViewById(id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.horizontalCenter;
      // A Guideline is a view with its own ID, so it is looked up and required like any other
      // child.
      Guideline horizontalCenter = rootView.findViewById(id);
      if (horizontalCenter == null) {
        break missingId;
      }

      id = R.id.previewImage;
      ImageView previewImage = rootView.findViewById(id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      ConstraintLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      // The root itself becomes overlayLayout, with no ID lookup and no null check. The cast
      // throws ClassCastException if the root is another type, and id keeps R.id.contentLayout
      // until the next required lookup.
      ConstraintLayout overlayLayout = (ConstraintLayout) rootView;

      id = R.id.headerLayout;
      LinearLayout headerLayout = rootView.findViewById(id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      RelativeLayout buttonsLayout = rootView.findViewById(id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.messageLayout;
      LinearLayout messageLayout = rootView.findViewById(id);
      if (messageLayout == null) {
        break missingId;
      }

      id = R.id.topPanel;
      LinearLayout topPanel = rootView.findViewById(id);
      if (topPanel == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = rootView.findViewById(id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = rootView.findViewById(id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.captionText;
      TextView captionText = rootView.findViewById(id);
      if (captionText == null) {
        break missingId;
      }

      // overlayLayout is passed twice, filling both the rootView and overlayLayout parameters.
      return new OverlayBinding(overlayLayout, rotateLeftButton, rotateRightButton,
          slopeDownButton, slopeUpButton, closeButton, confirmButton, horizontalCenter,
          previewImage, contentLayout, overlayLayout, headerLayout, buttonsLayout, messageLayout,
          topPanel, headerText, messageText, hintText, captionText);
    }
    // Reached only through a break, so id names the first absent required view. For example, a
    // layout lacking slopeUpButton but nothing earlier reports the resource name of
    // R.id.slopeUpButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
