/*
 * Stand-in for MMAPI's Manager (JSR-135) that adds the MIDI device MicroEmulator lacks: it goes on
 * the launcher classpath before MicroEmulator's jar and replaces its Manager. "device://midi" gives
 * a player whose MIDIControl hands the events to the Java platform's MIDI synthesizer, and WAV
 * streams a player that plays them through the platform's sound output; where the machine has no
 * sound output, both keep working silently. Other streams get MicroEmulator's players, as in its
 * Manager. With the system property stubs.midi.log set, each MIDI call and each start of a WAV
 * player writes a line to the file that the property names.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.microedition.media.control.MIDIControl;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.microemu.MIDletBridge;

public final class Manager {
    private static Writer log;

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Any other locator gives null here; MMAPI's Manager throws MediaException instead, or
        // IllegalArgumentException for null.
        return "device://midi".equals(locator) ? new MidiDevicePlayer() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // A null type throws NullPointerException here, where MMAPI's Manager works the type out
        // from the stream.
        if (type.equals("audio/x-wav")) {
            return new WavPlayer(stream);
        }
        if (type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // An unsupported type gives null here; MMAPI's Manager throws MediaException.
        return null;
    }

    /** Writes a line to the file named by stubs.midi.log, if it is set. */
    static synchronized void log(String line) {
        String logName = System.getProperty("stubs.midi.log");
        try {
            if (log == null && logName != null) log = new FileWriter(logName, true);
            if (log != null) {
                log.write(line + "\n");
                log.flush();
            }
        } catch (IOException e) {
            log = null;
        }
    }
}

/**
 * What the stand-in players share: realize and prefetch move through the states, prefetch opens the
 * sound output (a player without one stays silent), and loops and listeners are not kept.
 */
abstract class StandInPlayer implements Player {
    int state = UNREALIZED;

    /** Opens the platform's sound output for this player; throws where the machine has none. */
    abstract void openOutput() throws Exception;

    public void realize() {
        if (state == UNREALIZED) state = REALIZED;
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            try {
                openOutput();
            } catch (Exception e) {
                // no sound output: the player goes on silently
            }
            state = PREFETCHED;
        }
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}

/** The MIDI device: a player that does nothing itself, with a MIDIControl for its events. */
final class MidiDevicePlayer extends StandInPlayer implements MIDIControl {
    private Receiver receiver;

    void openOutput() throws Exception {
        receiver = MidiSystem.getReceiver();
    }

    public void start() {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) state = PREFETCHED;
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) close(REALIZED);
    }

    public void close() {
        close(CLOSED);
    }

    private void close(int newState) {
        if (receiver != null) receiver.close();
        receiver = null;
        state = newState;
    }

    public long setMediaTime(long time) {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/midi";
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("MIDIControl") ? this : null;
    }

    /**
     * The bank is ignored, unlike MMAPI's MIDIControl, which selects it; only the program change
     * is sent.
     */
    public void setProgram(int channel, int bank, int program) {
        Manager.log("setProgram " + channel + " " + bank + " " + program);
        send(ShortMessage.PROGRAM_CHANGE | channel, program, 0);
    }

    public void setChannelVolume(int channel, int volume) {
        Manager.log("setChannelVolume " + channel + " " + volume);
        send(ShortMessage.CONTROL_CHANGE | channel, 7, volume);
    }

    public void shortMidiEvent(int type, int data1, int data2) {
        Manager.log("shortMidiEvent 0x" + Integer.toHexString(type) + " " + data1 + " " + data2);
        send(type, data1, data2);
    }

    /**
     * Events sent before prefetch are dropped silently; MMAPI's MIDIControl throws
     * IllegalStateException for them.
     */
    private void send(int status, int data1, int data2) {
        if (receiver != null) {
            try {
                receiver.send(new ShortMessage(status, data1, data2), -1);
            } catch (Exception e) {
                // not a valid MIDI message: the device ignores it
            }
        }
    }
}

/** A WAV player that keeps its own time, and plays through a Clip where the machine has one. */
final class WavPlayer extends StandInPlayer {
    private final AudioInputStream audio;
    private final long duration;
    private Clip clip;
    private long position, startedAt;

    WavPlayer(InputStream stream) throws IOException, MediaException {
        try {
            audio = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
        } catch (Exception e) {
            throw new MediaException(e.getMessage());
        }
        duration = (long) (audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate());
    }

    void openOutput() throws Exception {
        Clip output = AudioSystem.getClip();
        output.open(audio);
        clip = output;
    }

    public void start() {
        prefetch();
        if (getState() != STARTED) {
            Manager.log("wav start " + position + " " + duration);
            if (clip != null) clip.start();
            startedAt = System.currentTimeMillis() * 1000 - position;
            state = STARTED;
        }
    }

    public void stop() {
        if (getState() == STARTED) {
            position = getMediaTime();
            if (clip != null) clip.stop();
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
    }

    public void close() {
        if (clip != null) clip.close();
        clip = null;
        state = CLOSED;
    }

    public long setMediaTime(long time) {
        position = Math.max(0, Math.min(time, duration));
        startedAt = System.currentTimeMillis() * 1000 - position;
        if (clip != null) clip.setMicrosecondPosition(position);
        return position;
    }

    public long getMediaTime() {
        return state == STARTED ? Math.min(System.currentTimeMillis() * 1000 - startedAt, duration) : position;
    }

    /** STARTED till the end of the sound is reached. */
    public int getState() {
        if (state == STARTED && getMediaTime() >= duration) {
            position = duration;
            state = PREFETCHED;
        }
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String type) {
        return null;
    }
}
