/*
 * Wraps an inflated camera controls layout whose root is a RelativeLayout and exposes its child
 * views as final fields. inflate builds the view tree without attaching it, optionally adds it to
 * the parent, and hands the root to bind. bind looks each view up by ID, rejects the tree when a
 * required one is absent, and passes everything to the private constructor, which keeps only part
 * of what it receives. Views marked nullable may be absent from the layout and then stay null in
 * the binding.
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

import ee.almemex.ui.view.CaptureModeToggle;
import ee.almemex.ui.view.EvSelectionView;
import ee.almemex.ui.view.PanoGuideSlider;
import ee.almemex.ui.view.ScalingImageView;
import ee.almemex.ui.view.TorchToggleButton;
import ee.almemex.ui.view.VerticalAngleViewWithText;

/**
 * CameraControls layout view binding.
 */
public final class CameraControlsBinding {
  /**
   * The same object bind cast to RelativeLayout; getRootView returns it so callers can attach or
   * display the whole tree.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when the layout has no galleryButton view, because bind looks it up without checking;
   * callers must test it before use, as with every field marked nullable here.
   */
  @Nullable
  public final ImageButton galleryButton;

  @NonNull
  public final ImageButton switchCameraButton;

  @Nullable
  public final ImageButton settingsButton;

  @Nullable
  public final Button modeButton;

  @Nullable
  public final Button flashButton;

  @NonNull
  public final TorchToggleButton torchToggle;

  @NonNull
  public final VerticalAngleViewWithText angleView;

  @NonNull
  public final EvSelectionView evSelectionView;

  @NonNull
  public final PanoGuideSlider panoSlider;

  @Nullable
  public final ScalingImageView capturePreview;

  @Nullable
  public final CaptureModeToggle captureModeToggle;

  @Nullable
  public final RelativeLayout topBar;

  @NonNull
  public final LinearLayout sideButtonsLayout;

  @NonNull
  public final FrameLayout overlayFrame;

  @Nullable
  public final RelativeLayout controlsLayout;

  @Nullable
  public final RelativeLayout levelLayout;

  @NonNull
  public final RelativeLayout gridLayout;

  @NonNull
  public final TextView timerText;

  /**
   * Receives every view bind found but stores no field for guidesFrame, zoomLayout, bottomBar or
   * zoomLabelsLayout. bottomBar is the same object as rootView, and guidesFrame and zoomLayout
   * matter only because bind requires them to exist.
   */
  private CameraControlsBinding(@NonNull RelativeLayout rootView,
      @Nullable ImageButton galleryButton, @NonNull ImageButton switchCameraButton,
      @Nullable ImageButton settingsButton, @Nullable Button modeButton,
      @Nullable Button flashButton, @NonNull TorchToggleButton torchToggle,
      @NonNull VerticalAngleViewWithText angleView, @NonNull EvSelectionView evSelectionView,
      @NonNull PanoGuideSlider panoSlider, @Nullable ScalingImageView capturePreview,
      @Nullable CaptureModeToggle captureModeToggle, @Nullable RelativeLayout topBar,
      @NonNull FrameLayout guidesFrame, @NonNull RelativeLayout zoomLayout,
      @NonNull RelativeLayout bottomBar, @NonNull LinearLayout sideButtonsLayout,
      @NonNull FrameLayout overlayFrame, @Nullable RelativeLayout controlsLayout,
      @Nullable RelativeLayout levelLayout, @Nullable LinearLayout zoomLabelsLayout,
      @NonNull RelativeLayout gridLayout, @NonNull TextView timerText) {
    this.rootView = rootView;
    this.galleryButton = galleryButton;
    this.switchCameraButton = switchCameraButton;
    this.settingsButton = settingsButton;
    this.modeButton = modeButton;
    this.flashButton = flashButton;
    this.torchToggle = torchToggle;
    this.angleView = angleView;
    this.evSelectionView = evSelectionView;
    this.panoSlider = panoSlider;
    this.capturePreview = capturePreview;
    this.captureModeToggle = captureModeToggle;
    this.topBar = topBar;
    this.sideButtonsLayout = sideButtonsLayout;
    this.overlayFrame = overlayFrame;
    this.controlsLayout = controlsLayout;
    this.levelLayout = levelLayout;
    this.gridLayout = gridLayout;
    this.timerText = timerText;
  }

  @NonNull
  public RelativeLayout getRootView() {
    return rootView;
  }

  /**
   * Inflates with attachToParent false, so a given parent supplies layout parameters for the root
   * without the inflater attaching it, then adds the root itself when asked. A true flag with a
   * null parent fails at addView. The result always comes from bind, so a layout missing a
   * required ID throws here.
   */
  @NonNull
  public static CameraControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cameraControls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraControlsBinding bind(@NonNull View rootView) {
    // Optional views are looked up without a null check; the first missing required one
    // leaves the block with its ID.
    int id;
    // id is set before each required lookup and left unchanged by optional ones, so when a check
    // breaks out it still holds that view's ID. Example: if torchToggle is missing, the break
    // happens with id equal to R.id.torchToggle, and none of the later lookups run.
    missingId: {
      ImageButton galleryButton = rootView.findViewById(R.id.galleryButton);

      id = R.id.switchCameraButton;
      ImageButton switchCameraButton = rootView.findViewById(id);
      if (switchCameraButton == null) {
        break missingId;
      }

      ImageButton settingsButton = rootView.findViewById(R.id.settingsButton);
      Button modeButton = rootView.findViewById(R.id.modeButton);
      Button flashButton = rootView.findViewById(R.id.flashButton);

      id = R.id.torchToggle;
      TorchToggleButton torchToggle = rootView.findViewById(id);
      if (torchToggle == null) {
        break missingId;
      }

      id = R.id.angleView;
      VerticalAngleViewWithText angleView = rootView.findViewById(id);
      if (angleView == null) {
        break missingId;
      }

      id = R.id.evSelectionView;
      EvSelectionView evSelectionView = rootView.findViewById(id);
      if (evSelectionView == null) {
        break missingId;
      }

      id = R.id.panoSlider;
      PanoGuideSlider panoSlider = rootView.findViewById(id);
      if (panoSlider == null) {
        break missingId;
      }

      ScalingImageView capturePreview = rootView.findViewById(R.id.capturePreview);
      CaptureModeToggle captureModeToggle = rootView.findViewById(R.id.captureModeToggle);
      RelativeLayout topBar = rootView.findViewById(R.id.topBar);

      id = R.id.guidesFrame;
      FrameLayout guidesFrame = rootView.findViewById(id);
      if (guidesFrame == null) {
        break missingId;
      }

      id = R.id.zoomLayout;
      RelativeLayout zoomLayout = rootView.findViewById(id);
      if (zoomLayout == null) {
        break missingId;
      }

      // The root itself, not a child, serves as bottomBar and later as rootView; this cast throws
      // ClassCastException if the layout root is not a RelativeLayout.
      RelativeLayout bottomBar = (RelativeLayout) rootView;

      id = R.id.sideButtonsLayout;
      LinearLayout sideButtonsLayout = rootView.findViewById(id);
      if (sideButtonsLayout == null) {
        break missingId;
      }

      id = R.id.overlayFrame;
      FrameLayout overlayFrame = rootView.findViewById(id);
      if (overlayFrame == null) {
        break missingId;
      }

      RelativeLayout controlsLayout = rootView.findViewById(R.id.controlsLayout);
      RelativeLayout levelLayout = rootView.findViewById(R.id.levelLayout);
      LinearLayout zoomLabelsLayout = rootView.findViewById(R.id.zoomLabelsLayout);

      id = R.id.gridLayout;
      RelativeLayout gridLayout = rootView.findViewById(id);
      if (gridLayout == null) {
        break missingId;
      }

      id = R.id.timerText;
      TextView timerText = rootView.findViewById(id);
      if (timerText == null) {
        break missingId;
      }

      // Reached only when all required lookups succeeded; bottomBar is passed twice, once as the
      // stored root and once in the bottomBar slot.
      return new CameraControlsBinding(bottomBar, galleryButton, switchCameraButton,
          settingsButton, modeButton, flashButton, torchToggle, angleView, evSelectionView,
          panoSlider, capturePreview, captureModeToggle, topBar, guidesFrame, zoomLayout,
          bottomBar, sideButtonsLayout, overlayFrame, controlsLayout, levelLayout,
          zoomLabelsLayout, gridLayout, timerText);
    }
    // Only reached through a break; the resource name of the last ID assigned turns the failure
    // into a message naming the absent view, thrown as NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
