/*
 * Stand-in for the Mobile Sensor API (JSR-256), which MicroEmulator lacks: the one accelerometer
 * that SensorManager's stand-in offers. MicroEmulator's Connector opens "sensor:" URLs through this
 * class. While a listener is set, it reads the system property stubs.accelerometer ("x,y,z", whole
 * numbers, 0,0,0 when unset) every 100 ms and hands the three axes to the listener.
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection, Runnable {

    private static final ChannelInfo[] CHANNELS = {channel("axis_x"), channel("axis_y"), channel("axis_z")};

    public static final SensorInfo ACCELEROMETER = new SensorInfo() {
        public String getQuantity() {
            return "acceleration";
        }

        public String getUrl() {
            return "sensor:acceleration";
        }

        public ChannelInfo[] getChannelInfos() {
            return CHANNELS;
        }
    };

    private volatile DataListener listener;
    private Thread reader;

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    /**
     * bufferSize is ignored in this stub: the reader thread calls the listener every 100 ms with a
     * single value per axis, whereas in JSR-256 the listener receives bufferSize values per
     * channel in each call.
     */
    public synchronized void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        if (reader == null) {
            reader = new Thread(this);
            reader.setDaemon(true);
            reader.start();
        }
    }

    public synchronized void removeDataListener() {
        listener = null;
        reader = null;
    }

    public void close() {
        removeDataListener();
    }

    public void run() {
        DataListener target;
        while ((target = listener) != null) {
            int[] axes = readAxes();
            Data[] data = new Data[3];
            for (int i = 0; i < 3; i++) data[i] = reading(CHANNELS[i], axes[i]);
            try {
                target.dataReceived(this, data, false);
            } catch (RuntimeException e) {
                e.printStackTrace(); // a failing listener gets the next readings all the same
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static int[] readAxes() {
        int[] axes = new int[3];
        String[] values = System.getProperty("stubs.accelerometer", "0,0,0").split(",");
        try {
            for (int i = 0; i < 3 && i < values.length; i++) axes[i] = Integer.parseInt(values[i].trim());
        } catch (NumberFormatException e) {
            return new int[3];
        }
        return axes;
    }

    private static ChannelInfo channel(final String name) {
        return new ChannelInfo() {
            public String getName() {
                return name;
            }

            public int getDataType() {
                return TYPE_INT;
            }
        };
    }

    private static Data reading(final ChannelInfo channel, final int value) {
        return new Data() {
            public ChannelInfo getChannelInfo() {
                return channel;
            }

            public int[] getIntValues() {
                return new int[] {value};
            }

            public double[] getDoubleValues() {
                throw new IllegalStateException("an int channel");
            }
        };
    }
}
