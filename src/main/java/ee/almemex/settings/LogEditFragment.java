/*
 * Lets the user edit circular log detections drawn over a map. A tap selects or deselects the
 * nearest detection; a long press either removes the detection under the finger or runs a
 * background circle detection at that spot and adds the result. In EDIT_LOGS mode, selecting shows
 * two drag markers for position and diameter, plus, when culling is enabled, cull and assortment
 * spinners filled by updateSpinners; in EDIT_QRS mode it shows a note panel instead. When real
 * diameters are enabled, each detection's width is derived from its pixel diameter and the host
 * zoom level, and the cull model's range decides whether setCull or setAssortment is applied. The
 * host activity is cast to both MapController and CircleDetector in setActivity. Before a user
 * action proceeds, it is offered to the current tutorial, which may block it.
 */
package ee.almemex.settings;

import ee.almemex.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ee.almemex.models.Circle;
import ee.almemex.models.DetectionParams;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Mark;
import ee.almemex.models.Section;
import ee.almemex.models.Species;
import ee.almemex.util.GeometryUtils;
import ee.almemex.util.EqualityUtil;
import ee.almemex.util.DetectionConverter;
import ee.almemex.util.ItemAdapter;
import ee.almemex.calc.Arithmetic;
import ee.almemex.calc.SquareCalc;
import ee.almemex.db.CullStore;
import ee.almemex.db.AssortmentStore;
import ee.almemex.inject.BaseInjector;
import ee.almemex.mapview.MapController;
import ee.almemex.mapview.MapViewport;
import ee.almemex.viewport.ViewTransform;
import ee.almemex.viewport.hull.ConvexHull;
import ee.almemex.ui.view.SemanticImageView;
import ee.almemex.tutorial.TutorialBase;
import ee.almemex.tutorial.EventArg;
import ee.almemex.tutorial.TutorialManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for selecting and adjusting log detections. Detections are
 * created and removed with a long press, selected with a tap, and their
 * position and diameter are adjusted by dragging markers.
 */
public class LogEditFragment extends DetectionFragment implements MapViewport.ViewportListener, MapController.ScaleListener {

    /**
     * Assigned lazily in setCullAndAssortmentIds; updateSpinners reads it without a null check, so
     * ids must have been set before spinners are filled.
     */
    private CullStore cullRepository;
    /**
     * Current tutorial taken from TutorialManager in onCreate; when non-null, isPermissionBlocked
     * asks it whether each gesture may proceed.
     */
    private TutorialBase locationPermissions;

    /**
     * Inflated in onCreateView and aligned to the wrapper's right edge; spinnerPanel,
     * assortmentPanel, notePanel and the buttons are all looked up inside it.
     */
    private View editPanel;
    private View spinnerPanel;
    private View notePanel;

    private EditText noteField;

    private Button finishButton;
    private Button saveNoteButton;

    private Spinner cullSpinner;

    private View assortmentPanel;
    private Spinner assortmentSpinner;

    /**
     * Drag handles added to baseLayer: leftMarker moves the selected detection
     * (PositionDragListener), rightMarker changes its diameter (DiameterDragListener).
     */
    private SemanticImageView leftMarker;
    private SemanticImageView rightMarker;
    /**
     * Hint labels created only when setShowSemantics(true) first runs, so uses guard them with
     * null checks or the showSemantics flag.
     */
    private TextView leftLabel;
    private TextView rightLabel;

    /**
     * Assortment chosen through setCullAndAssortment; its id is written by setCull for detections
     * inside the cull range, and while it is null the assortment spinner gets an empty list and is
     * not shown.
     */
    private Species selectedAssortment;
    /**
     * Cull model whose start and end values give the accepted width range; null turns off the
     * range checks in updateSpinners, updateDetectionSize and updateCullForDetection.
     */
    private Section cullModel;

    /** Index of the selected cull model */
    private int selectedCullIndex;
    /** Index of the selected assortment */
    private int selectedAssortmentIndex;

    //region temporary variables
    private Mark pendingDetection;
    //endregion

    private int markerPadding;

    /** The current parent map controller */
    protected MapController host;
    private GestureTouchListener touchListener;
    private GestureSenser gestureListener;
    /**
     * Fed by GestureTouchListener; passes taps and long presses on to GestureSenser.
     */
    private androidx.core.view.GestureDetectorCompat gestureDetector;
    /**
     * The attached activity, cast in setActivity; requestLocationCapture calls it on an AsyncTask
     * background thread.
     */
    private CircleDetector circleDetector;

    private ItemAdapter<Section> cullAdapter;
    private ItemAdapter<Species> assortmentAdapter;

    /**
     * Resolved when the fragment is constructed, unlike cullRepository which is fetched on first
     * need.
     */
    private AssortmentStore assortmentRepository = BaseInjector.component().getAssortmentStore();

    private boolean showSemantics = false;
    /**
     * Copied from cullModel in setCullAndAssortment and compared by updateCullForDetection; the
     * defaults act as open bounds when the model has no start or end value.
     */
    private double minDiameter = Double.MIN_VALUE;
    private double maxDiameter = Double.MAX_VALUE;
    /**
     * Set only by setCullAndAssortment and cleared by clearCullAndAssortment; gates the spinners
     * in showDetection and the cull branches in updateCullForDetection and updateDetectionSize.
     */
    private boolean cullingEnabled = false;
    /**
     * True while a background circle detection is running; onLongPress returns early meanwhile, so
     * at most one such task is started from gestures at a time.
     */
    private boolean detecting = false;

    //region functions

    /**
     * Selects the first detection that has nearly the same position and
     * diameter as the specified detection, if there is one
     */
    private void selectNearbyDetection(Mark detection) {
        // The Mark to find is usually a parcelled copy from restoreState, so matching is by value
        // with a tolerance of 2 units on both center distance and diameter, not by reference.
        // Example: saved center (100, 100), diameter 40 matches a detection at (101, 100.5) with
        // diameter 41.5, since the distance is about 1.12 and the diameter gap 1.5.
        PointF searchPos = new PointF(detection.getX(), detection.getY());
        PointF position;
        for (Mark d : super.detections) {
            position = d.getPosition();
            boolean posEqual =
                GeometryUtils.distanceOfPointFs(position, searchPos) < 2;
            boolean diameterEqual = Math.abs(d.getDiameter() - detection.getDiameter()) < 2;
            if (posEqual && diameterEqual) {
                // false keeps the viewport where it is, which suits restoring after a
                // configuration change.
                showDetection(d, false);
                return;
            }
        }
    }

    private void selectDetection(Mark detection) {
        showDetection(detection, true);
    }

    private void showDetection(Mark detection, boolean centerViewport) {
        // Only EDIT_LOGS and EDIT_QRS can show a selection; any other mode returns without
        // touching the current one.
        if (mode == ViewMode.EDIT_LOGS) {
            // Deselects the previous detection and hides its panels and markers first, so only one
            // detection is ever marked selected through this path.
            clearSelection();
            selectedDetection = detection;
            selectedDetection.setSelected(true);
            if (cullingEnabled) {
                updateSpinners(detection);
                // bringToFront reorders the assortment panel within its parent so it draws above
                // its siblings.
                assortmentPanel.bringToFront();
            }
            showMarkers(detection);
        } else if (mode == ViewMode.EDIT_QRS) {
            clearSelection();
            selectedDetection = detection;
            boolean hasLabel = detection.getLabel() != null;
            notePanel.setVisibility(View.VISIBLE);
            // A null label clears the field rather than keeping text left over from the previous
            // selection.
            if (hasLabel) {
                noteField.setText(detection.getLabel());
            } else {
                noteField.setText("");
            }
            editPanel.bringToFront();
        } else return;

        if (centerViewport) {
            // Recentring happens only while the host reports itself locked; otherwise the method
            // returns here and skips the overlay redraw below.
            if (!host.isLocked()) return;

            // Target zoom is the smaller of two fits: the view height minus three marker offsets
            // and two paddings over the doubled diameter, and a 30 mm span over the doubled
            // diameter. Example: height 1000, offset 50, padding 10 and diameter 100 give 830 /
            // 200 = 4.15; 30 mm at 254 dpi is 300 px, giving 1.5; zoom 1.5 wins.
            float heightWithoutText = host.getViewBounds().height() -
                (leftMarker.getSemanticPointOffsetLeft() * 3 + markerPadding * 2);

            float diameterPx = (float) (detection.getDiameter() * 2);
            float scaleByHeight = heightWithoutText / diameterPx;
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 30, getResources().getDisplayMetrics());
            float scaleByWidth = margin / diameterPx;
            float targetZoomLevel = Math.min(scaleByHeight, scaleByWidth);

            PointF position = new PointF(detection.getX(), detection.getY());

            host.setCenter(position, targetZoomLevel, false);
        }
        if (overlay != null) {
            overlay.invalidateAll();
        }
    }

    private void layoutSemanticMarkers() {
        // UNSPECIFIED specs let a view that has not been laid out yet report its natural size when
        // measured.
        int parentWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int parentHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int xOffset = getResources().getDimensionPixelOffset(R.dimen.semanticOffsetX);
        int yOffset = getResources().getDimensionPixelOffset(R.dimen.semanticOffsetY);

        int leftTextWidth = rightLabel.getWidth();
        // getWidth is 0 before the first layout pass, so the view is measured explicitly to get a
        // usable width.
        if (leftTextWidth == 0) {
            rightLabel.measure(parentWidth, parentHeight);
            leftTextWidth = rightLabel.getMeasuredWidth();
        }

        int rightTextWidth = rightMarker.getWidth();
        if (rightTextWidth == 0) {
            rightMarker.measure(parentWidth, parentHeight);
            rightTextWidth = rightMarker.getMeasuredWidth();
        }

        // rightLabel is placed to the left of leftMarker and leftLabel to the right of
        // rightMarker, both raised by yOffset.
        rightLabel.setX(leftMarker.getX() - leftTextWidth - xOffset);
        rightLabel.setY(leftMarker.getY() - yOffset);
        leftLabel.setX(rightMarker.getX() + rightTextWidth + xOffset);
        leftLabel.setY(rightMarker.getY() - yOffset);
    }

    /**
     * Positions the various markers relative to the specified detection
     * @param detection The detection whose diameter and position are used to
     *                  layout markers
     */
    private void positionMarkers(Mark detection) {
        // Maps the content-space center to screen pixels; the mapped stored diameter is used as
        // the radius, matching the doubling done in showDetection and isWithinCull.
        ViewTransform transform = host.getTransform();
        float x = transform.mapX(detection.getX());
        float y = transform.mapY(detection.getY());
        float radius = (float) transform.mapScale(detection.getDiameter());

        // Example: center mapped to (300, 400), radius 50 and padding 10 put leftMarker at (300,
        // 460) and rightMarker at (360, 460).
        leftMarker.setXSemantic(x);
        leftMarker.setYSemantic(y + radius + markerPadding);
        rightMarker.setXSemantic(leftMarker.getXSemantic() + radius + markerPadding);
        rightMarker.setYSemantic(leftMarker.getYSemantic());

        // Labels are laid out after the markers move because their positions are computed from the
        // markers' current coordinates.
        if (showSemantics) {
            layoutSemanticMarkers();
        }
    }

    /**
     * Writes the value to the group and clears the code; setAssortment does the reverse, so these
     * two setters leave at most one of group and code set.
     */
    private void setCull(Mark detection, Integer code) {
        detection.setGroup(code);
        detection.setCode(null);
        updateAssortment(detection, code, null);
    }

    private void setAssortment(Mark detection, Integer code) {
        detection.setGroup(null);
        detection.setCode(code);
        updateAssortment(detection, null, code);
    }

    /**
     * Shows leftMarker and rightMarker, if necessary - also semantics
     */
    private void showMarkers(Mark detection) {
        rightMarker.setVisibility(View.VISIBLE);
        leftMarker.setVisibility(View.VISIBLE);
        if (showSemantics && leftLabel != null && rightLabel != null) {
            leftLabel.setVisibility(View.VISIBLE);
            rightLabel.setVisibility(View.VISIBLE);
        }
        // Positioned after becoming visible so the markers land next to the detection before the
        // next draw.
        positionMarkers(detection);
    }

    /** Updates spinners based on detection info */
    private void updateSpinners(Mark detection) {
        // A set code counts as having a cull and is looked up in cullRepository; a set group is
        // looked up in assortmentRepository.
        Integer code = detection.getCode();
        boolean hasCull = code != null;
        boolean hasAssortment = detection.getGroup() != null;

        Section cull = hasCull ? cullRepository.findById(detection.getCode()) : null;
        Species assortment = hasAssortment ? assortmentRepository.findById(detection.getGroup()) : null;

        // With no cull model the detection counts as matching, which also keeps the list and
        // prompt rules below permissive.
        boolean detectionMatchesCull = cullModel == null ||
            isWithinCull(detection.getWidth(), cullModel);
        List<Section> cullModels = cullRepository.typeOnlyCulls();

        // When the detection's width is outside the model's range, the model itself is appended so
        // it can be shown as the current choice.
        if (!detectionMatchesCull && !cullModels.contains(cullModel)) {
            cullModels.add(cullModel);
        }

        // Appends the detection's own cull if the type-only list lacks it, so the spinner can
        // display the stored value.
        if (cull != null && !cullModels.contains(cull)) {
            cullModels.add(cull);
        }

        cullAdapter.setItems(cullModels);
        // The clearing prompt is offered when there is no cull model, the width is within range,
        // or a group is set.
        boolean allowClear = cullModel == null || detectionMatchesCull || hasAssortment;
        cullAdapter.setPromptEnabled(allowClear);

        // Stored before setSelection so CullSelectedListener, which compares the position with
        // this index, ignores the programmatic selection instead of writing it back.
        selectedCullIndex = hasCull ? cullAdapter.getPositionForId(detection.getCode()) : 0;
        cullSpinner.setSelection(selectedCullIndex);
        spinnerPanel.setVisibility(View.VISIBLE);

        // Assortment choices are listed only when an assortment was chosen via
        // setCullAndAssortment; otherwise the adapter gets an empty list.
        List<Species> models = selectedAssortment != null ?
            assortmentRepository.getVisible() :
            new ArrayList<Species>();

        if (selectedAssortment != null && !models.contains(selectedAssortment)) {
            models.add(selectedAssortment);
        }

        if (selectedAssortment != null && assortment != null && !models.contains(assortment)) {
            models.add(assortment);
        }
        assortmentAdapter.setItems(models);
        // The assortment prompt is enabled only when the detection has a code.
        assortmentAdapter.setPromptEnabled(hasCull);

        if (selectedAssortment != null) {
            assortmentPanel.setVisibility(View.VISIBLE);
            // Same ordering as for the cull spinner: the index is saved before setSelection so
            // AssortmentSelectedListener skips the resulting callback.
            selectedAssortmentIndex = hasAssortment ?
                assortmentAdapter.getPositionForId(detection.getGroup()) :
                0;
            assortmentSpinner.setSelection(selectedAssortmentIndex);
        }
        editPanel.bringToFront();
    }

    /**
     * Changes the diameter of a detection and, if real sizes are enabled,
     * updates its width accordingly.
     */
    private void setDiameter(Mark detection, double diameter) {
        // Width is recomputed only with real diameters on; otherwise only the pixel diameter
        // changes.
        detection.setDiameter(diameter);
        if (isRealDiameterEnabled()) {
            updateDetectionSize(detection);
        }
        if (overlay != null) overlay.invalidateDetection(detection);
    }

    /**
     * Updates detection size based on diameter in pixels and map scale and
     * re-applies the cull model if culling is enabled. Does not change
     * diameter in pixels.
     *
     * @param detection Detection whose real width should be updated
     */
    private void updateDetectionSize(Mark detection) {
        // Previous width and code are kept to decide afterwards whether the spinners need a
        // rebuild.
        Double previousWidth = detection.getWidth();
        Integer previousCode = detection.getCode();
        // Width is the pixel diameter, passed through SquareCalc.roundToHundredths, divided by the
        // host zoom level; for example a diameter of 120 at zoom level 4 gives 30.
        detection.setWidth(Arithmetic.divide(SquareCalc.roundToHundredths(detection.getDiameter()), host.getZoomLevel()));

        if (cullModel != null && cullingEnabled) {
            // A code that differs from the cull model id, or a group other than the selected
            // assortment, counts as a manual choice; with neither, applyCull re-derives both
            // values from the new width.
            boolean modifiedCode = detection.getCode() != null && !detection.getCode().equals(cullModel.getId());
            boolean modifiedGroup = detection.getGroup() != null &&
                (selectedAssortment == null || !detection.getGroup().equals(selectedAssortment.getId()));
            boolean overridden = !modifiedGroup && !modifiedCode;

            boolean changeConfirmed;
            if (overridden) {
                applyCull(detection, cullModel);
                changeConfirmed = !EqualityUtil.areEqual(previousCode, detection.getCode());
            } else {
                boolean previousInCull = previousWidth == null ||
                    isWithinCull(previousWidth, cullModel);
                boolean nextInCull = isWithinCull(detection.getWidth(), cullModel);
                // For manual choices nothing is reassigned; the spinners change only when the
                // width crossed the range boundary in either direction, for example from inside to
                // outside gives true ^ false = true.
                changeConfirmed = previousInCull ^ nextInCull;
            }
            boolean selected = detection == selectedDetection;
            // Only the selected detection has visible spinners, so others skip the rebuild.
            if (changeConfirmed && selected) {
                updateSpinners(detection);
            }
        }
        if (overlay != null) {
            overlay.invalidateDetection(detection);
        }
    }

    /**
     * Indicates if the action is blocked.
     * @param action Action code
     * @return If the action is blocked
     */
    private boolean isPermissionBlocked(int action, EventArg... args) {
        // With no tutorial nothing is blocked; otherwise a false result from dispatchEvent blocks
        // the action.
        if (locationPermissions == null) return false;
        return !locationPermissions.dispatchEvent(getActivity(), action, args);
    }

    /**
     * Starts an async process to detect the circle around specified location
     * and creates a detection from the result. To be used with long press.
     *
     * @param location Location to detect at
     */
    private void requestLocationCapture(final PointF location) {
        // Action code 2104 with the press location is offered to the tutorial before any detection
        // work.
        if (isPermissionBlocked(2104, new EventArg("location", location))) {
            return;
        }

        // The content bounds' right and bottom edges are unmapped into content coordinates, the
        // same space as location, so presses beyond the drawn content are dropped.
        Rect bounds = host.getContentBounds();
        float right = mapHost.getTransform().unmapX(bounds.right);
        float bottom = mapHost.getTransform().unmapY(bounds.bottom);

        //Prevent detections outside drawing area
        if (location.x < 0 || location.x >= right ||
            location.y < 0 || location.y >= bottom) {
            return;
        }

        // Short 50 ms vibration confirms the long press was accepted.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);

        // Set before the task starts so onLongPress ignores further presses until onPostExecute
        // resets it.
        detecting = true;
        new AsyncTask<Void, Void, Circle>() {

            @Override
            protected Circle doInBackground(Void... voids) {
                // Runs off the main thread; statistics of the current detections are passed along
                // with the press location.
                return circleDetector.detectCircle(location, computeStats());
            }

            @Override
            protected void onPostExecute(Circle circle) {
                //Mode may have changed while detecting
                if (mode == ViewMode.EDIT_LOGS) {
                    // onPostExecute runs on the main thread; the new detection gets its cull
                    // values before being selected so the spinners show them.
                    Mark detection = addDetection2(circle);
                    updateCullForDetection(detection);
                    selectDetection(detection);
                }
                // Reset regardless of mode so a result dropped after a mode change does not block
                // later long presses.
                detecting = false;
            }
        }.execute();
    }

    /**
     * Applies cull model to an existing detection assigning or removing an
     * assortment and cull code.
     * Does not update spinners or any other view except itself. Updating view
     * is up to the caller which can also be a group of multiple detections.
     */
    private void applyCull(Mark detection, Section cullModel) {
        // Three outcomes: width outside the range sets the code to the cull model id and clears
        // the group; inside the range with a code already present switches to the selected
        // assortment via setCull; inside with no code leaves the detection unchanged.
        boolean wasWithinCull = detection.getCode() != null;
        boolean nowWithinCull = isWithinCull(detection.getWidth(), cullModel);
        if (!nowWithinCull) {
            setAssortment(detection, cullModel.getId());
        } else if (wasWithinCull && nowWithinCull) {
            setCull(detection, selectedAssortment == null ? null : selectedAssortment.getId());
        }
        if (overlay != null) {
            overlay.invalidateDetection(detection);
        }
    }

    /**
     * Removes current detection selection and hides any markers or controls
     * related to that detection.
     */
    private void clearSelection() {
        // Panels and markers are hidden even when nothing is selected, so this also serves as a
        // general reset of the editing UI.
        hideEditPanels();
        if (notePanel != null) {
            notePanel.setVisibility(View.GONE);
        }
        hideMarkers();
        // The overlay is redrawn only when a selection actually existed.
        if (selectedDetection != null) {
            selectedDetection.setSelected(false);
            selectedDetection = null;
            if (overlay != null) {
                overlay.invalidateAll();
            }
        }
    }

    /**
     * Finds nearest detection from the specified coordinates. Uses center
     * position of the detections.
     * @param location Location to search
     * @return Nearest detection or null if there are no detections
     */
    private Mark findNearestDetection(PointF location) {
        if (detections.size() == 0) {
            return null;
        }

        // Linear scan by center distance only, ignoring diameters; on ties the earlier detection
        // wins because the comparison is strict. Callers compare the distance against the diameter
        // themselves.
        Mark nearest = detections.get(0);
        double minDist = Double.MAX_VALUE;
        for (int i = 0; i < detections.size(); i++) {
            double distance = GeometryUtils.distanceOfPointFs(detections.get(i).getPosition(), location);
            if (distance < minDist) {
                nearest = detections.get(i);
                minDist = distance;
            }
        }
        return nearest;
    }

    /**
     * Updates cull information based on diameter of a detection and applies
     * new cull and assortment if any are specified.
     *
     * @param detection Mark which will be updated to match cull
     */
    private void updateCullForDetection(Mark detection) {
        Integer code = null;
        if (cullModel != null) {
            // Width is the rounded pixel diameter times 2 over the zoom level, rounded to one
            // decimal. Example: diameter 12 at zoom 1 gives 24; with a range of 16 to 20 it lies
            // outside, so the cull model id is chosen.
            double width = GeometryUtils.roundToPlaces(SquareCalc.roundToHundredths(detection.getDiameter()) * 2 /
                host.getZoomLevel(), 1);
            if (width < minDiameter || width > maxDiameter) {
                code = cullModel.getId();
            }
        }

        // With culling off, setCull(null) clears both group and code; inside the range the
        // selected assortment goes through setCull; outside, the cull model id goes through
        // setAssortment.
        if (!cullingEnabled) {
            setCull(detection, null);
        } else if (code == null) {
            setCull(detection, selectedAssortment != null ? selectedAssortment.getId() : null);
        } else {
            setAssortment(detection, code);
        }

        if (overlay != null) {
            overlay.invalidateDetection(detection);
        }
    }

    /** Hides markers and text */
    private void hideMarkers() {
        // Both markers are created together in onCreateView, so checking them guards calls made
        // before the view exists.
        if (rightMarker != null && leftMarker != null) {
            rightMarker.setVisibility(View.GONE);
            leftMarker.setVisibility(View.GONE);
        }

        // Labels use INVISIBLE while markers use GONE, so the labels keep their place in layout.
        if (showSemantics && leftLabel != null && rightLabel != null) {
            leftLabel.setVisibility(View.INVISIBLE);
            rightLabel.setVisibility(View.INVISIBLE);
        }
    }

    /** Hides cull and assortment panels */
    private void hideEditPanels() {
        // baseLayer being non-null is taken as a sign that the panels were inflated in
        // onCreateView.
        if (baseLayer != null) {
            spinnerPanel.setVisibility(View.GONE);
            assortmentPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Restores selection and cull settings if present in bundle.
     *
     * @param state Not null saved state
     */
    private void restoreState(Bundle state) {
        //Restoring selected detection if present
        if (state.containsKey("activeDetection")) {
            // If the views are not built yet, the saved detection is kept in pendingDetection and
            // matched later in onCreateView.
            Mark selected = state.getParcelable("activeDetection");
            if (baseLayer != null) {
                selectNearbyDetection(selected);
            } else {
                pendingDetection = selected;
            }
        }

        //Restoring cull model and assortment
        boolean allowLogCull = state.getBoolean("allowLogCullAndAssortment", false);
        if (allowLogCull) {
            // Absent keys become null, which setCullAndAssortmentIds treats as no model.
            Integer cullId = state.containsKey("defCullId") ? state.getInt("defCullId") : null;
            Integer assortmentId = state.containsKey("defCharId") ? state.getInt("defCharId") : null;
            // refresh is false, so restoring does not recompute cull values of existing
            // detections; it also throws if no host has been attached yet.
            setCullAndAssortmentIds(cullId, assortmentId, false);
        }
    }

    /**
     * Determines if suggested diameter is within the cull model size
     * specification
     *
     * @param diameterCm Width of the log
     * @param section Cull model with specified width value range (startValue,endValue)
     * @return Diameter is within the cull model
     */
    private boolean isWithinCull(double diameterCm, Section section) {
        // The width is doubled and rounded to one decimal, then checked against inclusive bounds,
        // with null bounds left open. Example: 9.96 becomes 19.9, inside a 16 to 20 range.
        double width = GeometryUtils.roundToPlaces(diameterCm * 2, 1);
        double min = section.getStartValue() == null ? Double.MIN_VALUE : section.getStartValue();
        double max = section.getEndValue() == null ? Double.MAX_VALUE : section.getEndValue();
        return width >= min && width <= max;
    }

    /**
     * Computes detection stats over the current detections. Returns a zero
     * parameters if no detections are available.
     */
    private DetectionParams computeStats() {
        // An empty list yields all-zero parameters instead of the extreme starting values below.
        if (detections.size() == 0) return new DetectionParams(0, 0, 0);

        // Starting min at MAX_VALUE and max at MIN_VALUE lets the first diameter replace both.
        double minDiameter = Double.MAX_VALUE;
        double maxDiameter = Double.MIN_VALUE;
        double avgDiameter = 0;
        double diameter;

        for (Mark detection : detections) {
            diameter = detection.getDiameter();
            minDiameter = Math.min(minDiameter, diameter);
            maxDiameter = Math.max(maxDiameter, diameter);
            avgDiameter += diameter;
        }
        avgDiameter /= detections.size();
        return new DetectionParams(minDiameter, maxDiameter, avgDiameter);
    }

    /**
     * Reapplies cull and assortment to all detections.
     */
    private void refreshDetections() {
        // Index loop over the live list; updateCullForDetection changes values on each detection
        // but does not add or remove any.
        for (int i = 0; i < detections.size(); i++) {
            updateCullForDetection(detections.get(i));
        }
    }

    /** Removes a detection after a long press on it */
    private void onDetectionLongPressed(Mark nearest) {
        // Action code 2105 with the detection's position is offered to the tutorial first.
        if (isPermissionBlocked(2105, new EventArg("location", nearest.getPosition()))) {
            return;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);

        // Selection is cleared before removal so no panel or marker is left pointing at the
        // removed detection.
        clearSelection();
        removeDetection(nearest);
    }

    //endregion

    public interface CircleDetector {
        /**
         * Detects a circle around the specified location
         * @param relativeTo Location to detect at
         * @param stats Statistics of the existing detections
         */
        Circle detectCircle(PointF relativeTo, DetectionParams stats);
    }

    @Override
    public void setMode(ViewMode mode) {
        super.setMode(mode);

        // Only the two edit modes keep a selection; switching elsewhere clears it.
        if (mode != ViewMode.EDIT_LOGS && mode != ViewMode.EDIT_QRS) {
            clearSelection();
        }
        // Edit panels are hidden on every mode change, even when the selection is kept.
        hideEditPanels();
    }

    public void setDetections2(List<Circle> circles) {
        // Replaces all detections, then applies cull values in one pass after every circle has
        // been added.
        detections.clear();
        for (int i = 0; i < circles.size(); i++) {
            addDetection2(circles.get(i));
        }
        refreshDetections();
    }

    public void setShowSemantics(boolean enabled) {
        showSemantics = enabled;
        // Labels are inflated only once; baseLayer must already exist because they are added to
        // it.
        if (enabled && (leftLabel == null || rightLabel == null)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // New labels start visible only if a detection is currently selected.
            int visibility = selectedDetection != null ? View.VISIBLE : View.GONE;

            leftLabel = (TextView) inflater.inflate(R.layout.pdiameter, null);
            leftLabel.setText(getString(R.string.use_left_arrows));
            leftLabel.setVisibility(visibility);
            baseLayer.addView(leftLabel);

            rightLabel = (TextView) inflater.inflate(R.layout.pdiameter, null);
            rightLabel.setText(getString(R.string.use_right_arrows));
            rightLabel.setVisibility(visibility);
            baseLayer.addView(rightLabel);
        }
    }

    public void addAndSelectCircle(Circle circle) {
        selectDetection(addDetection2(circle));
    }

    @Override
    public void onTransformChanged(ViewTransform oldT, ViewTransform newT) {
        super.onTransformChanged(oldT, newT);
        // Markers follow pans and zooms; in EDIT_QRS no markers are shown, so they are not
        // repositioned.
        if (selectedDetection != null && mode != ViewMode.EDIT_QRS) {
            positionMarkers(selectedDetection);
        }
    }

    protected Mark addDetection2(Circle circle) {
        Mark m = DetectionConverter.circleToDetection(circle);
        // Size is derived before the mark is added so the first overlay draw already has its
        // width.
        if (isRealDiameterEnabled()) {
            updateDetectionSize(m);
        }
        detections.add(m);
        if (overlay != null) {
            overlay.invalidateDetection(m);
        }
        return m;
    }

    //region interface listener

    @Override
    public void onScaleChanged(double scale) {
        // The scale argument is not used; updateDetectionSize reads the host's current zoom level
        // instead.
        if (!isRealDiameterEnabled())
            return;
        for (Mark d : detections) {
            updateDetectionSize(d);
        }

        if (overlay != null) {
            overlay.invalidateAll();
        }
    }

    //endregion

    public void clearCullAndAssortment(boolean refresh) {
        // minDiameter and maxDiameter keep their values but are unused while cullModel is null.
        cullingEnabled = false;
        selectedAssortment = null;
        cullModel = null;

        if (refresh) {
            refreshDetections();
        }
    }

    public void setCullAndAssortment(Section cullModel, Species assortment, boolean refresh) {
        // Cull ranges are defined in real widths, so this requires real diameters to be enabled.
        if (!isRealDiameterEnabled()) {
            throw new IllegalStateException("Cannot set cull and assortment values if logs do not have real sizes");
        }

        cullingEnabled = true;
        selectedAssortment = assortment;
        this.cullModel = cullModel;
        // A missing model or bound falls back to the open defaults used by updateCullForDetection.
        minDiameter =
            this.cullModel != null && this.cullModel.getStartValue() != null ?
                this.cullModel.getStartValue() : Double.MIN_VALUE;
        maxDiameter =
            this.cullModel != null && this.cullModel.getEndValue() != null ?
                this.cullModel.getEndValue() : Double.MAX_VALUE;

        if (refresh) {
            refreshDetections();
        }
    }

    public void setCullAndAssortmentIds(Integer cullModelId, Integer selectedCharacteristic, boolean refresh) {
        // Requires setActivity to have run, since later refreshes use the host's zoom level.
        if (host == null) {
            throw new IllegalStateException("Must set activity or wait for fragment to be attached before settings views");
        }

        if (cullRepository == null) {
            cullRepository = BaseInjector.component().cullStore();
        }
        // findOrCreate returns a model even for an unknown id, and a null id gives a null model.
        Section cullModel = cullModelId == null ?
            null :
            cullRepository.findOrCreate(cullModelId);
        Species assortmentModel = selectedCharacteristic == null ?
            null :
            assortmentRepository.findOrCreate(selectedCharacteristic);

        setCullAndAssortment(cullModel, assortmentModel, refresh);
    }

    public void toggleVisibility() {
        // Only flips between VIEW and HIDDEN; any edit mode throws.
        if (mode == ViewMode.HIDDEN) {
            setMode(ViewMode.VIEW);
        } else if (mode == ViewMode.VIEW) {
            setMode(ViewMode.HIDDEN);
        } else {
            throw new IllegalStateException("Most must be VIEW or HIDDEN");
        }
    }

    public List<PointF> getPoints() {
        // Converts the detections to logs and returns their convex hull points.
        List<LogDetection> logs = DetectionConverter.detectionsToLogs(detections);
        return ConvexHull.convexHull(logs);
    }

    //region lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Second restore pass: views exist by now, so restoreState can match the saved detection
        // directly rather than deferring it.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pixel gap between a detection's edge and its markers, used by positionMarkers and
        // showDetection.
        markerPadding = getResources().getDimensionPixelSize(R.dimen.tipsPadding);
        touchListener = new GestureTouchListener();
        gestureListener = new GestureSenser();
        gestureDetector = new androidx.core.view.GestureDetectorCompat(context, gestureListener);
        // The tutorial is captured once per creation; later tutorial changes are not picked up
        // here.
        locationPermissions = TutorialManager.getInstance(context).getCurrent();

        // On this first pass baseLayer is usually still null, so a saved selection goes to
        // pendingDetection.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass view is expected to be a RelativeLayout, since ALIGN_PARENT_RIGHT below
        // relies on RelativeLayout params.
        RelativeLayout wrapper = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        editPanel = inflater.inflate(R.layout.zmarkeditor, wrapper, false);
        wrapper.addView(editPanel);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editPanel.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        editPanel.setLayoutParams(lp);

        spinnerPanel = editPanel.findViewById(R.id.ZMarkEditorCullContainer);
        cullSpinner = (Spinner) editPanel.findViewById(R.id.ZMarkEditorCull);
        assortmentPanel = editPanel.findViewById(R.id.ZMarkEditorCharacteristicContainer);
        assortmentSpinner = (Spinner) editPanel.findViewById(R.id.ZMarkEditorCharacteristic);
        notePanel = editPanel.findViewById(R.id.zmarkeditor_notecontainer);
        noteField = (EditText) editPanel.findViewById(R.id.zmarkeditor_note);
        finishButton = (Button) editPanel.findViewById(R.id.ZMarkEditorFinish);
        saveNoteButton = (Button) editPanel.findViewById(R.id.default_note_save);

        // Adapters start empty and are filled by updateSpinners on each selection.
        cullAdapter = new ItemAdapter<>(context, true, new ArrayList<Section>());
        cullSpinner.setAdapter(cullAdapter);
        assortmentAdapter = new ItemAdapter<>(context, true, new ArrayList<Species>());
        assortmentSpinner.setAdapter(assortmentAdapter);

        // Markers start hidden and are shown only by showMarkers when a log detection is selected.
        leftMarker = new SemanticImageView(context, R.drawable.positionMarker);
        leftMarker.setId(R.id.positionMarker);
        leftMarker.setVisibility(View.GONE);
        baseLayer.addView(leftMarker);

        rightMarker = new SemanticImageView(context, R.drawable.diameterMarker);
        rightMarker.setId(R.id.diameterMarker);
        rightMarker.setVisibility(View.GONE);
        baseLayer.addView(rightMarker);

        // Listeners are attached after the adapters so selection callbacks always find them.
        cullSpinner.setOnItemSelectedListener(new CullSelectedListener());
        assortmentSpinner.setOnItemSelectedListener(new AssortmentSelectedListener());
        saveNoteButton.setOnClickListener(new NoteSaveListener());
        finishButton.setOnClickListener(new FinishClickListener());
        leftMarker.setOnTouchListener(new PositionDragListener());
        rightMarker.setOnTouchListener(new DiameterDragListener());

        // Consumes the selection deferred by restoreState now that the views exist.
        if (pendingDetection != null) {
            selectNearbyDetection(pendingDetection);
        }
        overlay.invalidateAll();
        return wrapper;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected Mark is stored whole; restoreState later matches it back by position and
        // diameter.
        if (selectedDetection != null) {
            outState.putParcelable("activeDetection", selectedDetection);
        }

        // Ids are saved only while culling is enabled, matching the allowLogCullAndAssortment
        // check in restoreState.
        if (cullingEnabled) {
            outState.putBoolean("allowLogCullAndAssortment", true);
            if (cullModel != null) {
                outState.putInt("defCullId", cullModel.getId());
            }
            if (selectedAssortment != null) {
                outState.putInt("defCharId", selectedAssortment.getId());
            }
        }
    }

    //endregion

    public List<Circle> getCircles() {
        return DetectionConverter.detectionsToCircles(detections);
    }

    public List<LogDetection> getLogDetections() {
        return DetectionConverter.detectionsToLogs(detections);
    }

    /**
     * The host attaches this to its map view so gestures reach GestureSenser.
     */
    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    @Override
    public void setActivity(Activity activity) {
        // Re-attaching the same activity is a no-op; otherwise the old host's listener is removed
        // first.
        if (context == activity) return;
        if (host != null) {
            host.removeListener(this);
        }
        super.setActivity(activity);
        // The activity must implement both MapController and CircleDetector or the casts throw.
        host = (MapController) activity;
        circleDetector = (CircleDetector) activity;

        // A null activity clears host and circleDetector without registering a scale listener.
        if (activity != null) {
            host.setScaleListener(this);
        }
    }

    public void setNote(String note) {
        // null is ignored, leaving the current note text.
        if (note == null) {
            return;
        }
        noteField.setText(note);
    }

    @Override
    public void setDetections(List<Mark> detections) {
        // Selection is cleared before the list is replaced so selectedDetection never points at a
        // detection that has gone.
        clearSelection();
        super.setDetections(detections);
    }

    @Override
    public void setLogDetections(List<LogDetection> detections) {
        clearSelection();
        super.setLogDetections(detections);
    }

    @Override
    protected boolean isModeAllowed(ViewMode mode) {
        // Every mode is accepted here; setMode then decides what stays visible.
        return true;
    }

    //region touch/interaction listeners

    private class GestureTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // All touches go through the gesture detector, whose return value tells the view
            // whether the event was used.
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Processes gestures on underlying stem view
     */
    class GestureSenser extends GestureDetector.SimpleOnGestureListener {

        /**
         * Selects the detection under the tap or clears the selection.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Screen coordinates are unmapped into content space to compare with detection
            // positions.
            PointF position = mapHost.getTransform().unmapPoint(e.getX(), e.getY());
            Mark nearest = findNearestDetection(position);
            if (nearest == null)
                return false;
            double distance = GeometryUtils.distanceOfPointFs(position, nearest.getPosition());

            // The hit test runs in screen pixels: a tap hits when its distance is less than the
            // mapped diameter plus 10 px. Example: at scale 2, a distance of 30 maps to 60 and a
            // diameter of 25 to 50 + 10 = 60, which is not less, so the tap misses.
            if (mapHost.getTransform().mapScale(distance) <
                mapHost.getTransform().mapScale(nearest.getDiameter()) + 10) {
                if (isPermissionBlocked(2100, new EventArg("location", nearest.getPosition()))) {
                    return false;
                }
                selectDetection(nearest);
            } else {
                if (isPermissionBlocked(2101)) {
                    return false;
                }

                clearSelection();
            }
            // Returns false in every branch.
            return false;
        }

        /**
         * Removes the nearest detection if the press is on it, otherwise
         * tries to detect a new circle at the pressed location.
         */
        public void onLongPress(MotionEvent e) {
            // Long presses are ignored while a background detection is running.
            if (detecting) {
                return;
            }

            // Notes mode allows no creating or removing.
            if (mode == ViewMode.EDIT_QRS) {
                return;
            }

            PointF position = new PointF(e.getX(), e.getY());
            position = mapHost.getTransform().unmapPointF(position);
            Mark nearest = findNearestDetection(position);
            boolean detectionFound = true;

            if (nearest != null) {
                double distance =
                    GeometryUtils.distanceOfPointFs(position, nearest.getPosition());
                // The strict greater-than here counts a press exactly on the boundary as on the
                // detection, while a tap on that boundary misses.
                if (mapHost.getTransform().mapScale(distance) >
                    mapHost.getTransform().mapScale(nearest.getDiameter()) + 10) {
                    detectionFound = false;
                }
            } else {
                detectionFound = false;
            }

            // A press on a detection removes it; anywhere else starts a new detection at that
            // content position.
            if (detectionFound) {
                onDetectionLongPressed(nearest);
            } else {
                requestLocationCapture(position);
            }
        }
    }

    /**
     * Drags the left marker to move the selected detection
     */
    class PositionDragListener implements View.OnTouchListener {

        private float lastX;
        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Code 2103 is offered to the tutorial; when blocked the event is still consumed so
            // nothing else reacts to the drag.
            if (isPermissionBlocked(2103)) {
                return true;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the marker itself moves during the
                    // drag, which would shift view-relative coordinates.
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedDetection == null) return true;
                    float distX = event.getRawX() - lastX;
                    float distY = event.getRawY() - lastY;
                    // unmapScale turns the screen delta into content units so the detection moves
                    // under the finger at any zoom.
                    float newX = (float) host.getTransform().unmapScale(distX);
                    float newY = (float) host.getTransform().unmapScale(distY);

                    PointF position = selectedDetection.getPosition();
                    Rect bounds = host.getVisibleBounds();

                    // The new position is clamped into the host's visible bounds on each axis.
                    float x = Math.min(bounds.right, Math.max(bounds.left, position.x + newX));
                    float y = Math.min(bounds.bottom, Math.max(bounds.top, position.y + newY));
                    selectedDetection.setPosition(new PointF(x, y));
                    overlay.invalidateDetection(selectedDetection);
                    positionMarkers(selectedDetection);

                    // The reference point advances each move so deltas are incremental.
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;
            }
            return true;
        }
    }

    /**
     * Drags the right marker to adjust the diameter of the selected
     * detection. The step depends on the drag speed, or is a fixed real size
     * step after a pause.
     */
    class DiameterDragListener implements View.OnTouchListener {

        /**
         * Starts at 0, so the first move always counts as after a pause.
         */
        private long lastTime;
        private float lastX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isPermissionBlocked(2102)) {
                return true;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedDetection == null) return true;
                    float distX = event.getRawX() - lastX;
                    float distP;

                    // After a pause of more than 500 ms with real sizes on, each move changes the
                    // diameter by a fixed 0.05 times the zoom level in the drag's direction, which
                    // is 0.05 width units, so touches can adjust sizes in precise steps.
                    if ((System.currentTimeMillis() - lastTime) > 500 && isRealDiameterEnabled()) {
                        float delta;
                        delta = (float) Arithmetic.multiply(0.05, host.getZoomLevel());
                        distP = distX < 0 ? delta * -1 : delta;
                    } else {
                        // Otherwise drag speed sets the step: pixels become inches via xdpi, then
                        // millimetres, then mm per second. Example: 20 px at 400 dpi is 1.27 mm;
                        // over 16 ms that is about 79 mm/s, so the divisor is 2.
                        float dpi = getResources().getDisplayMetrics().xdpi;
                        float distI = Math.abs(distX) / dpi;
                        float distMM = 25.4f * distI;
                        // A zero time difference makes the speed infinite or NaN; neither is below
                        // 1 or 2, so the divisor stays 2.
                        long timeDiff = System.currentTimeMillis() - lastTime;
                        float speedMM = distMM / timeDiff * 1000;

                        float speedPart = 2f;
                        if (speedMM < 1) {
                            speedPart = 8f;
                        } else if (speedMM < 2) {
                            speedPart = 4f;
                        }

                        // Slow drags under 1 mm/s are divided by 8, under 2 mm/s by 4, then
                        // converted from screen to content units.
                        distP = distX / speedPart;
                        distP /= mapHost.getTransform().getScale();
                    }

                    double diameter = selectedDetection.getDiameter();
                    diameter = diameter + distP;

                    //Apply at least minimum size
                    diameter = Math.max(diameter, 5);

                    // Width and overlay are updated through setDiameter after the 5 unit minimum
                    // is applied.
                    setDiameter(selectedDetection, diameter);
                    // The marker is moved by the raw finger delta rather than through
                    // positionMarkers, so it tracks the finger even when the diameter step is
                    // smaller.
                    rightMarker.setX(rightMarker.getX() + distX);

                    if (showSemantics) {
                        layoutSemanticMarkers();
                    }

                    // The time and position are saved after applying the step so the next move
                    // measures its own interval.
                    lastTime = System.currentTimeMillis();
                    lastX = event.getRawX();
                    break;
            }
            return true;
        }
    }

    /** Saves a user defined note to a selected detection */
    private class NoteSaveListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (selectedDetection == null) return;
            String text = noteField.getText().toString();

            // Empty text is stored as null, the same as having no note.
            if (text.isEmpty()) {
                text = null;
            }

            // An unchanged note returns early, leaving the panel open.
            if (EqualityUtil.areEqual(selectedDetection.getLabel(), text)) {
                return;
            }

            selectedDetection.setLabel(text);
            // Saving a changed note also clears the detection's height.
            selectedDetection.setHeight(null);
            overlay.invalidateDetection(selectedDetection);
            notePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the finish action to the host while a detection is selected.
     */
    private class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (selectedDetection == null) {
                return;
            }
            // The host is reset only while a detection is selected.
            host.reset();
        }
    }

    private class AssortmentSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (selectedDetection == null) {
                return;
            }
            // A position equal to the stored index comes from updateSpinners' own setSelection and
            // is ignored.
            if (selectedAssortmentIndex == position) {
                return;
            }

            // Id -1 is mapped to null, which setCull writes as an empty group.
            Integer code = id == -1 ? null : (int) id;
            setCull(selectedDetection, code);
            overlay.invalidateDetection(selectedDetection);
            // Lists are rebuilt because the new group changes which entries and prompts apply.
            updateSpinners(selectedDetection);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /** Assigns the chosen cull to the selected mark */
    private class CullSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (selectedDetection == null) {
                return;
            }

            // Skips the callback raised by updateSpinners' own setSelection, which stores this
            // index first.
            if (selectedCullIndex == position) {
                return;
            }

            Integer code = id == -1 ? null : (int) id;
            // The chosen id is written as the detection's code via setAssortment, which clears its
            // group.
            setAssortment(selectedDetection, code);
            overlay.invalidateDetection(selectedDetection);
            updateSpinners(selectedDetection);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
    //endregion

}
