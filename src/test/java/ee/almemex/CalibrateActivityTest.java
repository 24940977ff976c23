/*
 * Checks calibration against an accelerometer that setup adds to the shadow sensor manager. A
 * synthetic reading for a chosen pitch is sent to the activity's listeners and the shown angle is
 * read back. Apply and Reset are judged by the offset stored under ange_offset in the default
 * preferences.
 */
package ee.almemex;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;


import ee.almemex.util.PreferencesProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Calibration from the main menu: Apply makes the pose held now read 90 degrees. */
@RunWith(RobolectricTestRunner.class)
public class CalibrateActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void accelerometer() {
        TestAccounts.signIn(context, "Oak Ltd");
        sensors = shadowOf(context.getSystemService(SensorManager.class));
        // Adding the shadow sensor gives sendSensorEventToListeners a sensor that the activity's
        // listener can receive events from.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    /** Holds the phone upright, tilted back to the given pitch. */
    private String showAngle(CalibrateActivity screen, double pitchDegrees) {
        // Splits gravity between y and z while x stays zero. For 87 degrees, y is g·sin 87 ≈ 9.79
        // and z is g·cos 87 ≈ 0.51.
        double radians = Math.toRadians(pitchDegrees);
        float g = SensorManager.GRAVITY_EARTH;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, (float) (g * Math.sin(radians)), (float) (g * Math.cos(radians))})
                .setTimestamp(System.nanoTime()).build());
        return ((TextView) screen.findViewById(R.id.text_angle)).getText().toString();
    }

    @Test
    public void applyMakesTheCurrentPoseReadNinety() {
        CalibrateActivity screen = Robolectric.buildActivity(CalibrateActivity.class).setup().get();
        // Before calibration the screen shows the raw pitch.
        assertEquals("87", showAngle(screen, 87));

        screen.findViewById(R.id.btn_calibrate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Apply stores 90 − 87 = 3 as the offset, so a new activity built afterwards reads 87 + 3
        // = 90 for the same pose.
        assertEquals(3f, PreferencesProvider.getDefaultPreferences(context).getFloat("ange_offset", 0), 0.01f);

        CalibrateActivity again = Robolectric.buildActivity(CalibrateActivity.class).setup().get();
        assertEquals("90", showAngle(again, 87));

        again.findViewById(R.id.btn_reset_calibration).performClick();
        // Reading with default 1 and expecting 0 shows that Reset writes a zero offset rather than
        // leaving the old 3 or removing the key.
        assertEquals(0f, PreferencesProvider.getDefaultPreferences(context).getFloat("ange_offset", 1), 0f);
    }
}
