/*
 * Stands in for android.hardware.Camera under Robolectric: takePicture calls the shutter callback
 * and then, on the same call, hands the static picture bytes to the JPEG callback; the raw
 * callback is never called. install() registers one back camera with id 0 and orientation 0 and
 * builds the 640 x 480 single-colour JPEG. It has to run before the code under test takes a
 * picture, or the callback receives null.
 */
package ee.almemex.capture;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** The shadowed camera with a picture standing in for its sensor: takePicture delivers it as JPEG. */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    /**
     * Static, so every shadowed Camera returns the same bytes; null until install() runs.
     */
    public static byte[] picture;

    /**
     * The Camera being shadowed, passed to the callback as the picture's source.
     */
    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /** A w x h JPEG in one colour. */
    public static byte[] jpeg(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95; the bytes are a real JPEG, so BitmapFactory can decode the saved file later.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Registers one back camera. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        picture = jpeg(640, 480, Color.rgb(200, 120, 40));
    }
}
