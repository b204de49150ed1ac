/*
 * Stand-in for the server's statistics service (packet type 42, transport 1): reports the client sends
 * and never awaits an answer for (shared/map/contacts-device.md 5d, web.md). Type 1 and 2 are the
 * browser's request timings (sent / answered), type 3 the report of an SMS a page sent ("sms:...;1",
 * "autosms:...;1"). Each report is kept as a plain record in `reports` and printed; nothing is answered.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StatsService implements Server.Service {
    public static final int TYPE = 42;

    /** One report: the user, its type and its fields in wire order (numbers as text). */
    public static final class Report {
        public final String user;
        public final int type;
        public final List<String> fields = new ArrayList<>();

        Report(String user, int type) {
            this.user = user;
            this.type = type;
        }

        public String toString() {
            return user + " report " + type + " " + fields;
        }
    }

    public final List<Report> reports = new ArrayList<>();

    public void handle(Session s, String sid, DataInputStream in) throws IOException {
        Report r = new Report(s.user, in.readUnsignedByte());
        if (r.type < 1 || r.type > 3) {
            System.out.println("stand-in: stats report of unknown type " + r.type);
            return;
        }
        r.fields.add(str(in, in.readUnsignedByte()));
        if (r.type == 1) {
            r.fields.add(String.valueOf(in.readUnsignedByte()));
        }
        if (r.type != 2) {
            r.fields.add(str(in, in.readUnsignedShort()));
        }
        if (r.type == 3) {
            r.fields.add(in.readUnsignedByte() == 0 ? "sent" : "failed");
        }
        r.fields.add(String.valueOf(in.readLong()));
        synchronized (reports) {
            reports.add(r);
        }
        System.out.println("stand-in: " + r);
    }

    private static String str(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
