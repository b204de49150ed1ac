/*
 * Stand-in for the server's file space service ("MoSpace", packet type 6; the client's FileResponse and
 * MoSpaceBrowser). Each user's space is the folder <dataDir>/files/<user>; a space is shared with the users
 * named one a line in its ".share" file ("*" = everyone). Paths on the wire are "<owner>/<path in space>".
 * Request: u8s command, then each argument as u16s text. Every reply starts with u8s command (the echo):
 *   ls -root                     u8 0, then per space: u8s id, u8s owner, u8s ownerTitle, u16s title ("" = MoSpace)
 *   ls path                      u8 0, then per entry: u8s path, u8 flags (1 folder), i32 modified s, i32 size, u16s name, u8s space
 *   get -c ref                   u8 status (0 done 1 invalid 2 not found 3 denied 4 failed 5 quota), if 0: u8 0 + data
 *   getPartial ref offset length the same, with the bytes asked for
 *   ln ref folder [name]         u8 status: copies a file or an email attachment into a folder of the own space
 *   quota                        i32 bytes used, i32 bytes allowed, i32 files, i32 folders
 *   rm path                      nothing more (own space only)
 * A ref that is not a space path is an email attachment, read from the mail service.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileService implements Server.Service {
    public static final int TYPE = 6;
    /** Bytes each user may keep in the own space. */
    public static final int LIMIT = 5000000;
    private final Server server;

    public FileService(Server server) {
        this.server = server;
    }

    /** The folder of a user's space (created on first use). */
    public File space(String user) {
        File f = new File(new File(server.dataDir, "files"), Users.key(user));
        f.mkdirs();
        return f;
    }

    public void handle(Session session, String sid, DataInputStream in) throws IOException {
        String command = text(in, in.readUnsignedByte());
        java.util.List<String> args = new java.util.ArrayList<>();
        while (in.available() > 0) {
            args.add(text(in, in.readUnsignedShort()));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        byte[] c = command.getBytes(StandardCharsets.UTF_8);
        o.writeByte(c.length);
        o.write(c);
        String user = session.user;
        switch (command) {
            case "ls -root":
                o.writeByte(0);
                File[] all = space(user).getParentFile().listFiles();
                java.util.Arrays.sort(all);
                for (File s : all) {
                    if (s.getName().equals(user) || sharedWith(s, user)) {
                        u8s(o, s.getName());
                        u8s(o, s.getName());
                        u8s(o, "");
                        u16s(o, s.getName().equals(user) ? "" : s.getName() + "'s MoSpace");
                    }
                }
                break;
            case "ls": {
                o.writeByte(0);
                File dir = args.isEmpty() ? null : resolve(user, args.get(0), false);
                File[] children = dir == null ? null : dir.listFiles();
                if (children != null) {
                    java.util.Arrays.sort(children);
                    for (File f : children) {
                        if (!f.getName().startsWith(".")) {
                            u8s(o, args.get(0) + "/" + f.getName());
                            o.writeByte(f.isDirectory() ? 1 : 0);
                            o.writeInt((int) (f.lastModified() / 1000));
                            o.writeInt(f.isDirectory() ? 0 : (int) f.length());
                            u16s(o, f.getName());
                            u8s(o, args.get(0).split("/")[0]);
                        }
                    }
                }
                break;
            }
            case "get -c":
            case "getPartial": {
                byte[] data = args.isEmpty() ? null : read(user, args.get(0));
                if (data == null) {
                    o.writeByte(args.isEmpty() ? 1 : 2);
                    break;
                }
                int off = args.size() > 2 ? number(args.get(1)) : 0;
                int len = args.size() > 2 ? number(args.get(2)) : data.length;
                if (off < 0 || len < 0 || off > data.length) {
                    o.writeByte(1);
                    break;
                }
                o.writeByte(0);
                o.writeByte(0);
                o.write(data, off, Math.min(len, data.length - off));
                break;
            }
            case "ln": {
                byte[] data = args.size() < 2 ? null : read(user, args.get(0));
                File dir = data == null ? null : resolve(user, args.get(1), true);
                String name = data == null ? "" : new File(args.get(args.size() > 2 ? 2 : 0)).getName();
                if (data == null) {
                    o.writeByte(args.size() < 2 ? 1 : 2);
                } else if (dir == null || !dir.isDirectory()) {
                    o.writeByte(3);
                } else if (count(space(user))[0] + data.length > LIMIT) {
                    o.writeByte(5);
                } else {
                    Files.write(new File(dir, name).toPath(), data);
                    o.writeByte(0);
                }
                break;
            }
            case "quota": {
                long[] n = count(space(user));
                o.writeInt((int) n[0]);
                o.writeInt(LIMIT);
                o.writeInt((int) n[1]);
                o.writeInt((int) n[2]);
                break;
            }
            case "rm": {
                File f = args.isEmpty() ? null : resolve(user, args.get(0), true);
                if (f != null && !f.equals(space(user))) {
                    delete(f);
                }
                break;
            }
            default:
                System.out.println("stand-in: unknown file command " + command);
        }
        session.reply(TYPE, sid, b.toByteArray());
    }

    /** The content of a space file the user may read, else of an email attachment of the user; null if none. */
    public byte[] read(String user, String ref) throws IOException {
        File f = resolve(user, ref, false);
        if (f != null && f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        Server.Service mail = server.services.get(MailService.TYPE);
        return f == null && mail instanceof MailService ? ((MailService) mail).attachment(user, ref) : null;
    }

    /** The file of "owner/path" if user may read it (own or shared space) or write it (own space only). */
    File resolve(String user, String path, boolean write) {
        String[] parts = path.split("/");
        for (String p : parts) {
            if (p.isEmpty() || p.startsWith(".")) {
                return null;
            }
        }
        File root = new File(new File(server.dataDir, "files"), parts[0]);
        if (!root.isDirectory() || !(parts[0].equals(Users.key(user)) || !write && sharedWith(root, user))) {
            return null;
        }
        return new File(root, path.substring(parts[0].length()));
    }

    private static boolean sharedWith(File space, String user) {
        File share = new File(space, ".share");
        java.util.List<String> lines;
        try {
            lines = Files.readAllLines(share.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return false;
        }
        for (String line : lines) {
            if (line.trim().equals("*") || Users.key(line.trim()).equals(Users.key(user))) {
                return true;
            }
        }
        return false;
    }

    /** {bytes, files, folders} under a folder. */
    private static long[] count(File dir) {
        long[] n = new long[3];
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].getName().startsWith(".")) {
                continue;
            }
            if (children[i].isDirectory()) {
                long[] sub = count(children[i]);
                n[0] += sub[0];
                n[1] += sub[1];
                n[2] += sub[2] + 1;
            } else {
                n[0] += children[i].length();
                n[1]++;
            }
        }
        return n;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    private static String text(DataInputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void u16s(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        o.writeShort(b.length);
        o.write(b);
    }

    private static void u8s(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        o.writeByte(b.length);
        o.write(b);
    }
}
