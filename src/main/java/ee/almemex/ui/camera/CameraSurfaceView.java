/*
 * Runs one android.hardware.Camera preview for CameraPreview. connectCamera opens the camera at
 * cameraIndex, forces NV21 frames and registers this view for preview callbacks; each callback
 * copies the buffer into a reused NvFrame and hands it to deliverAndDrawFrame. Gray comes straight
 * from the Y plane and RGBA is converted lazily. Still pictures go through capturePicture to the
 * picture callback, and resumePreview restarts the preview afterwards.
 */
package ee.almemex.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;

/**
 * Camera preview of one android.hardware.Camera: NV21 preview frames are turned into gray and RGBA
 * Mats for the listener; pictures go to the picture callback.
 */
public class CameraSurfaceView extends CameraPreview implements Camera.PreviewCallback {

    private Camera camera;
    private Camera.PictureCallback pictureCallback;
    private SurfaceTexture previewTexture;
    private final NvFrame frame = new NvFrame();

    public CameraSurfaceView(Context context, int cameraIndex) {
        super(context, cameraIndex);
    }

    /** Null while the camera is not open. */
    public Camera getCamera() {
        return camera;
    }

    public void setOnPictureTakenCallback(Camera.PictureCallback callback) {
        pictureCallback = callback;
    }

    @Override
    protected void connectCamera() {
        // An index past the last camera ends here: only onNoCamerasAvailable is sent, not
        // onCameraViewStarted.
        if (Camera.getNumberOfCameras() <= cameraIndex) {
            if (listener != null) {
                listener.onNoCamerasAvailable();
            }
            return;
        }
        try {
            camera = Camera.open(cameraIndex);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            // The preview size is read from the camera, since only the format was set here.
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            camera.setPreviewCallback(this);
            try {
                // The preview needs a target before startPreview; this texture is only that, as
                // the picture on screen is drawn by deliverAndDrawFrame from the callbacks.
                previewTexture = new SurfaceTexture(0);
                camera.setPreviewTexture(previewTexture);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
        }
        // The listener checks the camera itself and reports a camera that can't be used.
        if (listener != null) {
            listener.onCameraViewStarted(frameWidth, frameHeight);
            if (camera != null) {
                listener.onCameraReady();
            }
        }
    }

    @Override
    protected void disconnectCamera() {
        if (camera != null) {
            // The callback is cleared first so no further frames are handed to this view once the
            // camera is going away.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
        frame.release();
    }

    public void capturePicture() {
        // takePicture stops the preview; resumePreview has to be called afterwards to get frames
        // again.
        camera.takePicture(null, null, pictureCallback);
    }

    public void resumePreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21 holds w*h luma bytes plus w*h/2 chroma bytes, so 640x480 needs 460800; shorter or
        // missing buffers are dropped.
        if (data == null || data.length < frameWidth * frameHeight * 3 / 2) {
            return;
        }
        frame.put(data, frameWidth, frameHeight);
        deliverAndDrawFrame(frame);
    }

    /** A frame over one NV21 buffer: gray is its Y plane, RGBA is converted when asked for. */
    private static final class NvFrame implements CameraFrame {
        private Mat yuv;
        private Mat gray;
        private final Mat rgba = new Mat();
        private boolean rgbaReady;
        private int width;
        private int height;

        void put(byte[] data, int width, int height) {
            if (yuv == null || this.width != width || this.height != height) {
                release();
                // One single-channel Mat of height*1.5 rows holds the whole NV21 buffer (720 rows
                // for 480); gray is a view of its first height rows sharing that memory, so it
                // needs no copy. Both are rebuilt only when the size changes.
                yuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
                gray = yuv.submat(0, height, 0, width);
                this.width = width;
                this.height = height;
            }
            yuv.put(0, 0, data);
            rgbaReady = false;
        }

        @Override
        public Mat gray() {
            return gray;
        }

        @Override
        public Mat rgba() {
            // Converts at most once per frame, however often the listener and the drawing ask.
            if (!rgbaReady) {
                Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
                rgbaReady = true;
            }
            return rgba;
        }

        void release() {
            if (yuv != null) {
                // The gray view is released before the buffer it points into; rgba is kept for
                // reuse.
                gray.release();
                yuv.release();
                yuv = null;
                gray = null;
            }
        }
    }
}
