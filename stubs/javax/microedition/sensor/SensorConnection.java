/* Stand-in for the Mobile Sensor API (JSR-256), which MicroEmulator lacks. */
package javax.microedition.sensor;

public interface SensorConnection extends javax.microedition.io.Connection {
    void setDataListener(DataListener listener, int bufferSize);

    void removeDataListener();
}
