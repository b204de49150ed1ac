/* Stand-in server: the user table, kept in a plain file of "name:password" lines (data file plus registrations). */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class Users {
    private final File file;
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final java.util.Set<String> banned = new java.util.HashSet<>();
    /** Paid accounts: none, unless a test makes one paid (setPaid); all others are unpaid (login mode 1). */
    private final java.util.Set<String> paid = new java.util.HashSet<>();

    /** seed: the shipped data file of users for trying it out; file: where registrations and resets are kept. */
    public Users(File seed, File file) throws IOException {
        this.file = file;
        read(seed);
        read(file);
    }

    private void read(File f) throws IOException {
        if (f != null && f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] field = line.split(":", 3);
                passwords.put(key(field[0]), field[1]);
                if (field.length > 2 && field[2].equals("banned")) {
                    banned.add(key(field[0]));
                }
            }
        }
    }

    /** Users are kept by their local part in lower case: "Alice@localhost" is "alice". */
    public static String key(String name) {
        int at = name.indexOf('@');
        return (at >= 0 ? name.substring(0, at) : name).toLowerCase();
    }

    public synchronized boolean exists(String name) {
        return passwords.containsKey(key(name));
    }

    public synchronized boolean check(String name, String password) {
        String p = passwords.get(key(name));
        if (p == null) {
            return false;
        }
        // the client sends at most 16 bytes of the password
        byte[] b = p.getBytes(StandardCharsets.UTF_8);
        String cut = b.length > 16 ? new String(b, 0, 16, StandardCharsets.UTF_8) : p;
        return cut.equals(password);
    }

    /** Login mode 1: the client sends the MD5 digest of the password. */
    public synchronized boolean checkDigest(String name, byte[] digest) {
        String p = passwords.get(key(name));
        if (p == null) {
            return false;
        }
        try {
            return MessageDigest.isEqual(MessageDigest.getInstance("MD5").digest(p.getBytes(StandardCharsets.UTF_8)), digest);
        } catch (Exception e) {
            return false;
        }
    }

    /** The user names in the order they were made (the community service numbers them so). */
    public synchronized java.util.List<String> names() {
        return new java.util.ArrayList<>(passwords.keySet());
    }

    public synchronized boolean isPaid(String name) {
        return paid.contains(key(name));
    }

    /** Makes a user paid: only a test's own call does this; nothing in a run does. */
    public synchronized void setPaid(String name) {
        paid.add(key(name));
    }

    public synchronized boolean isBanned(String name) {
        return banned.contains(key(name));
    }

    /** Registration: a new user with a generated name and password, saved to the file. */
    public synchronized String[] create() throws IOException {
        Random r = new Random();
        String name;
        do {
            name = "u" + (100000 + r.nextInt(900000));
        } while (passwords.containsKey(name));
        String password = Integer.toString(1000000 + r.nextInt(9000000), 36);
        add(name, password);
        return new String[] {name, password};
    }

    /** A new password for an existing user (the retrieve-password page). */
    public synchronized String resetPassword(String name) throws IOException {
        String password = Integer.toString(1000000 + new Random().nextInt(9000000), 36);
        add(name, password);
        return password;
    }

    public synchronized void add(String name, String password) throws IOException {
        passwords.put(key(name), password);
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(key(name) + ":" + password + "\n");
        }
    }
}
