/*
 * Draws detection marks as circles over a map supplied by the host activity, and keeps that list
 * of marks in this fragment. Setters change the view mode, color mode, label handling or the list,
 * and then redraw the overlay. DetectionLayer holds two stacked views: MarkersView draws every
 * mark but the selected one, and SelectedMarkerView draws the selected mark above it with a dashed
 * ring. The host activity must implement MapViewport. setActivity registers this fragment as a
 * viewport listener, so each transform change redraws the overlay. The mark list is saved through
 * ListFileStore under this fragment's runtime class rather than in the Bundle.
 */
package ee.almemex.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import ee.almemex.calc.SquareCalc;
import ee.almemex.inject.BaseInjector;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Mark;
import ee.almemex.targeting.colors.AssortmentColorMap;
import ee.almemex.targeting.colors.DetectionIndexMap;
import ee.almemex.mapview.MapViewport;
import ee.almemex.util.DetectionConverter;
import ee.almemex.util.ListFileStore;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.viewport.ViewTransform;

import java.util.ArrayList;
import java.util.List;

public class DetectionFragment extends Fragment implements MapViewport.ViewportListener {

    protected Context context;
    protected MeasurementFormatter formatter;
    /**
     * Compared by reference (==) both while drawing and in invalidateDetection. To be drawn as
     * selected it must be the very object held in detections, not a copy such as those returned by
     * getDetections.
     */
    protected Mark selectedDetection;
    protected MapViewport mapHost;
    protected RelativeLayout root;
    protected ViewMode mode = ViewMode.VIEW;
    protected ColorMode colorMode = ColorMode.DEFAULT;
    /**
     * Non-null only while colorMode is ASSORTMENTS; setColorMode builds it and clears it again.
     */
    protected DetectionIndexMap assortmentColors;
    /**
     * Non-null only while colorMode is PROFILE and a profileId is set.
     */
    protected AssortmentColorMap profileColors;
    protected RealHandling realHandling;
    /**
     * Stays null until setRealHandling runs. A null value matches no LabelMode check, so no labels
     * are drawn.
     */
    protected LabelMode labelMode;
    /**
     * Derived from the mode in setMode; only HIDDEN turns it off.
     */
    protected boolean detectionsVisible = true;
    protected DetectionLayer overlay;
    protected boolean showCulls = true;
    protected boolean showMeasured = false;
    protected Integer profileId;
    protected RelativeLayout baseLayer;
    /**
     * Holds marks owned by this fragment: setDetections stores copies, and getDetections hands out
     * copies.
     */
    protected ArrayList<Mark> detections = new ArrayList<>();

    protected class DetectionLayer extends FrameLayout {

        /**
         * One dot bitmap per distinct color int, built on first use. Entries are never removed.
         */
        private SparseArray<Bitmap> bitmapCache = new SparseArray<>();
        private SelectedMarkerView selectedView;
        private MarkersView markers;
        private Paint shadowPaint;
        private Paint highlightPaint;
        private float textOffset;
        private Paint textPaint;
        private Paint strokePaint;

        private class MarkersView extends View {

            public MarkersView(Context context) {
                super(context);
            }
            @Override
            protected void onDraw(Canvas canvas) {
                if(!detectionsVisible) return;
                // Nothing is drawn unless the host reports isLocked() as true.
                if(!mapHost.isLocked()) return;
                final ViewTransform transform = mapHost.getTransform();
                final Rect bounds = mapHost.getViewBounds();
                final float scaleLimit = mapHost.getScale();
                // Forces labels regardless of fit once the current scale is at least the host's
                // getScale() minus 0.1; for example, 1.95 against 2.0 passes.
                final boolean showTextAll =
                        transform.getScale() >= scaleLimit - 0.1;
                for(Mark det : detections) {
                    // The selected mark is skipped here because SelectedMarkerView paints it on
                    // the layer above.
                    if(det == selectedDetection) continue;
                    final float centerX = transform.mapX(det.getX());
                    final float centerY = transform.mapY(det.getY());
                    final float radius = (float) transform.mapScale(det.getDiameter());
                    final float actualRadius = radius;
                    final float dotRadius = 3;
                    // Skip detections that lie entirely outside the visible area
                    final boolean outsideViewport =
                            centerX + actualRadius + dotRadius < bounds.left
                            || centerX - actualRadius - dotRadius > bounds.right
                            || centerY + actualRadius + dotRadius < bounds.top
                            || centerY - actualRadius - dotRadius > bounds.bottom;
                    if(outsideViewport) continue;
                    final Paint paint = getDetectionPaint(det);
                    // A circle under 3 px on screen is replaced by a cached dot bitmap, so tiny
                    // marks stay visible.
                    if(radius >= dotRadius) {
                        canvas.drawCircle(centerX, centerY, radius, paint);
                    } else {
                        final int color = paint.getColor();
                        final Bitmap bitmap = getCircleBitmap(color);
                        // Half the bitmap size is subtracted so that the dot is centered on the
                        // mark.
                        final int centerXOffset = bitmap.getWidth() / 2;
                        final int centerYOffset = bitmap.getHeight() / 2;
                        canvas.drawBitmap(bitmap,
                                centerX - centerXOffset, centerY - centerYOffset,
                                paint);
                    }
                    if(det.getCode() != null && getFragment().showCulls)
                        drawCross(canvas, centerX, centerY, radius, paint);
                    // The label must fit inside the on-screen diameter less 2 px. With radius 30
                    // that limit is 58, so the 40 px text size qualifies, but a label measuring,
                    // say, 70 px wide is dropped unless showTextAll holds.
                    final float maxTextSize = radius * 2 - 2;
                    // In this view, labels appear only in ALWAYS mode; WHEN_SELECTED labels are
                    // drawn solely by SelectedMarkerView.
                    final boolean showText = getFragment().labelMode == LabelMode.ALWAYS
                            && ((textPaint.getTextSize() < maxTextSize) || showTextAll);
                    if(showText) {
                        final String diameter = formatDiameter(det);
                        final boolean displayText = showTextAll
                                || textPaint.measureText(diameter) < maxTextSize;
                        if(displayText)
                            canvas.drawText(
                                    diameter,
                                    centerX, centerY + textOffset,
                                    textPaint
                            );
                    }
                }
            }

        } // MarkersView

        private class SelectedMarkerView extends View {
            public SelectedMarkerView(Context context) {
                super(context);
            }
            @Override
            protected void onDraw(Canvas canvas) {
                if(!detectionsVisible) return;
                if(!mapHost.isLocked()) return;
                if(selectedDetection == null) return;
                final ViewTransform transform = mapHost.getTransform();
                final float centerX = transform.mapX(selectedDetection.getX());
                final float centerY = transform.mapY(selectedDetection.getY());
                final float radius = (float) transform.mapScale(selectedDetection.getDiameter());
                // The selection ring sits outside the mark. For example, radius 10 gives 10 * 1.4
                // + 4 = 18.
                final float selectionRadius = radius * 1.4f + 4;
                final Paint paint = getDetectionPaint(getFragment().selectedDetection);
                canvas.drawCircle(centerX, centerY, radius, paint);
                // The wider black dashes go first and the white dashes go on top, so the white
                // ring is edged in black.
                canvas.drawCircle(centerX, centerY, selectionRadius, shadowPaint);
                canvas.drawCircle(centerX, centerY, selectionRadius, highlightPaint);
                if(selectedDetection.getCode() != null && getFragment().showCulls)
                    drawCross(canvas, centerX, centerY, radius, paint);
                // The selected mark is labeled in ALWAYS or WHEN_SELECTED mode, with no size
                // check.
                final boolean showText =
                        labelMode == LabelMode.ALWAYS
                        || labelMode == LabelMode.WHEN_SELECTED;
                if(showText) {
                    final String diameter = formatDiameter(selectedDetection);
                    canvas.drawText(diameter,
                            centerX, centerY + textOffset,
                            textPaint);
                }
            }

        } // SelectedMarkerView

        public DetectionLayer(Context context) {
            super(context);
            setupViews(context);
            initPaints();
        }

        /**
         * Draws an X along the diagonals of the circle's bounding square, so the lines reach past
         * the circle's edge.
         */
        private void drawCross(Canvas canvas, float centerX, float centerY, float radius, Paint paint) {
            final float top = centerY - radius;
            final float bottom = centerY + radius;
            final float left = centerX - radius;
            final float right = centerX + radius;
            canvas.drawLine(left, top, right, bottom, paint);
            canvas.drawLine(left, bottom, right, top, paint);
        }

        /**
         * Builds the dot from the 4 px stroke width: initialRadius is 6.5, dim is 1 + (int)(5.5 *
         * 2) = 12, and the 2.5 px circle is centered at 7.5.
         */
        private Bitmap getCircleBitmap(Integer color) {
            final float radius = strokePaint.getStrokeWidth();
            Bitmap bitmap = bitmapCache.get(color);
            if(bitmap == null) {
                // strokePaint is shared; its color here is the same one getDetectionPaint just
                // set.
                strokePaint.setColor(color);
                final float initialRadius = radius + 2.5f;
                final int dim = 1 + (int) ((initialRadius - 1) * 2);
                bitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                final float center = initialRadius + 1;
                canvas.drawCircle(center, center, 2.5f, strokePaint);
                bitmapCache.put(color, bitmap);
            }
            return bitmap;
        }

        final DetectionFragment getFragment() {
            return DetectionFragment.this;
        }

        /**
         * Returns the single shared strokePaint after recoloring it, so each caller must finish
         * drawing before the next call. The first matching branch wins. ASSORTMENTS and PROFILE
         * apply in any mode. The edit-mode branches are reachable only where isModeAllowed permits
         * those modes. A combination such as EDIT_LOGS with LOADING_ALGORITHM throws.
         */
        private Paint getDetectionPaint(Mark detection) {
            final DetectionFragment fragment = getFragment();
            final int color;
            if(fragment.mode == ViewMode.VIEW && fragment.colorMode == ColorMode.DEFAULT) {
                // View mode, color by label status
                final boolean labeled = detection.getLabel() != null;
                if(labeled)
                    color = Color.BLUE;
                else
                    color = Color.GREEN;
            } else if(colorMode == ColorMode.ASSORTMENTS) {
                // Color by assortment
                final Integer group = detection.getGroup();
                // The value returned by indexOf for the mark's group is used directly as the ARGB
                // color.
                color = fragment.assortmentColors.indexOf(group);
            } else if(colorMode == ColorMode.PROFILE) {
                // Color by profile
                final Integer code = detection.getGroup();
                color = fragment.profileColors.colorFor(code);
            } else if(fragment.mode == ViewMode.VIEW && colorMode == ColorMode.LOADING_ALGORITHM) {
                // Color by loading algorithm lock
                color = detection.isLocked() ? Color.RED : Color.GREEN;
            } else if(fragment.mode == ViewMode.EDIT_LOGS && colorMode == ColorMode.DEFAULT) {
                // Color by log selection status
                final boolean selected = detection.isSelected();
                if(selected)
                    color = Color.RED;
                else
                    color = Color.GREEN;
            } else if(fragment.mode == ViewMode.EDIT_QRS) {
                // Color by QR labeled status
                final boolean labeled = detection.getLabel() != null;
                if(labeled)
                    color = Color.BLUE;
                else
                    color = Color.RED;
            } else
                throw new IllegalStateException("Illegal state for getting detection paint: mode: "
                        + fragment.mode + ";  colorMode: " + colorMode);
            strokePaint.setColor(color);
            return strokePaint;
        }

        private void initPaints() {
            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4);
            strokePaint.setAntiAlias(true);
            textPaint = new Paint();
            textPaint.setColor(Color.RED);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(40);
            textPaint.setAntiAlias(true);
            // Becomes the baseline shift below the mark's center. Because ascent is negative, the
            // result is smaller than the 40 px text size, and it is truncated to a whole pixel.
            textOffset = (int)(textPaint.getTextSize() + textPaint.descent() + textPaint.ascent());
            highlightPaint = new Paint();
            highlightPaint.setColor(Color.WHITE);
            highlightPaint.setAntiAlias(true);
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setStrokeWidth(5f);
            // Both dash patterns repeat every 40 px (20 + 20 and 21 + 19), so the black shadow
            // dashes stay in step beneath the white ones.
            DashPathEffect dashEffect = new DashPathEffect(new float[] { 20, 20 }, 0);
            highlightPaint.setPathEffect(dashEffect);
            shadowPaint = new Paint();
            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setAntiAlias(true);
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStrokeWidth(7);
            dashEffect = new DashPathEffect(new float[] { 21, 19 }, 0);
            shadowPaint.setPathEffect(dashEffect);
        }

        /**
         * Both children fill the layer. selectedView is added second, so it paints above markers.
         */
        private void setupViews(Context context) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            markers = new MarkersView(context);
            markers.setLayoutParams(params);
            this.addView(markers);

            selectedView = new SelectedMarkerView(context);
            selectedView.setLayoutParams(params);
            this.addView(selectedView);
        }

        public void invalidateAll() {
            markers.invalidate();
            selectedView.invalidate();
        }

        /**
         * Changing the selected mark only needs its own view redrawn; any other mark needs the
         * full list redrawn.
         */
        public void invalidateDetection(Mark detection) {
            if(detection == selectedDetection)
                selectedView.invalidate();
            else
                invalidateAll();
        }
    }

    /**
     * The mode is read unconditionally, and setMode throws if the saved mode is not allowed.
     * real_handling is optional because it is saved only when set. A missing show_culls reads as
     * false. The marks come from the file store, and setDetections copies them in.
     */
    private void restoreState(Bundle save) {
        this.setMode((ViewMode) save.getSerializable("mode"));
        if(save.containsKey("real_handling"))
            this.setRealHandling((RealHandling) save.getSerializable("real_handling"));
        this.setShowCulls(save.getBoolean("show_culls"));
        if(ListFileStore.hasState(context, this.getClass(), "detections")) {
            final List<Mark> result = ListFileStore.loadList(context, this.getClass(), "detections");
            this.setDetections(result);
        }
    }

    /**
     * Rebuilds profileColors only when PROFILE coloring is already active; otherwise setColorMode
     * builds it when that mode is chosen.
     */
    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
        if(colorMode == ColorMode.PROFILE && profileId != null)
            profileColors = new AssortmentColorMap(profileId);
    }

    /**
     * Throws before any state changes for a disallowed mode. HIDDEN is the only mode that hides
     * marks.
     */
    public void setMode(ViewMode mode) {
        if(!isModeAllowed(mode))
            throw new IllegalArgumentException("Illegal mode: " + mode);
        this.mode = mode;
        this.detectionsVisible = mode == ViewMode.VIEW
                || mode == ViewMode.EDIT_LOGS || mode == ViewMode.EDIT_QRS;
        if(overlay != null)
            overlay.invalidateAll();
    }

    /**
     * resolveLabelMode throws IllegalStateException when given null.
     */
    public void setRealHandling(RealHandling mode) {
        realHandling = mode;
        labelMode = resolveLabelMode();
        if(overlay != null)
            overlay.invalidateAll();
    }

    public void setShowCulls(boolean enable) {
        showCulls = enable;
        if(overlay != null)
            overlay.invalidateAll();
    }

    public void setShowMeasured(boolean enable) {
        showMeasured = enable;
        if(overlay != null)
            overlay.invalidateAll();
    }

    @Override
    public void onTransformChanged(ViewTransform oldTransform, ViewTransform newTransform) {
        if(overlay != null)
            overlay.invalidateAll();
    }

    /**
     * True for every value except DO_NOT_CALC, including null.
     */
    protected boolean isRealDiameterEnabled() {
        return realHandling != RealHandling.DO_NOT_CALC;
    }

    /**
     * With showMeasured on, the depth is shown with two decimals. Otherwise twice
     * SquareCalc.roundToHundredths of the width is shown with one decimal.
     */
    private String formatDiameter(Mark detection) {
        if(showMeasured)
            return formatter.formatValue(detection.getDepth(), Field.Density.INSTANCE, "0.00");
        else {
            final double realDiameter = 2 * SquareCalc.roundToHundredths(detection.getWidth());
            return formatter.formatValue(realDiameter, Field.Stack.INSTANCE, "0.0");
        }
    }

    /**
     * Counts through getDetections, which copies each mark.
     */
    public int detectionCount() {
        return getDetections().size();
    }

    @Override
    public void onActivityCreated(Bundle save) {
        super.onActivityCreated(save);
        // Restores from the same bundle that onCreate already received.
        if(save != null)
            restoreState(save);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets context and the map host before onCreate, which needs context for the file store.
        setActivity(activity);
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        // On a fresh start, any detection file left by an earlier instance of this class is
        // deleted, so it is not loaded later.
        if(save == null)
            clearSavedDetections();
        else
            restoreState(save);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle save) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // baseLayer is added before overlay, so the marks draw above anything placed in baseLayer.
        root = new RelativeLayout(context);
        root.setLayoutParams(params);
        baseLayer = new RelativeLayout(context);
        baseLayer.setLayoutParams(params2);
        root.addView(baseLayer);
        overlay = new DetectionLayer(context);
        root.addView(overlay);
        return root;
    }

    @Override
    public void onDetach() {
        // Clears the host reference and unregisters the viewport listener.
        setActivity(null);
        super.onDetach();
    }

    /**
     * The detection list goes to the file store keyed by this class, not into the bundle. An empty
     * list deletes any saved file instead.
     */
    @Override
    public void onSaveInstanceState(Bundle save) {
        // The mode is always written, because restoreState reads it without checking that it
        // exists.
        save.putSerializable("mode", this.mode);
        if(realHandling != null)
            save.putSerializable("real_handling", realHandling);
        save.putBoolean("show_culls", showCulls);
        if(!detections.isEmpty())
            ListFileStore.saveList(context, this.getClass(), "detections", detections);
        else
            clearSavedDetections();

        super.onSaveInstanceState(save);
    }

    /**
     * Each mark is copied with the Mark copy constructor, so callers can't change the stored
     * marks. The copies never equal selectedDetection by reference.
     */
    public List<Mark> getDetections() {
        final List<Mark> result = new ArrayList<>();
        for(Mark mark : detections)
            result.add(new Mark(mark));
        return result;
    }

    /**
     * DO_NOT_CALC and CALC_DO_NOT_SHOW both hide labels; the other two map to the label mode of
     * the same meaning.
     */
    protected LabelMode resolveLabelMode() {
        if(realHandling == null)
            throw new IllegalStateException("Real diameter handling not set");
        switch(realHandling) {
            case CALC_SHOW_WHEN_SELECTED:
                return LabelMode.WHEN_SELECTED;
            case CALC_ALWAYS_SHOW:
                return LabelMode.ALWAYS;
            case DO_NOT_CALC:
            case CALC_DO_NOT_SHOW:
                return LabelMode.NEVER;
            default:
                throw new IllegalStateException("Invalid RealDiameterHandling: " + realHandling);
        }
    }

    /**
     * Both edit modes are rejected here; a subclass can override this method to allow them.
     */
    protected boolean isModeAllowed(ViewMode mode) {
        return mode != ViewMode.EDIT_LOGS && mode != ViewMode.EDIT_QRS;
    }

    /**
     * Stores the object as passed, without copying; every caller here passes a freshly built Mark.
     */
    private void addDetection(Mark detection) {
        detections.add(detection);
        updateAssortment(detection,
                detection.getGroup(), detection.getCode());
    }

    /**
     * Registers the group with the assortment map only while ASSORTMENTS coloring is active.
     */
    protected void updateAssortment(Mark detection, Integer assortment, Integer cull) {
        if(assortmentColors != null)
            assortmentColors.register(assortment);
    }

    private void clearSavedDetections() {
        ListFileStore.deleteState(context, this.getClass(), "detections");
    }

    /**
     * Only the in-memory list is emptied. The saved file is replaced or deleted on the next
     * onSaveInstanceState.
     */
    public void clearDetections() {
        detections.clear();
        if(overlay != null)
            overlay.invalidateAll();
    }

    protected void removeDetection(Mark detection) {
        detections.remove(detection);
        if(overlay != null)
            overlay.invalidateDetection(detection);
    }

    public void setActivity(Activity activity) {
        // Repeated calls with the same activity do nothing, so the listener is never added twice.
        if(context == activity) return;
        if(mapHost != null)
            // Was previously set:
            mapHost.removeListener(this);
        context = activity;
        // Throws ClassCastException if the activity does not implement MapViewport; null passes
        // through.
        mapHost = (MapViewport) activity;
        formatter = BaseInjector.component().measurementFormatter();
        if(activity != null)
            mapHost.addListener(this);
    }

    /**
     * Both color maps are rebuilt from scratch on every call. The assortment map is seeded with
     * every current mark, so existing groups keep consistent colors.
     */
    public void setColorMode(ColorMode mode) {
        colorMode = mode;
        if(mode == ColorMode.ASSORTMENTS) {
            assortmentColors = new DetectionIndexMap();
            if(detections != null)
                assortmentColors.registerAll(detections);
        } else
            assortmentColors = null;
        if(mode == ColorMode.PROFILE && profileId != null)
            profileColors = new AssortmentColorMap(profileId);
        else
            profileColors = null;
        if(overlay != null)
            overlay.invalidateAll();
    }

    public void setDetections(List<Mark> detections) {
        // clearDetections runs first, so the list is replaced rather than appended to; the input
        // list itself is not kept.
        clearDetections();
        for(Mark det : detections)
            addDetection(new Mark(det));
        if(overlay != null)
            overlay.invalidateAll();
    }

    /**
     * Each LogDetection is converted into a new Mark, which is stored without a further copy.
     */
    public void setLogDetections(List<LogDetection> randoms) {
        clearDetections();
        for(LogDetection det : randoms)
            addDetection(DetectionConverter.logToDetection(det));
        if(overlay != null)
            overlay.invalidateAll();
    }

    public enum LabelMode {
        NEVER, WHEN_SELECTED, ALWAYS
    }

    public enum RealHandling {
        DO_NOT_CALC, CALC_DO_NOT_SHOW, CALC_SHOW_WHEN_SELECTED, CALC_ALWAYS_SHOW
    }

    /**
     * Only HIDDEN hides the marks; see setMode.
     */
    public enum ViewMode {
        HIDDEN, EDIT_LOGS, EDIT_QRS, VIEW
    }

    /**
     * LOADING_ALGORITHM colors marks only in VIEW mode; see getDetectionPaint.
     */
    public enum ColorMode {
        DEFAULT, LOADING_ALGORITHM, ASSORTMENTS, PROFILE
    }
}
