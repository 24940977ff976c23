/*
 * Draws camera frames onto this surface after a listener has had them. A subclass opens and closes
 * the camera in connectCamera and disconnectCamera, which enableView and disableView call only
 * when the enabled flag actually changes, and feeds each frame to deliverAndDrawFrame. That method
 * lets the listener replace the frame, turns the resulting RGBA Mat into a cached Bitmap and
 * paints it centred, rotated by previewRotation and scaled to fit.
 */
package ee.almemex.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;

/**
 * A surface that shows camera frames after its listener has seen (and possibly changed) them.
 * Subclasses open the camera in connectCamera and hand each frame to deliverAndDrawFrame.
 */
public abstract class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Told when the camera starts, and given every frame; the returned Mat (RGBA) is drawn.
     */
    public interface CameraFrameListener {
        void onCameraViewStarted(int width, int height);

        void onCameraReady();

        void onNoCamerasAvailable();

        Mat onCameraFrame(CameraFrame inputFrame);
    }

    /**
     * One preview frame; its Mats belong to the preview and are valid during onCameraFrame only.
     */
    public interface CameraFrame {
        Mat gray();

        Mat rgba();
    }

    protected final int cameraIndex;
    protected CameraFrameListener listener;
    /**
     * Frame size in pixels, filled in by the subclass when it opens the camera; zero until then.
     */
    protected int frameWidth;
    protected int frameHeight;
    private int previewRotation;
    private boolean enabled;
    /**
     * Bitmap, pixels and rgbaBytes are sized together for one frame size and reused across frames,
     * so the bitmap handed back is overwritten by the next frame.
     */
    private Bitmap cacheBitmap;
    private int[] pixels;
    private byte[] rgbaBytes;

    public CameraPreview(Context context, int cameraIndex) {
        super(context);
        this.cameraIndex = cameraIndex;
        getHolder().addCallback(this);
    }

    public void setCvCameraViewListener(CameraFrameListener listener) {
        this.listener = listener;
    }

    public void setPreviewRotation(int degrees) {
        previewRotation = degrees;
    }

    public int getPreviewRotation() {
        return previewRotation;
    }

    /** Opens the camera and starts the preview. */
    public void enableView() {
        if (!enabled) {
            enabled = true;
            connectCamera();
        }
    }

    /** Stops the preview and releases the camera. */
    public void disableView() {
        if (enabled) {
            enabled = false;
            disconnectCamera();
        }
    }

    protected abstract void connectCamera();

    protected abstract void disconnectCamera();

    protected void deliverAndDrawFrame(CameraFrame frame) {
        // With no listener the raw RGBA frame is drawn; a listener may return null or an empty Mat
        // to skip drawing this frame.
        Mat modified = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        Surface surface = getHolder().getSurface();
        if (modified == null || modified.empty() || surface == null || !surface.isValid()) {
            return;
        }
        Bitmap bitmap = toBitmap(modified);
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.BLACK);
        canvas.save();
        // Rotating about the centre and then translating to the centre leaves the origin at the
        // canvas centre with the rotation applied, so the bitmap drawn around the origin turns in
        // place.
        canvas.rotate(previewRotation, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        float scale = Math.min(canvas.getWidth() / (float) bitmap.getWidth(), canvas.getHeight() / (float) bitmap.getHeight());
        // At 90 or 270 degrees the bitmap's sides swap on screen, so the fit compares its height
        // with the canvas width: a 1280x720 frame on a 1080x1920 canvas fits at min(1080/720,
        // 1920/1280) = 1.5, while unrotated it would be min(1080/1280, 1920/720) = 0.84375.
        if (previewRotation % 180 != 0) {
            scale = Math.min(canvas.getWidth() / (float) bitmap.getHeight(), canvas.getHeight() / (float) bitmap.getWidth());
        }
        canvas.translate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, null);
        canvas.restore();
        getHolder().unlockCanvasAndPost(canvas);
    }

    private Bitmap toBitmap(Mat rgba) {
        int w = rgba.cols();
        int h = rgba.rows();
        if (cacheBitmap == null || cacheBitmap.getWidth() != w || cacheBitmap.getHeight() != h) {
            cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            pixels = new int[w * h];
            rgbaBytes = new byte[w * h * 4];
        }
        // Expects an 8-bit four-channel Mat of exactly w*h*4 bytes, in R, G, B, A order.
        rgba.get(0, 0, rgbaBytes);
        for (int i = 0; i < pixels.length; i++) {
            int j = i * 4;
            // Repacks each RGBA byte quad into Android's ARGB int; the 0xff masks stop Java's
            // signed bytes from sign-extending over the higher bits.
            pixels[i] = ((rgbaBytes[j + 3] & 0xff) << 24) | ((rgbaBytes[j] & 0xff) << 16)
                    | ((rgbaBytes[j + 1] & 0xff) << 8) | (rgbaBytes[j + 2] & 0xff);
        }
        cacheBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return cacheBitmap;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
