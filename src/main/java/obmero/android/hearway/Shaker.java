/*
 * Each accelerometer reading updates two fields: lastShakeTime, the uptime of the last strong
 * reading, and shaking. Each callback fires once per change of state. enable registers at
 * SENSOR_DELAY_UI, and disable unregisters.
 */
package obmero.android.hearway;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Watches the accelerometer. A force over the threshold (in g) starts a shake; the shake stops once
 * the force has stayed under the threshold for the gap (in milliseconds).
 */
public class Shaker implements SensorEventListener {

	public interface Callback {
		void shakingStarted();

		void shakingStopped();
	}

	private final SensorManager sensorManager;
	private final double threshold;
	private final long gap;
	private final Callback cb;
	private long lastShakeTime = 0;
	private boolean shaking = false;

	public Shaker(Context context, double threshold, long gap, Callback cb) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.threshold = threshold;
		this.gap = gap;
		this.cb = cb;
	}

	public void enable() {
		// Without an accelerometer nothing registers, and the callbacks never fire.
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void disable() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Measured in g, a device at rest reads about 1 in total, so a threshold of 1 or less
		// keeps it shaking. With a threshold of 1.5, a reading of (0, 0, 9.81) gives 1.0 and
		// counts as calm.
		double x = event.values[0] / SensorManager.GRAVITY_EARTH;
		double y = event.values[1] / SensorManager.GRAVITY_EARTH;
		double z = event.values[2] / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.uptimeMillis();
		if (Math.sqrt(x * x + y * y + z * z) > threshold) {
			lastShakeTime = now;
			if (!shaking) {
				shaking = true;
				cb.shakingStarted();
			}
		} else if (shaking && now - lastShakeTime > gap) {
			shaking = false;
			cb.shakingStopped();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
