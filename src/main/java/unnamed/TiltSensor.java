package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Reads a 3-axis accelerometer via the JSR 256 Mobile
 * Sensor API ({@code javax.microedition.sensor}), applies a
 * dead zone to the raw axis values, and detects discrete tilt
 * and swing events.
 *
 * <p>The {@code directionX} / {@code directionY} fields hold
 * the last tilt direction as a unit vector scaled to the rate.</p>
 *
 * @see BaseMidlet#onEvent
 */
public final class TiltSensor implements DataListener {

    // Start/stop state
    private static BaseMidlet handler;

    // Sensor configuration
    private static int rate;
    private static int deadZone;
    private static int reportIntervalMs;

    // Read-only results from the most recent event
    static int tiltX, tiltY;
    private static int tiltZ, swingX, swingY, swingZ;

    // Sensor object
    private static String sensorUrl = null;
    private static SensorConnection connection = null;
    private static String[] channelNames;

    // Timing
    private static boolean needsBaseline;
    private static long lastSampleTime;
    private static int prevRawX, prevRawY, prevRawZ;

    // Axis values and derived state
    private static int rawX, rawY, rawZ, deltaX, deltaY, deltaZ, magnitude, direction, stateFlags;

    // Thresholds (computed from rate)
    private static int tiltThreshold;
    private static int noiseThreshold;
    private static int strongTiltThreshold;
    private static int swingThreshold;
    private static int swingNoiseThreshold;
    private static int prevSwingX;
    private static int prevSwingY;

    /** Tilt direction cosine (scaled to the rate, signed). */
    public static int directionX;

    /** Tilt direction sine (scaled to the rate, signed). */
    public static int directionY;

    private TiltSensor() {
    }

    /**
     * Opens the sensor with default parameters: listener
     * buffer size 1, rate 100, dead zone 50, report interval
     * 250 ms.
     * @param listener receives onEvent callbacks
     */
    public static final void start(BaseMidlet listener) {
        // With rate 100 the thresholds become tilt 25, noise 5, strong 60, swing 20 and swing
        // noise 10.
        openSensor(listener, 1, 100, 50, 250);
    }

    /**
     * Opens the sensor with explicit parameters. Failures are
     * ignored; {@link #isRunning} tells whether a connection exists.
     * @param listener receives onEvent callbacks
     * @param dataBuffered buffer size passed to the sensor's data listener
     * @param range range of the reported values; also sets the thresholds
     * @param deadZoneSize dead zone removed from the raw axis values
     * @param latency minimum time in ms between notifications
     */
    private static void openSensor(BaseMidlet listener, int dataBuffered,
            int range, int deadZoneSize, int latency) {
        try {
            if (listener == null) {
                throw new NullPointerException();
            }
            handler = listener;
            rate = range;
            deadZone = deadZoneSize;
            reportIntervalMs = latency;
            // Integer percentages of range. For range 100 these are 25, 5, 60, 20 and 10. Below range
            // 20 the noise threshold rounds to 0.
            tiltThreshold = (range * 25) / 100;
            noiseThreshold = (range * 5) / 100;
            strongTiltThreshold = (range * 60) / 100;
            swingThreshold = (range * 20) / 100;
            swingNoiseThreshold = (range * 10) / 100;
            findAccelerometer();
            // If no 3-axis accelerometer is found, the exception skips this line and is swallowed,
            // so connection keeps its previous value.
            connection = (SensorConnection) Connector.open(sensorUrl);
            connection.setDataListener(new TiltSensor(), dataBuffered);
            // The next sample becomes the baseline, so the first reported deltas are 0.
            needsBaseline = true;
        } catch (Exception e) {
        }
    }

    /**
     * Tests whether the sensor connection is open.
     * @return true when the connection exists
     * @see #start
     * @see #stop
     */
    public static boolean isRunning() {
        return connection != null;
    }

    /** Tilted left (positive X). */
    private static final int FLAG_LEFT = 0x01;
    /** Tilted right (negative X). */
    private static final int FLAG_RIGHT = 0x02;
    /** Tilted downward (negative Y). */
    private static final int FLAG_DOWN = 0x04;
    /** Tilted upward (positive Y). */
    private static final int FLAG_UP = 0x08;
    /** Left tilt released. */
    private static final int FLAG_HOLD_LEFT = 0x10;
    /** Right tilt released. */
    private static final int FLAG_HOLD_RIGHT = 0x20;
    /** Downward tilt released. */
    private static final int FLAG_HOLD_DOWN = 0x40;
    /** Upward tilt released. */
    private static final int FLAG_HOLD_UP = 0x80;
    /** Tilted left while Z &lt; 0. */
    private static final int FLAG_FACE_DOWN = 0x100;
    /** Tilted right while Z &lt; 0. */
    private static final int FLAG_FACE_UP = 0x200;
    /** Swing to left direction */
    private static final int FLAG_SWING_LEFT = 0x1000;
    /** Swing to right direction */
    private static final int FLAG_SWING_RIGHT = 0x2000;
    /** Swing to down direction */
    private static final int FLAG_SWING_DOWN = 0x4000;
    /** Swing to up direction */
    private static final int FLAG_SWING_UP = 0x8000;


    /** Stops the accelerometer and frees the connection. */
    public static final void stop() {
        try {
            // When no connection exists, this throws NullPointerException. The catch prints it and
            // the fields below are left unchanged.
            connection.removeDataListener();
            connection.close();
            handler = null;
            sensorUrl = null;
            connection = null;
            channelNames = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locates the first SensorInfo whose quantity is
     * {@code "acceleration"} and has exactly 3 channels.
     * Falls back to throwing if none is found.
     * Sets {@code sensorUrl} and {@code channelNames[0..2]}.
     * @throws Exception if no 3-axis accelerometer exists
     */
    private static void findAccelerometer() throws Exception {
        SensorInfo info;
        SensorInfo[] infos = SensorManager.findSensors(null, null);
        for (int k = 0; k < infos.length; k++) {
            info = infos[k];
            if (info.getQuantity().toLowerCase().equals("acceleration")) {
                // Assigned before the channel count check, so sensorUrl holds the last
                // acceleration sensor examined, even one without 3 channels.
                sensorUrl = info.getUrl();
                ChannelInfo ci[];
                if ((ci = info.getChannelInfos()).length == 3) {
                    channelNames = new String[3];
                    for (int ch = 0; ch < 3; ch++) {
                        channelNames[ch] = ci[ch].getName();
                    }
                    return;
                }
            }
        }
        throw new Exception();
    }

    /**
     * Receives accelerometer samples from the JSR 256 sensor.
     * Extracts X, Y, Z axes from the data array.
     * Applies the dead zone, then passes values to
     * the notification pipeline.
     * @param connection the sensor connection
     * @param data accelerometer samples (one per axis)
     * @param dataLost true if samples were dropped
     */
    public final void dataReceived(SensorConnection connection, Data[] data, boolean dataLost) {
        // The whole batch is dropped, and the axes keep their previous values.
        if (dataLost) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            // Channels are matched by name, not by position. Only the first value of each channel
            // is read. An axis absent from the batch, or of another data type, keeps its previous
            // value.
            if (data[i].getChannelInfo().getName().equals(channelNames[0])) {
                switch (data[i].getChannelInfo().getDataType()) {

                    case ChannelInfo.TYPE_INT:
                        rawX = data[i].getIntValues()[0];
                        break;

                    case ChannelInfo.TYPE_DOUBLE:
                        // The cast truncates toward zero.
                        rawX = (int) data[i].getDoubleValues()[0];
                        break;

                }
            } else if (data[i].getChannelInfo().getName().equals(channelNames[1])) {
                switch (data[i].getChannelInfo().getDataType()) {

                    case ChannelInfo.TYPE_INT:
                        rawY = data[i].getIntValues()[0];
                        break;

                    case ChannelInfo.TYPE_DOUBLE:
                        rawY = (int) data[i].getDoubleValues()[0];
                        break;

                }
            } else if (data[i].getChannelInfo().getName().equals(channelNames[2])) {
                switch (data[i].getChannelInfo().getDataType()) {

                    case ChannelInfo.TYPE_INT:
                        rawZ = data[i].getIntValues()[0];
                        break;

                    case ChannelInfo.TYPE_DOUBLE:
                        rawZ = (int) data[i].getDoubleValues()[0];
                        break;

                }
            }
        }
        applyDeadZone();
        updateAndNotify();
    }

    /**
     * Clamps each axis to +/-1000 and removes the dead zone:
     * values within {@code deadZone} of center become zero,
     * others are moved toward center by {@code deadZone}.
     */
    private static final void applyDeadZone() {
        final int MAX = 1000;
        // Clamped before the dead zone is removed, so results lie within ±(1000 - deadZone). With
        // deadZone 50: 1200 becomes 950, -80 becomes -30, and -30 becomes 0.
        rawX = (rawX < 0) ? Math.max(-MAX, rawX) : Math.min(MAX, rawX);
        rawY = (rawY < 0) ? Math.max(-MAX, rawY) : Math.min(MAX, rawY);
        rawZ = (rawZ < 0) ? Math.max(-MAX, rawZ) : Math.min(MAX, rawZ);
        int kx, ky, kz, absX, absY, absZ;
        if ((absX = Math.abs(rawX)) > (kx = deadZone)) {
            // rawX / absX is the sign (±1), which keeps the direction of the shrunk value.
            kx = (absX - kx) * (rawX / absX);
        } else {
            kx = 0;
        }
        rawX = kx;
        if ((absY = Math.abs(rawY)) > (ky = deadZone)) {
            ky = (absY - ky) * (rawY / absY);
        } else {
            ky = 0;
        }
        rawY = ky;
        if ((absZ = Math.abs(rawZ)) > (kz = deadZone)) {
            kz = (absZ - kz) * (rawZ / absZ);
        } else {
            kz = 0;
        }
        rawZ = kz;
    }

    /**
     * Computes deltas since last notification, scales raw
     * units to the rate range, and calls
     * {@link BaseMidlet#onEvent}. Skips if not enough
     * time has elapsed since the last notification.
     */
    private static final void updateAndNotify() {
        long uptime = System.currentTimeMillis();
        // Sets prev and time to this sample, so the first notification has zero deltas.
        if (needsBaseline) {
            lastSampleTime = uptime;
            prevRawZ = rawZ;
            prevRawY = rawY;
            prevRawX = rawX;
            needsBaseline = false;
        }
        // Samples inside the interval only update the raw values. The deltas then span the whole
        // interval since the last notification.
        if ((uptime - lastSampleTime) >= reportIntervalMs) {
            int rateFactor;
            lastSampleTime = uptime;
            deltaX = rawX - prevRawX;
            prevRawX = rawX;
            deltaY = rawY - prevRawY;
            prevRawY = rawY;
            deltaZ = rawZ - prevRawZ;
            prevRawZ = rawZ;
            // rate must be 1..1000. For example, rate 100 gives factor 10, so a raw 950 becomes
            // tilt 95. A rate above 1000 gives 0, and the divisions below throw.
            rateFactor = 1000 / rate;
            tiltZ = rawZ / rateFactor;
            tiltY = rawY / rateFactor;
            tiltX = rawX / rateFactor;
            swingZ = deltaZ / rateFactor;
            swingY = deltaY / rateFactor;
            swingX = deltaX / rateFactor;
            computeState();
            handler.onEvent(direction, stateFlags, magnitude);
        }
    }

    /**
     * Computes the stateFlags bitfield from current tilt values.
     * Also calculates a direction index (0 = positive Y,
     * 1 = negative Y, 2 = positive X, 3 = negative X) when the
     * tilt is strong enough.
     *
     * <p>Tilt bits are set while an axis is past its threshold;
     * the matching release bit is set once the axis returns.
     * The previous stateFlags are used to detect these
     * transitions.</p>
     */
    private static final void computeState() {
        // Length of the XY tilt. For example, tiltX 30 and tiltY 40 give 50, then directionX 60
        // and directionY 80 at rate 100.
        magnitude = (int) Math.sqrt(tiltX * tiltX + tiltY * tiltY);
        if (magnitude != 0) {
            directionX = (rate * tiltX) / magnitude;
            directionY = (rate * tiltY) / magnitude;
        } else {
            directionY = directionX = 0;
        }
        int absX = Math.abs(directionX);
        // The previous flags are kept for transition checks. stateFlags is rebuilt from zero, so
        // release and swing bits last one event only.
        int state = stateFlags;
        stateFlags = 0;
        int absY = Math.abs(directionY);
        int unstack;
        // At magnitude 20 or less, direction keeps its previous value.
        if (magnitude > 20) {
            if (absX > absY) {
                direction = (directionX >= 0) ? 2 : 3;
            } else {
                direction = (directionY >= 0) ? 0 : 1;
            }
        }
        // A tilt that goes straight from right to left first yields HOLD_RIGHT with no LEFT. LEFT
        // appears on the following event.
        if (tiltX > tiltThreshold) {
            unstack = FLAG_LEFT;
            if ((state & FLAG_RIGHT) != 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        } else {
            // The release bit is set only on the first event after the tilt flag was set.
            unstack = FLAG_HOLD_LEFT;
            if ((state & FLAG_LEFT) == 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        }
        if (tiltX < -tiltThreshold) {
            unstack = FLAG_RIGHT;
            if ((state & FLAG_LEFT) != 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        } else {
            unstack = FLAG_HOLD_RIGHT;
            if ((state & FLAG_RIGHT) == 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        }
        // Up needs the strong threshold (60 at rate 100); down needs only the noise threshold (5).
        if (tiltY > strongTiltThreshold) {
            unstack = FLAG_UP;
            if ((state & FLAG_DOWN) != 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        } else {
            unstack = FLAG_HOLD_UP;
            if ((state & FLAG_UP) == 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        }
        if (tiltY < -noiseThreshold) {
            unstack = FLAG_DOWN;
            if ((state & FLAG_UP) != 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        } else {
            unstack = FLAG_HOLD_DOWN;
            if ((state & FLAG_DOWN) == 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        }
        // This uses the LEFT bit computed for this event. 0x400 is the matching release bit.
        if ((stateFlags & FLAG_LEFT) != 0 && tiltZ < 0) {
            unstack = FLAG_FACE_DOWN;
            if ((state & FLAG_FACE_UP) != 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        } else {
            // released from FLAG_FACE_DOWN
            unstack = 0x400;
            if ((state & FLAG_FACE_DOWN) == 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        }
        // 0x800 below is the release bit for FLAG_FACE_UP.
        if ((stateFlags & FLAG_RIGHT) != 0 && tiltZ < 0) {
            unstack = FLAG_FACE_UP;
            if ((state & FLAG_FACE_DOWN) != 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        } else {
            // released from FLAG_FACE_UP
            unstack = 0x800;
            if ((state & FLAG_FACE_UP) == 0) {
                unstack = 0;
            }
            stateFlags |= unstack;
        }
        // Keeps the tilt, release and face bits (0..11). Swing bits are added after this.
        stateFlags &= 0xfff;
        // A swing is a sign reversal between two reported events: a strong move (past
        // swingThreshold) followed or preceded by a weaker opposite one (past
        // swingNoiseThreshold). For example, at rate 100, prevSwingX -30 then swingX 15 sets d0.
        boolean d0 = prevSwingX < -swingThreshold && swingX > swingNoiseThreshold && swingX < -prevSwingX;
        boolean d1 = swingX < -swingThreshold && prevSwingX > swingNoiseThreshold && prevSwingX < -swingX;
        boolean d2 = prevSwingX > swingThreshold && swingX < -swingNoiseThreshold && swingX > -prevSwingX;
        boolean d3 = swingX > swingThreshold && prevSwingX < -swingNoiseThreshold && prevSwingX > -swingX;
        boolean d4 = prevSwingY < -swingThreshold && swingY > swingNoiseThreshold && swingY < -prevSwingY;
        boolean d5 = swingY < -swingThreshold && prevSwingY > swingNoiseThreshold && prevSwingY < -swingY;
        boolean d6 = prevSwingY > swingThreshold && swingY < -swingNoiseThreshold && swingY > -prevSwingY;
        boolean d7 = swingY > swingThreshold && prevSwingY < -swingNoiseThreshold && prevSwingY > -swingY;
        if (d0 || d1) {
            stateFlags |= FLAG_SWING_RIGHT;
        }
        if (d2 || d3) {
            stateFlags |= FLAG_SWING_LEFT;
        }
        // As on X, a swing whose strong move is toward negative Y, which is down, sets the down flag.
        if (d4 || d5) {
            stateFlags |= FLAG_SWING_DOWN;
        }
        if (d6 || d7) {
            stateFlags |= FLAG_SWING_UP;
        }
        // Updated only on reported events, so swings compare consecutive notifications.
        prevSwingX = swingX;
        prevSwingY = swingY;
    }
}
