/*
 * Holds typed references to the capture screen's views so callers reach them as fields instead of
 * by ID lookups. inflate builds the tree from R.layout.activity_capture, optionally adds it to a
 * parent, then hands the root to bind. bind finds each view under that root, checks the required
 * ones in a fixed order and calls the private constructor only when all of them are present. Every
 * field is assigned once, so a binding always reflects the tree it was bound to.
 */
package ee.almemex.base.databinding;

import ee.almemex.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import ee.almemex.ui.view.CaptureModeToggle;
import ee.almemex.ui.view.EvSelectionView;
import ee.almemex.ui.view.PanoGuideSlider;
import ee.almemex.ui.view.TorchToggleButton;
import ee.almemex.ui.view.VerticalAngleViewWithText;

/**
 * Capture screen layout view binding. The views marked nullable may be left out of a layout.
 */
public final class ActivityCaptureBinding {
  /**
   * Exposed only through getRoot; bind stores the view it was given here, cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null whenever the layout in use lacks this view, so each use needs a null check; the same
   * holds for every nullable field down to topBar.
   */
  @Nullable
  public final SubsamplingScaleImageView previewImage;

  @Nullable
  public final ImageButton settingsButton;

  @Nullable
  public final ImageButton galleryButton;

  @Nullable
  public final Button flashButton;

  @Nullable
  public final Button modeButton;

  @Nullable
  public final CaptureModeToggle captureModeToggle;

  @Nullable
  public final View layoutLeftSidebar;

  @Nullable
  public final View topBar;

  /**
   * From here on bind guarantees non-null values: a layout missing any of these makes bind throw
   * rather than return a binding.
   */
  @NonNull
  public final ImageButton buttonCapture;

  @NonNull
  public final View layoutStartStitchingButton;

  @NonNull
  public final TorchToggleButton buttonTorch;

  @NonNull
  public final PanoGuideSlider cstmGuideSlider;

  @NonNull
  public final VerticalAngleViewWithText cstmAngleViewVertical;

  @NonNull
  public final View gridLayout;

  @NonNull
  public final EvSelectionView cstmEvSelection;

  @NonNull
  public final TextView textAlertPopup;

  @NonNull
  public final LinearLayout layoutDuringCapture;

  @NonNull
  public final FrameLayout layoutGreenBoxContainer;

  /**
   * Private, so bind is the only way to make an instance; the arguments are stored as given, with
   * no checks here.
   */
  private ActivityCaptureBinding(@NonNull RelativeLayout rootView,
      @Nullable SubsamplingScaleImageView previewImage, @Nullable ImageButton settingsButton,
      @Nullable ImageButton galleryButton, @Nullable Button flashButton,
      @Nullable Button modeButton, @Nullable CaptureModeToggle captureModeToggle,
      @Nullable View layoutLeftSidebar, @Nullable View topBar, @NonNull ImageButton buttonCapture,
      @NonNull View layoutStartStitchingButton, @NonNull TorchToggleButton buttonTorch,
      @NonNull PanoGuideSlider cstmGuideSlider,
      @NonNull VerticalAngleViewWithText cstmAngleViewVertical, @NonNull View gridLayout,
      @NonNull EvSelectionView cstmEvSelection, @NonNull TextView textAlertPopup,
      @NonNull LinearLayout layoutDuringCapture, @NonNull FrameLayout layoutGreenBoxContainer) {
    this.rootView = rootView;
    this.previewImage = previewImage;
    this.settingsButton = settingsButton;
    this.galleryButton = galleryButton;
    this.flashButton = flashButton;
    this.modeButton = modeButton;
    this.captureModeToggle = captureModeToggle;
    this.layoutLeftSidebar = layoutLeftSidebar;
    this.topBar = topBar;
    this.buttonCapture = buttonCapture;
    this.layoutStartStitchingButton = layoutStartStitchingButton;
    this.buttonTorch = buttonTorch;
    this.cstmGuideSlider = cstmGuideSlider;
    this.cstmAngleViewVertical = cstmAngleViewVertical;
    this.gridLayout = gridLayout;
    this.cstmEvSelection = cstmEvSelection;
    this.textAlertPopup = textAlertPopup;
    this.layoutDuringCapture = layoutDuringCapture;
    this.layoutGreenBoxContainer = layoutGreenBoxContainer;
  }

  /**
   * Returns the same root view bind received, not a fresh lookup.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching, so parent only supplies layout parameters. With attachToParent
   * true, parent must be non-null because addView is called on it.
   */
  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; a non-null parent still turns the root's
    // layout_ attributes into LayoutParams, while a null parent leaves them unapplied.
    View root = inflater.inflate(R.layout.activity_capture, parent, false);
    if (attachToParent) {
      // Adding after inflation, instead of inflating with true, keeps root as the layout's own
      // root view, which bind needs; with true, inflate would return the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCaptureBinding bind(@NonNull View rootView) {
    // Optional views are looked up without a null check; the first missing required one
    // leaves the block with its ID.
    int id;
    // Every break leaves this labelled block, so the code after it runs only when a required view
    // was not found, and id then holds the ID that failed.
    missingId: {
      // findViewById searches rootView and its descendants; if a view with this ID exists but has
      // another type, the assignment throws ClassCastException instead of giving null.
      SubsamplingScaleImageView previewImage = rootView.findViewById(R.id.previewImage);
      ImageButton settingsButton = rootView.findViewById(R.id.settingsButton);
      ImageButton galleryButton = rootView.findViewById(R.id.galleryButton);
      Button flashButton = rootView.findViewById(R.id.flashButton);
      Button modeButton = rootView.findViewById(R.id.modeButton);
      CaptureModeToggle captureModeToggle = rootView.findViewById(R.id.captureModeToggle);
      View layoutLeftSidebar = rootView.findViewById(R.id.layoutLeftSidebar);
      View topBar = rootView.findViewById(R.id.topBar);

      // id is set before each lookup so that on a break it names the view just checked; the checks
      // run in field order, so with buttonTorch and gridLayout both missing only buttonTorch is
      // reported.
      id = R.id.buttonCapture;
      ImageButton buttonCapture = rootView.findViewById(id);
      if (buttonCapture == null) {
        break missingId;
      }

      id = R.id.layoutStartStitchingButton;
      View layoutStartStitchingButton = rootView.findViewById(id);
      if (layoutStartStitchingButton == null) {
        break missingId;
      }

      id = R.id.buttonTorch;
      TorchToggleButton buttonTorch = rootView.findViewById(id);
      if (buttonTorch == null) {
        break missingId;
      }

      id = R.id.cstmGuideSlider;
      PanoGuideSlider cstmGuideSlider = rootView.findViewById(id);
      if (cstmGuideSlider == null) {
        break missingId;
      }

      id = R.id.cstmAngleViewVertical;
      VerticalAngleViewWithText cstmAngleViewVertical = rootView.findViewById(id);
      if (cstmAngleViewVertical == null) {
        break missingId;
      }

      id = R.id.gridLayout;
      View gridLayout = rootView.findViewById(id);
      if (gridLayout == null) {
        break missingId;
      }

      id = R.id.cstmEvSelection;
      EvSelectionView cstmEvSelection = rootView.findViewById(id);
      if (cstmEvSelection == null) {
        break missingId;
      }

      id = R.id.textAlertPopup;
      TextView textAlertPopup = rootView.findViewById(id);
      if (textAlertPopup == null) {
        break missingId;
      }

      id = R.id.layoutDuringCapture;
      LinearLayout layoutDuringCapture = rootView.findViewById(id);
      if (layoutDuringCapture == null) {
        break missingId;
      }

      id = R.id.layoutGreenBoxContainer;
      FrameLayout layoutGreenBoxContainer = rootView.findViewById(id);
      if (layoutGreenBoxContainer == null) {
        break missingId;
      }

      // Reached only when all ten required views were found; the cast throws ClassCastException if
      // the layout's root is not a RelativeLayout.
      return new ActivityCaptureBinding((RelativeLayout) rootView, previewImage, settingsButton,
          galleryButton, flashButton, modeButton, captureModeToggle, layoutLeftSidebar, topBar,
          buttonCapture, layoutStartStitchingButton, buttonTorch, cstmGuideSlider,
          cstmAngleViewVertical, gridLayout, cstmEvSelection, textAlertPopup, layoutDuringCapture,
          layoutGreenBoxContainer);
    }
    // getResourceName gives the full package:type/entry form, so the message ends in something
    // like id/buttonTorch.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a NullPointerException, not an inflation error, for a layout that lacks a
    // required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
