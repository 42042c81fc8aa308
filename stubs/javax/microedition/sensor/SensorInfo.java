/* Stand-in for the Mobile Sensor API (JSR-256), which MicroEmulator lacks. */
package javax.microedition.sensor;

public interface SensorInfo {
    String getQuantity();

    String getUrl();

    ChannelInfo[] getChannelInfos();
}
