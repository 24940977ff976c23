/*
 * Binds a list row layout whose root is a LinearLayout and exposes its buttons, checkboxes, nested
 * layouts and text views as final fields. inflate creates the tree and passes its root to bind.
 * bind requires every one of its 25 lookups to succeed before calling the private constructor. No
 * view here is optional, so every stored field is non-null once bind returns, and the constructor
 * receives more views than it keeps.
 */
package ee.almemex.base.databinding;

import ee.almemex.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


/**
 * ListItem layout view binding.
 */
public final class ListItemBinding {
  /**
   * The row root, which is the view bind received cast to LinearLayout; inflate adds this same
   * view to the parent.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final CheckBox selectCheckBox;

  @NonNull
  public final CheckBox favoriteCheckBox;

  @NonNull
  public final RelativeLayout topLayout;

  @NonNull
  public final LinearLayout infoLayout;

  @NonNull
  public final RelativeLayout thumbnailLayout;

  @NonNull
  public final LinearLayout actionsLayout;

  @NonNull
  public final RelativeLayout badgeLayout;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final LinearLayout statsLayout;

  @NonNull
  public final LinearLayout detailsLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView sizeText;

  @NonNull
  public final TextView typeText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView valueText;

  /**
   * Typed as plain View, so a view of any class carrying the divider ID satisfies bind.
   */
  @NonNull
  public final View divider;

  /**
   * contentLayout, numberText, labelText, unitText, noteText and countText arrive here but get no
   * field. bind still requires them, so removing any of them from the layout makes binding fail
   * even though this object holds no reference to them.
   */
  private ListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageButton menuButton,
      @NonNull CheckBox selectCheckBox, @NonNull CheckBox favoriteCheckBox,
      @NonNull RelativeLayout contentLayout, @NonNull RelativeLayout topLayout,
      @NonNull LinearLayout infoLayout, @NonNull RelativeLayout thumbnailLayout,
      @NonNull LinearLayout actionsLayout, @NonNull RelativeLayout badgeLayout,
      @NonNull LinearLayout footerLayout, @NonNull LinearLayout statsLayout,
      @NonNull LinearLayout detailsLayout, @NonNull TextView numberText,
      @NonNull TextView titleText, @NonNull TextView nameText, @NonNull TextView labelText,
      @NonNull TextView dateText, @NonNull TextView unitText, @NonNull TextView sizeText,
      @NonNull TextView noteText, @NonNull TextView countText, @NonNull TextView typeText,
      @NonNull TextView statusText, @NonNull TextView valueText, @NonNull View divider) {
    this.rootView = rootView;
    this.menuButton = menuButton;
    this.selectCheckBox = selectCheckBox;
    this.favoriteCheckBox = favoriteCheckBox;
    this.topLayout = topLayout;
    this.infoLayout = infoLayout;
    this.thumbnailLayout = thumbnailLayout;
    this.actionsLayout = actionsLayout;
    this.badgeLayout = badgeLayout;
    this.footerLayout = footerLayout;
    this.statsLayout = statsLayout;
    this.detailsLayout = detailsLayout;
    this.titleText = titleText;
    this.nameText = nameText;
    this.dateText = dateText;
    this.sizeText = sizeText;
    this.typeText = typeText;
    this.statusText = statusText;
    this.valueText = valueText;
    this.divider = divider;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  /**
   * The parent is passed to the inflater only for layout parameters, with attachment left false,
   * and the root is added afterwards when attachToParent is set; in that case parent must be
   * non-null or addView throws.
   */
  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.listItem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its ID.
    int id;
    // Lookup order decides which ID is reported. If both titleText and dateText were missing,
    // titleText is checked first, so the break happens there with id set to R.id.titleText, and
    // dateText is never looked up.
    missingId: {
      id = R.id.menuButton;
      // findViewById searches rootView and its descendants. Assigning the result to a typed
      // variable casts it, so a view with this ID but another class throws ClassCastException
      // rather than reaching the null check.
      ImageButton menuButton = rootView.findViewById(id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.selectCheckBox;
      CheckBox selectCheckBox = rootView.findViewById(id);
      if (selectCheckBox == null) {
        break missingId;
      }

      id = R.id.favoriteCheckBox;
      CheckBox favoriteCheckBox = rootView.findViewById(id);
      if (favoriteCheckBox == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      RelativeLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.topLayout;
      RelativeLayout topLayout = rootView.findViewById(id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.infoLayout;
      LinearLayout infoLayout = rootView.findViewById(id);
      if (infoLayout == null) {
        break missingId;
      }

      id = R.id.thumbnailLayout;
      RelativeLayout thumbnailLayout = rootView.findViewById(id);
      if (thumbnailLayout == null) {
        break missingId;
      }

      id = R.id.actionsLayout;
      LinearLayout actionsLayout = rootView.findViewById(id);
      if (actionsLayout == null) {
        break missingId;
      }

      id = R.id.badgeLayout;
      RelativeLayout badgeLayout = rootView.findViewById(id);
      if (badgeLayout == null) {
        break missingId;
      }

      id = R.id.footerLayout;
      LinearLayout footerLayout = rootView.findViewById(id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.statsLayout;
      LinearLayout statsLayout = rootView.findViewById(id);
      if (statsLayout == null) {
        break missingId;
      }

      id = R.id.detailsLayout;
      LinearLayout detailsLayout = rootView.findViewById(id);
      if (detailsLayout == null) {
        break missingId;
      }

      id = R.id.numberText;
      TextView numberText = rootView.findViewById(id);
      if (numberText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = rootView.findViewById(id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.labelText;
      TextView labelText = rootView.findViewById(id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.dateText;
      TextView dateText = rootView.findViewById(id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.unitText;
      TextView unitText = rootView.findViewById(id);
      if (unitText == null) {
        break missingId;
      }

      id = R.id.sizeText;
      TextView sizeText = rootView.findViewById(id);
      if (sizeText == null) {
        break missingId;
      }

      id = R.id.noteText;
      TextView noteText = rootView.findViewById(id);
      if (noteText == null) {
        break missingId;
      }

      id = R.id.countText;
      TextView countText = rootView.findViewById(id);
      if (countText == null) {
        break missingId;
      }

      id = R.id.typeText;
      TextView typeText = rootView.findViewById(id);
      if (typeText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = rootView.findViewById(id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.valueText;
      TextView valueText = rootView.findViewById(id);
      if (valueText == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      // Casting rootView to LinearLayout here, after all lookups, means a layout with a different
      // root type fails only once every child has been found, with ClassCastException instead of
      // the missing-view message.
      return new ListItemBinding((LinearLayout) rootView, menuButton, selectCheckBox,
          favoriteCheckBox, contentLayout, topLayout, infoLayout, thumbnailLayout, actionsLayout,
          badgeLayout, footerLayout, statsLayout, detailsLayout, numberText, titleText, nameText,
          labelText, dateText, unitText, sizeText, noteText, countText, typeText, statusText,
          valueText, divider);
    }
    // Runs only after a break, with id holding the first required ID whose lookup returned null;
    // its resource name goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
