/*
 * Keeps a list of pile markers drawn on an overlay above a map viewport, each marker holding a
 * pile's x position and its top and bottom heights. Markers live in screen coordinates: they are
 * built by mapping image points through the host's transform, follow later changes through
 * onTransformChanged, and are turned back into image-space IntTriples by getTargets for saving and
 * for callers. The current Mode decides which parts of each marker are shown and how its lines are
 * painted. attachHost must have run before any marker is added, and marker views join the overlay
 * only once onCreateView has built it.
 */
package ee.almemex.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ee.almemex.R;
import ee.almemex.mapview.MapController;
import ee.almemex.mapview.MapViewport;
import ee.almemex.models.IntTriple;
import ee.almemex.util.AppLog;
import ee.almemex.util.DragTouchListener;
import ee.almemex.util.ViewUtils;
import ee.almemex.viewport.ViewTransform;
import ee.almemex.ui.view.LineView;
import ee.almemex.ui.view.SemanticImageView;
import ee.almemex.ui.view.TruckSliderView;

import java.util.ArrayList;
import java.util.List;

public class TargetsFragment extends Fragment implements MapViewport.ViewportListener {
    /**
     * Paint codes passed to LineView.setPaint; updatePaint uses activePaint only in
     * VIEW_HEIGHT_NO_INDEX.
     */
    private static int normalPaint = 1;
    private static int activePaint = 7;

    /**
     * Per mode, updateVisibility shows: INSERT the target image only, HEIGHT_EDIT the drag handles
     * and lines, VIEW the lines and index labels, VIEW_HEIGHT_NO_INDEX the lines only, HIDDEN
     * nothing.
     */
    public enum Mode {
        HIDDEN,
        INSERT,
        HEIGHT_EDIT,
        VIEW,
        VIEW_HEIGHT_NO_INDEX
    }

    private MapViewport host;
    private MapController zoomImage;
    private RelativeLayout overlay;
    private InsertTouchListener touchListener;
    /**
     * A marker's id is its index at creation and is shown as id + 1; removing only the last marker
     * keeps the numbering contiguous.
     */
    private List<PileMarker> markers = new ArrayList<>();
    /**
     * Markers created before the overlay exists; onCreateView attaches every entry of markers,
     * which already contains these, and then empties this list.
     */
    private List<PileMarker> pendingMarkers = new ArrayList<>();
    protected Mode mode = Mode.VIEW;
    private Context context;
    private int maxPiles;
    /**
     * Zero means not yet computed; attachHost sets it once to a quarter of the target drawable's
     * height, e.g. 80 px gives 20.
     */
    private float markerOffset;
    private float handleGap;

    private boolean isViewMode() {
        return mode == Mode.VIEW;
    }

    private boolean isMarkerShown() {
        return mode == Mode.HEIGHT_EDIT || mode == Mode.VIEW || mode == Mode.VIEW_HEIGHT_NO_INDEX;
    }

    /**
     * Runs from both onCreate and onActivityCreated; setTargets clears existing markers first, so
     * the second run does not duplicate them. Mode is set before markers are built because their
     * label text and visibility read it.
     */
    private void restoreState(Bundle savedInstanceState) {
        setMode((Mode)savedInstanceState.getSerializable("mode"));
        setPileCount(savedInstanceState.getInt("numberOfPiles"));
        setTargets((List<IntTriple>)savedInstanceState.getSerializable("targets"));
    }

    private boolean isInsertMode() {
        return mode == Mode.INSERT;
    }

    private boolean isHeightEditMode() {
        return mode == Mode.HEIGHT_EDIT;
    }

    public int getMarkerCount() {
        return markers.size();
    }

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * Each marker is converted back to image coordinates, so the result does not depend on the
     * current zoom and pan.
     */
    public ArrayList<IntTriple> getTargets() {
        ArrayList<IntTriple> result = new ArrayList<>();
        for (PileMarker marker : markers)
            result.add(marker.toTarget());
        return result;
    }

    /**
     * Views are removed only when an overlay exists; markers created before onCreateView were
     * never added to one.
     */
    public void clearMarkers() {
        if (overlay != null) {
            for (PileMarker marker : markers)
                marker.detachViews();
        }
        markers.clear();
    }

    public void removeLastMarker() {
        if (markers.isEmpty())
            return;

        int i = markers.size() - 1;
        markers.get(i).detachViews();
        markers.remove(i);
    }

    /**
     * The activity is cast to MapViewport and becomes zoomImage only if it is also a
     * MapController. Passing null unregisters from the old host and clears host, context and
     * zoomImage, which is how onDetach releases them.
     */
    public void attachHost(Activity activity) {
        if (markerOffset == 0 && activity != null) {
            markerOffset = activity.getResources().getDrawable(R.drawable.target).getIntrinsicHeight() * 0.25f;
            handleGap = activity.getResources().getDimensionPixelSize(R.dimen.xxl);
        }
        // Attaching the same activity again returns here so the listener is not registered twice.
        if (context == activity)
            return;

        if (host != null)
            host.removeListener(this);

        context = activity;
        host = (MapViewport) activity;

        if (activity == null || activity instanceof MapController)
            zoomImage = (MapController) activity;

        if (activity != null)
            host.addListener(this);

    }

    public void setMode(Mode newValue) {
        mode = newValue;
        for (PileMarker marker : markers) {
            marker.updateVisibility();
            marker.updatePaint();
        }
    }

    public void setPileCount(int newValue) {
        maxPiles = newValue;
        // Going over the new limit clears all markers, not just the surplus: with 5 markers and a
        // new limit of 3, none remain.
        if (getMarkerCount() > maxPiles)
            clearMarkers();
    }

    public void setTargets(List<IntTriple> piles) {
        if (host == null)
            throw new IllegalStateException("Must set activity or wait for fragment to be attached before settings views");

        clearMarkers();
        for (IntTriple pile : piles)
            addMarker(pile);

    }

    @Override
    public void onTransformChanged(ViewTransform oldValue, ViewTransform newValue) {
        for (PileMarker marker : markers)
            marker.applyMatrixChange(oldValue, newValue);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachHost(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so marker views are removed from the previous overlay
        // before being added to the new one.
        if (overlay != null) {
            for (PileMarker p : markers)
                p.detachViews();
        }
        overlay = new RelativeLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(params);

        for (PileMarker p : markers)
            p.attachViews();
        pendingMarkers.clear();


        // Until the first onCreateView, getTouchListener returns null.
        touchListener = new InsertTouchListener();
        return overlay;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachHost(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Targets are saved in image coordinates, so they land correctly when restored under a
        // different transform.
        outState.putSerializable("mode", mode);
        outState.putInt("numberOfPiles", maxPiles);
        outState.putSerializable("targets", getTargets());
        super.onSaveInstanceState(outState);
    }

    public void addMarkerAt(PointF imagePoint) {
        if (host == null)
            throw new IllegalStateException("Must set activity or wait for fragment to be attached before settings views");

        int id = markers.size();
        // Markers hold screen positions, so the image point goes through the host's current
        // transform first.
        PointF screenPoint = host.getTransform().mapPointF(imagePoint);
        PileMarker marker = new PileMarker(screenPoint, id);
        markers.add(marker);
        if (overlay != null)
            marker.attachViews();
        else
            pendingMarkers.add(marker);

    }

    public void addMarker(IntTriple imagePoints) {
        if (host == null)
            throw new IllegalStateException("Must set activity or wait for fragment to be attached before settings views");

        PileMarker marker = new PileMarker(imagePoints, markers.size());
        markers.add(marker);
        if (overlay != null)
            marker.attachViews();
        else
            pendingMarkers.add(marker);

    }

    class InsertTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a finger-down in INSERT mode can add a marker; every other event is left
            // unconsumed.
            if (mode == Mode.INSERT && event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // A touch outside the displayed image, or one past the pile limit, returns false
                // without creating a marker.
                if (!zoomImage.getContentBounds().contains(x, y)) {
                    AppLog.logDebug("Coordinates out of image bounds, target not created");
                    return false;
                }

                if (getMarkerCount() >= maxPiles) {
                    Toast.makeText(context, R.string.you_cannot_mark_more_loads_than_were_set_in_the_settings, Toast.LENGTH_LONG).show();
                    return false;
                }
                // The touch is unmapped to image space here and mapped back to screen space in
                // addMarkerAt.
                PointF imagePoint = zoomImage.getTransform().unmapPoint(x, y);
                addMarkerAt(imagePoint);
                return true;
            }
            return false;
        }
    }

    public class PileMarker {
        TruckSliderView topHandle;
        TruckSliderView bottomHandle;
        LineView centerLine;
        LineView topCap;
        LineView bottomCap;
        SemanticImageView pileImage;
        private TextView indexLabel;

        public void attachViews() {
            overlay.addView(centerLine);
            overlay.addView(bottomCap);
            overlay.addView(topCap);
            overlay.addView(bottomHandle);
            overlay.addView(topHandle);
            overlay.addView(pileImage);
            overlay.addView(indexLabel);
        }

        /**
         * Builds from a saved IntTriple of image x, top y and bottom y; e.g. screen y values 100
         * and 300 put the target image at y 200.
         */
        PileMarker(IntTriple imagePoint, int id) {
            ViewTransform tr = host.getTransform();

            float x = tr.mapX(imagePoint.getFirst());
            float topY = tr.mapY(imagePoint.getSecond());
            float bottomY = tr.mapY(imagePoint.getThird());
            float centerY = (topY + bottomY) / 2;
            PointF point = new PointF(x, centerY);
            createPileImage(point, id);
            createHandles(x, topY, bottomY, id);
            updateVisibility();
        }

        /**
         * Takes a screen point and spreads the handles 20% of the content height above and below
         * it, clamped to the bounds: bounds 100..600 give a delta of 100, so a touch at y 150
         * yields top 100 and bottom 250.
         */
        PileMarker(PointF imagePoint, int id) {
            Rect imageRect = zoomImage.getContentBounds();
            float delta = (imageRect.bottom - imageRect.top) * 0.2f;
            float x = imagePoint.x;
            float topY = (float) Math.max(imagePoint.y - delta, imageRect.top);
            float bottomY = (float) Math.min(imagePoint.y + delta, imageRect.bottom);
            createPileImage(imagePoint, id);
            createHandles(x, topY, bottomY, id);
            updateVisibility();
        }

        // Renders the index text into a bitmap layered over the target drawable.
        private void createPileImage(PointF imagePoint, int id) {
            pileImage = new SemanticImageView(context);
            Drawable drawable = context.getResources().getDrawable(R.drawable.target);
            TextView v = new TextView(context);
            // The TextView is never attached to a window; it is measured and laid out at the
            // drawable's exact size so its drawing cache lines up with the target image.
            v.setDrawingCacheEnabled(true);
            // The number is drawn only if the marker is created in VIEW mode; later setMode calls
            // do not redraw it.
            if (isViewMode())
                v.setText(Integer.toString(id + 1));
            v.setTextSize(22.0f);
            v.setIncludeFontPadding(false);
            v.setTextColor(Color.WHITE);
            v.setGravity(Gravity.CENTER);
            v.measure(View.MeasureSpec.makeMeasureSpec(drawable.getIntrinsicWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(drawable.getIntrinsicHeight(), View.MeasureSpec.EXACTLY));
            v.layout(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            v.setTextAppearance(context, R.style.textShadow);
            Drawable bmD = new BitmapDrawable(context.getResources(), v.getDrawingCache());
            LayerDrawable ldDrawable = new LayerDrawable(new Drawable[]{drawable, bmD});
            pileImage.setImageDrawable(ldDrawable);
            pileImage.setSemanticPosition(imagePoint.x, imagePoint.y);
            pileImage.setScaleX(1.6f);
            pileImage.setScaleY(1.6f);
        }

        private void createHandles(float x, float topY, float bottomY, int id) {
            // Sorting the two y values keeps the UP handle above the DOWN handle even if the top
            // and bottom arrive swapped.
            float top = Math.min(topY, bottomY);
            float bottom = Math.max(topY, bottomY);

            topHandle = new TruckSliderView(context, markerOffset, TruckSliderView.Direction.UP);
            topHandle.setSemanticPosition(x, top);
            topHandle.setId(R.id.truck_marker_top);

            bottomHandle = new TruckSliderView(context, markerOffset, TruckSliderView.Direction.DOWN);
            bottomHandle.setSemanticPosition(x, bottom);
            bottomHandle.setId(R.id.truck_marker_bottom);

            centerLine = new LineView(context);
            topCap = new LineView(context);
            bottomCap = new LineView(context);
            // updatePaint needs the three LineViews, so it runs after they exist; updateLines
            // likewise waits until indexLabel has been created.
            updatePaint();

            topHandle.setOnTouchListener(new HandleDragListener(topHandle));
            bottomHandle.setOnTouchListener(new HandleDragListener(bottomHandle));

            indexLabel = new TextView(context);
            indexLabel.setTextColor(Color.GREEN);
            indexLabel.setTextSize(0, context.getResources().getDimension(R.dimen.truck_index_textview_size));
            // As with the target image, the label text is fixed when the marker is created.
            if (isViewMode())
                indexLabel.setText(String.valueOf(id + 1));

            updateLines();
        }

        class HandleDragListener extends DragTouchListener {
            protected TruckSliderView handle;

            public HandleDragListener(TruckSliderView handle) {
                // Dragging is limited to the vertical axis, offset by the handle's semantic
                // anchor.
                super(DragAxis.Y, (int) handle.getSemanticPointOffsetTop());
                this.handle = handle;
            }

            @Override
            public Rect getDragBounds() {
                return zoomImage.getContentBounds();
            }

            @Override
            public void onDragStart(View targetView, MotionEvent event) {
                // Each drag start and move passes the handle's semantic position to panBy;
                // onDragEnd then asks the controller to refresh.
                zoomImage.panBy(handle.getXSemantic(), handle.getYSemantic());
            }

            @Override
            public void onDragEnd(View targetView, MotionEvent event) {
                zoomImage.refresh();
            }

            @Override
            public void onDragMove(View targetView, MotionEvent event, float offsetX, float offsetY) {
                updateLines();
                zoomImage.panBy(handle.getXSemantic(), handle.getYSemantic());
            }
        }

        /**
         * All lines follow from the handles: a vertical line at the top handle's x between both
         * handles, and caps 2 * handleGap wide, e.g. x 200 with a gap of 32 gives caps from 168 to
         * 232. The label sits one label height above the higher end.
         */
        private void updateLines() {
            int x = (int) topHandle.getXSemantic();
            int y1 = (int) topHandle.getYSemantic();
            int y2 = (int) bottomHandle.getYSemantic();
            centerLine.setStartXY(x, y1);
            centerLine.setStopXY(x, y2);
            centerLine.invalidate();
            topCap.setStartXY(x - handleGap, y1);
            topCap.setStopXY(x + handleGap, y1);
            topCap.invalidate();
            bottomCap.setStartXY(x - handleGap, y2);
            bottomCap.setStopXY(x + handleGap, y2);
            bottomCap.invalidate();
            indexLabel.setX(x - handleGap);
            indexLabel.setY(Math.min(y1, y2) - ViewUtils.getViewHeight(indexLabel));
        }

        /**
         * Reverses the IntTriple constructor, rounding each value to the nearest whole image
         * pixel.
         */
        public IntTriple toTarget() {
            ViewTransform tr = host.getTransform();
            IntTriple t = new IntTriple();
            t.setFirst(Math.round(tr.unmapX(topHandle.getXSemantic())));
            t.setSecond(Math.round(tr.unmapY(topHandle.getYSemantic())));
            t.setThird(Math.round(tr.unmapY(bottomHandle.getYSemantic())));
            return t;
        }

        public void detachViews() {
            overlay.removeView(pileImage);
            overlay.removeView(topHandle);
            overlay.removeView(bottomHandle);
            overlay.removeView(topCap);
            overlay.removeView(bottomCap);
            overlay.removeView(centerLine);
            overlay.removeView(indexLabel);
        }

        /**
         * The target image is anchored at its centre and each handle at its semantic point, so
         * these points follow the transform; the lines are then rebuilt from the moved handles.
         */
        public void applyMatrixChange(ViewTransform oldValue, ViewTransform newValue) {
            SemanticImageView pile = pileImage;
            ViewUtils.transformViewPosition(oldValue, newValue, pile, pile.getWidth() / 2, pile.getHeight() / 2);
            ViewUtils.transformViewPosition(oldValue, newValue, topHandle, topHandle.getSemanticPointOffsetLeft(), topHandle.getSemanticPointOffsetTop());
            ViewUtils.transformViewPosition(oldValue, newValue, bottomHandle, bottomHandle.getSemanticPointOffsetLeft(), bottomHandle.getSemanticPointOffsetTop());
            updateLines();
        }

        public void updatePaint() {
            int paint = mode == Mode.VIEW_HEIGHT_NO_INDEX ? activePaint : normalPaint;
            centerLine.setPaint(paint);
            topCap.setPaint(paint);
            bottomCap.setPaint(paint);
            centerLine.invalidate();
            topCap.invalidate();
            bottomCap.invalidate();
        }

        public void updateVisibility() {
            // INVISIBLE keeps every view in the overlay, so a later mode change only has to flip
            // visibility.
            int image = isInsertMode() ? View.VISIBLE : View.INVISIBLE;
            int limbs = isHeightEditMode() ? View.VISIBLE : View.INVISIBLE;
            int line = isMarkerShown() ? View.VISIBLE : View.INVISIBLE;
            int labels = isViewMode() ? View.VISIBLE : View.INVISIBLE;

            pileImage.setVisibility(image);
            topHandle.setVisibility(limbs);
            bottomHandle.setVisibility(limbs);
            centerLine.setVisibility(line);
            topCap.setVisibility(line);
            bottomCap.setVisibility(line);
            indexLabel.setVisibility(labels);
        }
    }
}
