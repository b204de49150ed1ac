package unnamed;

/**
 * Checks if the J2ME Mobile Media API is available.
 * If available, instantiates the audio player (AudioPlayer, once named jx).
 * Uses a static cache to avoid checks every time.
 */
public final class MediaSupport {

    private static int availability = -1;
    private static SyncHandler playerFactory;

    public static boolean isAvailable() {
        if (availability == -1) {
            availability = (getPlayerFactory() != null) ? 1 : 0;
        }
        return (availability == 1);
    }

    public static synchronized SyncHandler getPlayerFactory() {
        if (playerFactory == null) {
            try {
                Class.forName("javax.microedition.media.Manager");
                Class.forName("javax.microedition.media.Player");
                Class.forName("javax.microedition.media.PlayerListener");
                playerFactory = (SyncHandler) Class.forName("unnamed.AudioPlayer").newInstance();
            } catch (Throwable e) {
                playerFactory = null;
            }
        }
        return playerFactory;
    }
}
