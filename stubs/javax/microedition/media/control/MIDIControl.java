/* Stand-in for MMAPI's MIDIControl (JSR-135), which MicroEmulator lacks; Manager's MIDI device player implements it. */
package javax.microedition.media.control;

/**
 * Only three of MIDIControl's methods; MMAPI's interface has more, such as longMidiEvent.
 */
public interface MIDIControl extends javax.microedition.media.Control {
    void setProgram(int channel, int bank, int program);

    void setChannelVolume(int channel, int volume);

    void shortMidiEvent(int type, int data1, int data2);
}
