/*
 * Stand-in for javax.microedition.media.control.VideoControl (JSR-135 MMAPI), which MicroEmulator
 * 2.0.4 lacks. Only the members MORANGE calls (bj, ViewfinderCanvas). The one implementation is the stand-in
 * camera's (standin.device.CameraPlayer), reached through Manager.createPlayer("capture://...").
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
