package ee.almemex.measure;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import ee.almemex.MeasurePictureActivity;
import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.models.Measurement;

import java.util.function.BooleanSupplier;

/** The measuring screen as the capture screen opens it on its photo, and a wait while its picture loads. */
public final class MeasuringScreen {

    private MeasuringScreen() {
    }

    /** The capture screen's intent; settingsCompleted when its settings were filled in before the photo. */
    static Intent afterCapture(Context context, Measurement m, String photo, boolean settingsCompleted) {
        Intent intent = new Intent(context, MeasurePictureActivity.class).putExtra("measurement", m)
                .putExtra("old_image", photo).putExtra("measure_intention", MeasureMode.MEASURE_AFTER_CAPTURE);
        return settingsCompleted ? intent.putExtra("settings_completed", true) : intent;
    }

    /** Draws the picture view, which loads the picture, and idles the main looper until done holds. */
    public static void drawUntil(MeasurePictureActivity screen, long idleMillis, BooleanSupplier done) {
        View image = screen.findViewById(R.id.cstm_image);
        Canvas canvas = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
        NewProcess.await(done, () -> {
            image.draw(canvas);
            NewProcess.idle(idleMillis);
        });
    }
}
