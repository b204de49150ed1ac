/*
 * The text messages "sent" through the sms:// stand-in (org.microemu.cldc.sms.Connection): each one is
 * recorded here, in order, and printed to the log. Tests read SmsLog.sent(). Plain Java (stub code).
 */
package standin.device;

import java.util.ArrayList;
import java.util.List;

public final class SmsLog {
    /** One recorded message. */
    public static final class Sms {
        public final String to;
        public final String text;
        public final long time;

        Sms(String to, String text, long time) {
            this.to = to;
            this.text = text;
            this.time = time;
        }

        public String toString() {
            return "SMS to " + to + ": " + text;
        }
    }

    private static final List<Sms> SENT = new ArrayList<Sms>();

    private SmsLog() {
    }

    public static void record(String to, String text) {
        Sms sms = new Sms(to, text == null ? "" : text, System.currentTimeMillis());
        synchronized (SENT) {
            SENT.add(sms);
        }
        System.out.println("[SMS] " + sms);
    }

    /** A copy of the messages sent so far, oldest first. */
    public static List<Sms> sent() {
        synchronized (SENT) {
            return new ArrayList<Sms>(SENT);
        }
    }
}
