/*
 * Lets the user calibrate the pitch reading. OrientationSensor reports angles to
 * AngleUpdateListener, which shows them corrected by the stored offset and keeps the latest value.
 * The apply button turns that value into a new offset saved under "ange_offset", and the reset
 * button saves 0 instead. RotationListener watches display rotation and passes changes on to the
 * sensor. Listening starts in onResume and stops in onPause, and both buttons finish with
 * RESULT_OK.
 */
package ee.almemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import ee.almemex.util.OrientationSensor;
import ee.almemex.util.PreferencesProvider;

public class CalibrateActivity extends BaseActivity {
    private OrientationSensor sensor;
    /**
     * Added to the raw angle before it is shown; read once in onCreate with 0 as the default.
     */
    private float angleOffset;
    private int rotation;
    /**
     * Latest raw angle minus 90, written by AngleUpdateListener and read when apply is tapped.
     */
    private double angle;
    private TextView angleText;
    private View resetButton;
    private OrientationEventListener orientationListener;
    private View calibrateButton;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate);

        angleOffset = PreferencesProvider.getDefaultPreferences(context).getFloat("ange_offset", 0);
        angleText = (TextView) findViewById(R.id.text_angle);
        calibrateButton = findViewById(R.id.btn_calibrate);
        resetButton = findViewById(R.id.btn_reset_calibration);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Initial rotation handed to the sensor; RotationListener keeps this field in step
        // afterwards.
        rotation = wm.getDefaultDisplay().getRotation();
        sensor = new OrientationSensor(this, OrientationSensor.MODE_PITCH, rotation);

        orientationListener = new RotationListener(context);
        sensor.setListener(new AngleUpdateListener());

        calibrateButton.setOnClickListener(new ApplyClickListener());
        resetButton.setOnClickListener(new ResetClickListener());

        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Text size is a tenth of the content height minus 2, e.g. a 800-pixel-tall
                // content view gives 78, passed to setTextSize in its default sp unit.
                final int size = (content.getHeight() / 10) - 2;
                angleText.setTextSize(size);

                ViewTreeObserver obs = content.getViewTreeObserver();
                // The listener removes itself after the first layout so the size is set only once;
                // the removal method has a different name before API 16.
                if (Build.VERSION.SDK_INT >= 16) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    @Override
    protected void onPause() {
        sensor.stopListening();
        orientationListener.disable();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensor.startListening();
        // Enabled only when the device can report orientation, while onPause calls disable
        // regardless.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    class RotationListener extends OrientationEventListener {
        public RotationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int angle) {
            // The reported angle is ignored; only a change in display rotation is forwarded to the
            // sensor.
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            if (rotation != CalibrateActivity.this.rotation) {
                CalibrateActivity.this.rotation = rotation;
                sensor.setRotation(rotation);
            }

        }
    }

    class AngleUpdateListener implements OrientationSensor.AngleListener {

        @Override
        public void onAngleChanged(double angle) {
            // Worked example: a raw 87 stores -3 here; applying then saves an offset of 3, after
            // which a raw 87 is shown as 90.
            CalibrateActivity.this.angle = angle - 90;
            int roundingCorrectedAngle = (int) Math.round(angle + angleOffset);
            angleText.setText(roundingCorrectedAngle + "");
        }
    }

    class ApplyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Negating the stored angle-minus-90 makes the offset 90 minus the raw angle at the
            // moment of tapping.
            float newAngleOffset = (float) -angle;
            PreferencesProvider.getDefaultPreferences(context).edit().putFloat("ange_offset", newAngleOffset).apply();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    class ResetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            float defaultAngleOffset = 0.0f;
            PreferencesProvider.getDefaultPreferences(context).edit().putFloat("ange_offset", defaultAngleOffset).apply();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
