/*
 * Lets the user trace a freehand stroke over a map and reports it in image coordinates. The touch
 * listener from getTouchListener does the work, but nothing in this fragment attaches it, so the
 * caller must. Each event is unmapped through the host's transform: the first point goes to
 * PointListener, and the whole point list goes to PathListener when the finger lifts. Meanwhile
 * DrawingView draws the stroke in screen coordinates into an offscreen bitmap. The host must
 * implement MapViewport; touches are handled only when it is also a MapController.
 */
package ee.almemex.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import ee.almemex.mapview.MapController;
import ee.almemex.mapview.MapViewport;
import ee.almemex.viewport.ViewTransform;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class DrawingFragment extends Fragment {

    protected Context context;
    protected MapViewport host;
    protected MapController drawingHost;
    /**
     * Created with the fragment, so getTouchListener can be called before any view exists.
     */
    private TouchHandler touchHandler = new TouchHandler();
    private int strokeColor = Color.GREEN;
    private PointListener pointListener;
    private PathListener pathListener;
    protected RelativeLayout root;
    protected boolean drawing = false;
    protected DrawingView drawingView;

    private class DrawingView extends View {

        /**
         * Holds the stroke in view coordinates; it is null between strokes.
         */
        private Path path;
        /**
         * Draws into bitmap, not onto the screen. The onDraw parameter of the same name hides this
         * field.
         */
        private Canvas canvas;
        private Bitmap bitmap;
        private Paint paint;
        /**
         * Starts true so that the first draw wipes the new bitmap.
         */
        private boolean needsClear = true;

        public DrawingView(Context context) {
            super(context);
            paint = new Paint();
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
        }

        private void clearCanvas() {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        private void drawPath() {
            if(path != null)
                canvas.drawPath(path, paint);
        }

        /**
         * startPath must run first, because path is null between strokes.
         */
        public void addPoint(PointF point) {
            path.lineTo(point.x, point.y);
        }

        public void clearPath() {
            path = null;
            requestClear();
        }

        public void startPath(PointF point) {
            path = new Path();
            path.moveTo(point.x, point.y);
        }

        public void requestClear() {
            this.needsClear = true;
            invalidate();
        }

        public void setColor(int color) {
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if(needsClear) {
                clearCanvas();
                needsClear = false;
            }
            drawPath();
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldH) {
            super.onSizeChanged(w, h, oldw, oldH);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    private class TouchHandler implements View.OnTouchListener {

        private boolean ignoreTouches = false;
        /**
         * The same list is reused across strokes and cleared at each new stroke. A PathListener
         * that keeps the list must copy it.
         */
        private List<Point> points = new ArrayList<>();

        private void beginStroke(PointF where, Point imagePoint) {
           // Reported at touch-down, before any of the path exists.
           if(pointListener != null)
               pointListener.onPointSelected(imagePoint);
            points.clear();
            points.add(imagePoint);
            drawingView.clearPath();
            drawingView.startPath(where);
            drawingView.invalidate();
        }

        private void extendStroke(PointF where, Point worldPoint) {
            points.add(new Point(worldPoint.x, worldPoint.y));
            drawingView.addPoint(where);
            drawingView.invalidate();
        }

        private void finishStroke(PointF where, Point imagePoint) {
            points.add(imagePoint);
            if(pathListener != null)
                pathListener.onPathComplete(points);
            cancelStroke();
        }

        public void cancelStroke() {
            drawing = false;
            drawingHost.refresh();
            drawingView.clearPath();
            drawingView.invalidate();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Without a MapController host, no events are consumed.
            if(drawingHost == null) return false;
            final PointF where = new PointF(event.getX(), event.getY());
            final ViewTransform transform = drawingHost.getTransform();
            final PointF mapped = transform.unmapPointF(where);
            final Point imagePoint = new Point(mapped.x, mapped.y);

            // The mapped point is rounded and tested against the host's visible bounds. Leaving
            // them mid-stroke cancels the stroke. Outside the bounds while not drawing, the event
            // is handled as usual.
            if(!drawingHost.getVisibleBounds().contains(
                    Math.round(mapped.x),
                    Math.round(mapped.y)
                )
            ) {
                if(drawing) {
                    cancelStroke();
                    ignoreTouches = true;
                    return true;
                }
            }

            // Swallows the rest of a cancelled gesture. The first event that is not a MOVE, such
            // as the UP, clears the flag and is consumed as well.
            if(ignoreTouches) {
                if(event.getAction() != MotionEvent.ACTION_MOVE)
                    ignoreTouches = false;
                return true;
            }

            if(event.getAction() == MotionEvent.ACTION_DOWN && !drawing) {
                // The host's panBy receives the raw view coordinates on touch-down and on each
                // move.
                drawingHost.panBy(event.getX(), event.getY());
                drawing = true;
                beginStroke(where, imagePoint);
                return true;
            }

            if(event.getAction() == MotionEvent.ACTION_MOVE && drawing) {
                drawingHost.panBy(event.getX(), event.getY());
                extendStroke(where, imagePoint);
                return true;
            }

            if(event.getAction() == MotionEvent.ACTION_UP && drawing) {
                drawingHost.refresh();
                finishStroke(where, imagePoint);
                drawing = false;
                return true;
            }

            return false;
        }
    }

    public void reset() {
        touchHandler.cancelStroke();
    }

    public View.OnTouchListener getTouchListener() {
        return touchHandler;
    }

    public void setActivity(Activity activity) {
        // Passing the same activity again does nothing.
        if(context == activity) return;

        context = activity;
        host = (MapViewport) activity;

        // An activity that is not a MapController leaves drawingHost as it was; null clears it.
        if(activity == null || activity instanceof MapController)
            drawingHost = (MapController) activity;
    }

    public void setColor(int color) {
        // Works only after onCreateView has built drawingView.
        drawingView.setColor(color);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setActivity(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstancedState) {
        root = new RelativeLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);
        drawingView = new DrawingView(context);
        // Applies the default green before the first stroke.
        drawingView.setColor(strokeColor);
        root.addView(drawingView);
        return root;
    }

    @Override
    public void onDetach() {
        setActivity(null);
        super.onDetach();
    }

    public void setPathListener(PathListener listener) {
        pathListener = listener;
    }

    public void setPointListener(PointListener listener) {
        pointListener = listener;
    }

    public interface PathListener {
        void onPathComplete(List<org.opencv.core.Point> points);
    }

    public interface PointListener {
        void onPointSelected(org.opencv.core.Point p);
    }
}
