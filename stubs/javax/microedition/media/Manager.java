/*
 * Stand-in for MMAPI's Manager (JSR-135) that adds the MIDI device MicroEmulator lacks: it goes on
 * the launcher classpath before MicroEmulator's jar and replaces its Manager. Players of streams
 * are MicroEmulator's own, as in its Manager; "device://midi" gives a player whose MIDIControl
 * hands the events to the Java platform's MIDI synthesizer, or drops them where the machine has
 * no sound output.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.MIDIControl;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return "device://midi".equals(locator) ? new MidiDevicePlayer() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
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
        return null;
    }
}

/** The MIDI device: a player that does nothing itself, with a MIDIControl for its events. */
final class MidiDevicePlayer implements Player, MIDIControl {
    private Receiver receiver;
    private int state = UNREALIZED;

    public void realize() {
        if (state == UNREALIZED) state = REALIZED;
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            try {
                receiver = MidiSystem.getReceiver();
            } catch (Exception e) {
                receiver = null;
            }
            state = PREFETCHED;
        }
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

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("MIDIControl") ? this : null;
    }

    public void setProgram(int channel, int bank, int program) {
        send(ShortMessage.PROGRAM_CHANGE | channel, program, 0);
    }

    public void setChannelVolume(int channel, int volume) {
        send(ShortMessage.CONTROL_CHANGE | channel, 7, volume);
    }

    public void shortMidiEvent(int type, int data1, int data2) {
        send(type, data1, data2);
    }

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
