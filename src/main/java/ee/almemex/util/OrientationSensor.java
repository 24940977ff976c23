/*
 * Turns accelerometer readings into a tilt angle in degrees for a listener. Each event is
 * normalised, remapped for the screen rotation (0 to 3 quarter turns), reduced to one atan2 angle
 * chosen by mode, and blended with earlier values by time-based smoothing. The listener is told
 * only when the smoothed angle has moved at least 0.5 degrees since the last report.
 * startListening and stopListening register and unregister with the SensorManager.
 */
package ee.almemex.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor implements SensorEventListener {

  /**
   * The modes are plain int statics and are compared by value in computeAngle; any other value
   * yields an angle of 0.
   */
  public static int MODE_PITCH = 1;
  public static int MODE_ROLL = 2;
  public static int MODE_FLAT = 3;

  private SensorManager sensorManager;
  private Sensor accelerometer;
  private long lastUpdateTime;
  private double smoothedAngle;

  private double lastAngle;
  private int mode;
  private int rotation;
  private AngleListener listener;

  public interface AngleListener {
    void onAngleChanged (double angle);
  }

  public OrientationSensor (Context context, int mode, int rotation) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    this.mode = mode;
    this.rotation = rotation;
  }

  private float computeAngle (float[] buffer) {
    // The event's array is cloned so that normalising it does not alter event.values. A
    // zero-length vector would divide 0 by 0 and give NaN.
    buffer = buffer.clone();

    float xi;
    float yi;
    float zi;

    // Normalize buffer.
    double noise = Math.sqrt(buffer[0]*buffer[0] + buffer[1]*buffer[1] + buffer[2]*buffer[2]);
    buffer[0] = (float) (buffer[0] / noise);
    buffer[1] = (float) (buffer[1] / noise);
    buffer[2] = (float) (buffer[2] / noise);

    if (rotation == 0) {
      xi = buffer[0];
      yi = buffer[1];
      zi = buffer[2];
    } else if (rotation == 1) {
      xi = -buffer[1];
      yi = buffer[0];
      zi = buffer[2];
    } else if (rotation == 2) {
      xi = -buffer[0];
      yi = -buffer[1];
      zi = buffer[2];
    } else if (rotation == 3) {
      xi = buffer[1];
      yi = -buffer[0];
      zi = buffer[2];
    } else {
      throw new IllegalStateException("Unknown rotation: " + rotation);
    }

    // Pitch is atan2(yi, zi): upright, (yi, zi) = (1, 0) gives 90°, and lying flat, (0, 1) gives
    // 0°. Roll uses xi instead. FLAT uses atan2(xi, yi), the direction of gravity within the
    // screen plane.
    float gravity;
    if (mode == MODE_PITCH) {
      // rotation about x-axis (pitch)
      gravity = yi;
    } else if (mode == MODE_ROLL) {
      // rotation about y-axis (roll)
      gravity = xi;
    } else if (mode == MODE_FLAT) {
      gravity = xi;
      zi = yi;
    } else {
      gravity = 0;
      zi = 0;
    }

    return (float) Math.toDegrees(Math.atan2(gravity, zi));
  }

  private static final int FLAT_ANIM_TIME = 250;

  /**
   * The weight of the new angle is (dt/250)^0.66, with dt capped at 250 ms. At dt = 25 ms it is
   * 0.1^0.66 ≈ 0.22, so the result is 0.78·old + 0.22·new. At dt ≥ 250 ms, including the first
   * call when lastUpdateTime is 0, the weight is 1 and the raw angle is taken.
   */
  private double smooth (double angle) {
    int deltaTime = (int) Math.min(System.currentTimeMillis() - lastUpdateTime, FLAT_ANIM_TIME);

    double efficiency = Math.pow((double) deltaTime / FLAT_ANIM_TIME, .66);
    smoothedAngle = (1-efficiency) * smoothedAngle + efficiency * angle;
    lastUpdateTime = System.currentTimeMillis();
    return smoothedAngle;
  }

  public void setListener (AngleListener listener) {
    this.listener = listener;
  }

  public void setRotation (int rotation) {
    this.rotation = rotation;
  }

  public void startListening () {
    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
  }

  public void stopListening () {
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onSensorChanged (SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

    double newAngle = computeAngle(event.values);
    newAngle = smooth(newAngle);
    double change = Math.abs(lastAngle - newAngle);

    // lastAngle changes only when a report is sent, so slow drift accumulates until it passes 0.5
    // degrees.
    if (change < 0.5) { return; }

    // The field is read once into a local so that the null check and the call use the same
    // listener.
    AngleListener listener = this.listener;
    if (listener != null) listener.onAngleChanged(newAngle);
    lastAngle = newAngle;
  }

  @Override
  public void onAccuracyChanged (Sensor sensor, int accuracy) { }
}
