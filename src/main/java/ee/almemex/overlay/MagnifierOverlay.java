/*
 * Draws a magnified loupe of the area around a touch point. The point is mapped from view to
 * source coordinates, and a crop around it is scaled up from either the cached bitmap or the
 * OpenCV Mat. A red marker, an optional angle line and an optional horizontal guide are then
 * painted onto the result. showLoupe and showAngledLoupe share drawLoupe, and setSource swaps the
 * Mat and drops the cache.
 */
package ee.almemex.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Manager that draws magnified images with various overlays.
 */
public class MagnifierOverlay {

    private SubsamplingScaleImageView imageView;
    private Mat sourceMat;
    /**
     * When non-null, crops come from this bitmap instead of sourceMat; setSource resets it to
     * null.
     */
    private Bitmap cachedBitmap;
    private ImageView loupeView;

    private boolean guideEnabled;
    private float guidePosition;

    public MagnifierOverlay(Mat src, SubsamplingScaleImageView imageView, ImageView loupeView) {
        this.sourceMat = src;
        this.imageView = imageView;
        this.loupeView = loupeView;
    }

    private void drawLoupe(float x, float y, boolean angled, double angle) {
        // Nothing is drawn until the image view has loaded its image, since viewToSourceCoord and
        // getScale depend on it.
        if (!imageView.isReady())
            return;

        if (sourceMat != null && sourceMat.empty())
            return;

        // The side is chosen only when the loupe becomes visible, opposite the touch: in a 1000 px
        // wide view, x = 300 aligns it right. Because hideLoupe makes it invisible, the next touch
        // picks a side again.
        if (loupeView.getVisibility() != View.VISIBLE) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            if (x < (imageView.getWidth() / 2)) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            loupeView.setLayoutParams(layoutParams);
            loupeView.setVisibility(View.VISIBLE);
            loupeView.bringToFront();
        }

        PointF srcPoint = imageView.viewToSourceCoord(x, y);
        float srcX = srcPoint.x;
        float srcY = srcPoint.y;

        int loupeWidth = (int) (imageView.getWidth() * 0.25);
        int loupeHeight = (int) (imageView.getHeight() * 0.25);
        // Magnification is twice the current zoom, capped at the maximum scale: a 1000x800 view at
        // scale 1.5 gives a 250x200 loupe at 3x (if the maximum allows), showing an 83x66 source
        // crop.
        float magnification = Math.min(imageView.getScale() * 2, imageView.getMaxScale());

        int cropWidth = (int) (loupeWidth / magnification);
        int cropHeight = (int) (loupeHeight / magnification);

        cropWidth = Math.min(cropWidth, cachedBitmap == null ? sourceMat.cols() : cachedBitmap.getWidth());
        cropHeight = Math.min(cropHeight, cachedBitmap == null ? sourceMat.rows() : cachedBitmap.getHeight());

        // The crop is centred on the touch and then clamped inside the image; near the left edge
        // cropX becomes 0 and the touch is no longer at the loupe centre.
        int cropX = (int) (srcX - cropWidth / 2.0f);
        int cropY = (int) (srcY - cropHeight / 2.0f);

        cropX = Math.max(cropX, 0);
        cropX = Math.min(cropX, (cachedBitmap == null ? sourceMat.cols() : cachedBitmap.getWidth()) - cropWidth);

        cropY = Math.max(cropY, 0);
        cropY = Math.min(cropY, (cachedBitmap == null ? sourceMat.rows() : cachedBitmap.getHeight()) - cropHeight);

        Bitmap loupe;

        if (cachedBitmap != null) {
            Bitmap cropped = Bitmap.createBitmap(cachedBitmap, cropX, cropY, cropWidth, cropHeight);
            loupe = Bitmap.createScaledBitmap(cropped, loupeWidth, loupeHeight, true);
        } else {
            // submat takes rows before columns and is a view into sourceMat, so releasing it
            // leaves the source pixels intact.
            Mat cropMat = sourceMat.submat(cropY, cropY + cropHeight, cropX, cropX + cropWidth);
            Mat scaledMat = new Mat();
            // Scale the crop to the loupe size, interpolation flag 0
            Imgproc.resize(cropMat, scaledMat, new Size(loupeWidth, loupeHeight), 0, 0, 0);
            cropMat.release();

            Mat rgbaMat = new Mat();
            // Color conversion code 4 swaps the red and blue channels
            Imgproc.cvtColor(scaledMat, rgbaMat, 4);
            scaledMat.release();

            loupe = Bitmap.createBitmap(loupeWidth, loupeHeight, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(rgbaMat, loupe);

            rgbaMat.release();
        }

        loupeView.setImageBitmap(loupe);

        // The canvas draws into the same bitmap the loupe view was just given.
        Canvas canvas = new Canvas(loupe);
        Paint paint = new Paint();
        paint.setColor(Color.RED);

        // The source point is mapped into loupe space as its offset from the crop origin times
        // magnification: srcX 500, cropX 458 and 3x give 126.
        canvas.drawCircle((srcX - cropX) * magnification, (srcY - cropY) * magnification, 5, paint);

        if (angled) {
            // The direction (cos, sin) of the angle in radians is scaled by the loupe size, so the
            // line drawn both ways from the marker reaches the edges.
            float deltaX = (float) (Math.cos(angle) * canvas.getWidth());
            float deltaY = (float) (Math.sin(angle) * canvas.getHeight());

            canvas.drawLine((srcX - cropX) * magnification - deltaX, (srcY - cropY) * magnification - deltaY,
                    (srcX - cropX) * magnification + deltaX, (srcY - cropY) * magnification + deltaY, paint);
        }

        // guidePosition is a source y, so the guide appears only within the crop rows and is
        // mapped like the marker.
        if (guideEnabled && guidePosition >= cropY && guidePosition <= cropY + cropHeight) {
            float guideLineY = (guidePosition - cropY) * magnification;

            canvas.drawLine(0, guideLineY, loupeWidth, guideLineY, paint);
        }
    }

    public void hideLoupe() {
        loupeView.setVisibility(View.INVISIBLE);
    }

    /**
     * y is in source image coordinates, the same space as the crop.
     */
    public void setGuide(boolean enabled, float y) {
        this.guideEnabled = enabled;
        this.guidePosition = y;
    }

    public void setSource(Mat src) {
        sourceMat = src;
        cachedBitmap = null;
    }

    public void showAngledLoupe(float x, float y, double angle) {
        drawLoupe(x, y, true, angle);
    }

    public void showLoupe(float x, float y) {
        drawLoupe(x, y, false, 0);
    }
}
