/* Stand-in for the Mobile Sensor API (JSR-256), which MicroEmulator lacks: a device with one accelerometer. */
package javax.microedition.sensor;

public class SensorManager {
    /** The accelerometer, which "sensor:" URLs open (org.microemu.cldc.sensor.Connection). */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        SensorInfo accelerometer = org.microemu.cldc.sensor.Connection.ACCELEROMETER;
        return quantity == null || quantity.equals(accelerometer.getQuantity())
            ? new SensorInfo[] {accelerometer} : new SensorInfo[0];
    }
}
