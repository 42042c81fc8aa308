/* Stand-in for the Mobile Sensor API (JSR-256), which MicroEmulator lacks. */
package javax.microedition.sensor;

public interface DataListener {
    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
