package ee.almemex.measure;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;

import ee.almemex.ui.view.ScalingImageView;
import ee.almemex.util.OpenCvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScalingProbeTest {
    @Test
    public void probe() throws Exception {
        OpenCvUtils.initOpenCv(RuntimeEnvironment.getApplication());
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        TestPictures.write(f, 0);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ScalingImageView v = new ScalingImageView(a);
        a.setContentView(v);
        final boolean[] ready = new boolean[2];
        v.setOnImageReadyListener(new ScalingImageView.OnImageReadyListener() {
            public void onImageLoaded() { ready[0] = true; }
            public void onReady() { ready[1] = true; }
        });
        v.setImage(ImageSource.uri(f.getAbsolutePath()).dimensions(900, 600));
        for (int i = 0; i < 20; i++) {
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 800);
            v.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        System.out.println("PROBE ready=" + v.isReady() + " loaded=" + v.isImageLoaded() + " cb=" + ready[0] + "," + ready[1] + " scale=" + v.getScale() + " sw=" + v.getSWidth());
    }
}
