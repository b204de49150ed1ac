/*
 * The stand-in camera: the Player that Manager.createPlayer("capture://image[?...]") or
 * ("capture://video[?...]") returns on this host (MicroEmulator has no camera). Its VideoControl shows
 * nothing on the canvas and getSnapshot hands back a blank (white) picture of the asked size, encoded
 * as asked ("encoding=jpeg|png&width=W&height=H"; the sizes may also come from the locator; 320x240 and
 * PNG by default). Each snapshot is printed to the log. Plain Java (stub code).
 */
package standin.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraPlayer implements Player {
    static final int DEFAULT_WIDTH = 320;
    static final int DEFAULT_HEIGHT = 240;

    private final String locator;
    private final String params;
    private final Video video = new Video();
    private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
    private int state = UNREALIZED;

    public CameraPlayer(String locator) {
        this.locator = locator;
        int q = locator.indexOf('?');
        this.params = q < 0 ? "" : locator.substring(q + 1);
    }

    /** The value of name in "a=1&b=2", or null. */
    static String param(String params, String name) {
        if (params == null) {
            return null;
        }
        String[] pairs = params.split("&");
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    static int size(String value, int fallback) {
        try {
            int n = value == null ? -1 : Integer.parseInt(value);
            return n > 0 ? n : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    private void fire(String event, Object data) {
        for (PlayerListener l : new ArrayList<PlayerListener>(listeners)) {
            l.playerUpdate(this, event, data);
        }
    }

    public void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            fire(PlayerListener.STARTED, Long.valueOf(0));
        }
    }

    public void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
            fire(PlayerListener.STOPPED, Long.valueOf(0));
        }
    }

    public void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            fire(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkNotClosed();
        return locator.startsWith("capture://image") ? "image/capture" : "video/capture";
    }

    public void setLoopCount(int count) {
        checkNotClosed();
    }

    public void addPlayerListener(PlayerListener playerListener) {
        checkNotClosed();
        if (playerListener != null) {
            listeners.add(playerListener);
        }
    }

    public void removePlayerListener(PlayerListener playerListener) {
        listeners.remove(playerListener);
    }

    public Control getControl(String controlType) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player is not realized");
        }
        if ("VideoControl".equals(controlType) || "javax.microedition.media.control.VideoControl".equals(controlType)) {
            return video;
        }
        return null;
    }

    public Control[] getControls() {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player is not realized");
        }
        return new Control[] { video };
    }

    /** The VideoControl of the stand-in camera. */
    private final class Video implements VideoControl {
        private Object canvas;
        private int width;
        private int height;
        private boolean visible;

        public Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_DIRECT_VIDEO) {
                throw new IllegalArgumentException("only USE_DIRECT_VIDEO: " + mode);
            }
            if (canvas != null) {
                throw new IllegalStateException("display mode already set");
            }
            canvas = arg;
            return null;
        }

        public void setDisplaySize(int w, int h) throws MediaException {
            if (w < 1 || h < 1) {
                throw new IllegalArgumentException("size " + w + "x" + h);
            }
            width = w;
            height = h;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state == UNREALIZED || state == CLOSED) {
                throw new IllegalStateException("player is not realized");
            }
            String encoding = param(imageType, "encoding");
            if (encoding == null) {
                encoding = param(params, "encoding");
            }
            if (encoding == null) {
                encoding = "png";
            }
            String format;
            if (encoding.equalsIgnoreCase("jpeg") || encoding.equalsIgnoreCase("jpg")) {
                format = "jpg";
            } else if (encoding.equalsIgnoreCase("png")) {
                format = "png";
            } else {
                throw new MediaException("unsupported snapshot encoding: " + encoding);
            }
            int w = size(param(imageType, "width"), size(param(params, "width"), DEFAULT_WIDTH));
            int h = size(param(imageType, "height"), size(param(params, "height"), DEFAULT_HEIGHT));

            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(image, format, out)) {
                    throw new MediaException("no writer for " + format);
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            byte[] data = out.toByteArray();
            System.out.println("[Camera] snapshot " + w + "x" + h + " " + format + " (" + data.length + " bytes"
                    + (visible ? "" : ", viewfinder hidden") + ")");
            return data;
        }
    }
}
