// Stand-in for the ROM's SDK: tells its listeners whether something is near the proximity sensor.
package miui.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers with the proximity sensor on the first listener, telling each listener whether a
 * reading is below the sensor's range capped at 5.
 */
public class ProximitySensorWrapper implements SensorEventListener {
	public interface ProximitySensorChangeListener {
		void onSensorChanged(boolean tooClose);
	}

	private final SensorManager sensorManager;
	private final Sensor sensor;
	private final List<ProximitySensorChangeListener> listeners = new ArrayList<>();

	public ProximitySensorWrapper(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	public void registerListener(ProximitySensorChangeListener listener) {
		if (listeners.isEmpty() && sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		listeners.add(listener);
	}

	public void unregisterAllListeners() {
		listeners.clear();
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean tooClose = event.values[0] < Math.min(sensor.getMaximumRange(), 5f);
		for (ProximitySensorChangeListener listener : new ArrayList<>(listeners))
			listener.onSensorChanged(tooClose);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
