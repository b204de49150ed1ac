/*
 * Provides an optional phone-book writer: availability comes from a system property, and the
 * writer is created once by reflection.
 */
package unnamed;

public final class PimProvider
{
    private static PhoneBookWriter pimInstance;

    public static boolean isPimAvailable()
    {
        return System.getProperty("microedition.pim.version") != null;
    }

    // Loaded by reflection so that devices without the PIM API still run.
    public static synchronized PhoneBookWriter getPimProvider()
    {
        // A failed load leaves the field null, so the next call tries again.
        if(pimInstance == null) {
            try {
                Class.forName("javax.microedition.pim.PIM");
                pimInstance = (PhoneBookWriter)Class.forName("unnamed.ContactExporter").newInstance();
            }
            catch(Throwable _ex) {
                pimInstance = null;
            }
        }
        return pimInstance;
    }
}
