/*
 * Stand-in for javax.microedition.media.Manager (JSR-135 MMAPI) in front of MicroEmulator 2.0.4's own,
 * whose createPlayer(String) gives no player for any locator. It shadows that class (stubs/device is
 * compiled into the program's classes, which come before the MicroEmulator jar on the class path) and
 * keeps only the two members MORANGE calls:
 * - createPlayer("capture://image[?...]") / ("capture://video[?...]"): the stand-in camera
 *   (standin.device.CameraPlayer), whose VideoControl hands back a blank picture of the asked size;
 *   any other locator gives no player, as on MicroEmulator;
 * - createPlayer(InputStream, type): MicroEmulator's players as before (sampled audio for audio/x-wav,
 *   audio/basic and audio/mpeg, MIDI for audio/midi, none for other types).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

import standin.device.CameraPlayer;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && (locator.startsWith("capture://image") || locator.startsWith("capture://video"))) {
            return new CameraPlayer(locator);
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }
}
