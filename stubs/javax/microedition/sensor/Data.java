/* Stand-in for the Mobile Sensor API (JSR-256), which MicroEmulator lacks. */
package javax.microedition.sensor;

public interface Data {
    ChannelInfo getChannelInfo();

    int[] getIntValues();

    double[] getDoubleValues();
}
