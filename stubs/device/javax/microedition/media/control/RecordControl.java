/*
 * Stand-in for javax.microedition.media.control.RecordControl (JSR-135 MMAPI), which MicroEmulator
 * 2.0.4 lacks. Only the members MORANGE's audio player (unnamed.AudioPlayer) calls when it records.
 * No player of this host offers it (Manager.createPlayer("capture://audio") gives none), so recording
 * reports that the phone does not support it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;

    String getContentType();
}
