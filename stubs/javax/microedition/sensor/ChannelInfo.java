/* Stand-in for the Mobile Sensor API (JSR-256), which MicroEmulator lacks. */
package javax.microedition.sensor;

public interface ChannelInfo {
    int TYPE_DOUBLE = 1;
    int TYPE_INT = 2;

    String getName();

    int getDataType();
}
