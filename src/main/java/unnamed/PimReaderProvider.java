package unnamed;

public final class PimReaderProvider {

    public static boolean isPimSupported() {
        // JSR-75
        if (System.getProperty("microedition.pim.version") != null) {
            return true;
        } else {
            return false;
        }
    }
    private static PhoneBookReader provider;

    public static synchronized PhoneBookReader getPimProvider() {
        if (provider == null) {
            // If JSR-75 exists
            try {
                // If the JSR75 is here, we should be able to get this class
                Class.forName("javax.microedition.pim.PIM");
                provider = (PhoneBookReader) Class.forName("unnamed.ContactReader").newInstance();
            } catch (Throwable error) {
                provider = null;
            }
        }
        return provider;
    }
}
