/* Stand-in for the Mobile Sensor API (JSR-256), which MicroEmulator lacks: a device with no sensors. */
package javax.microedition.sensor;

public class SensorManager {
    /** This device has no sensors. */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        return new SensorInfo[0];
    }
}
