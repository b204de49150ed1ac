/*
 * Connects a contacts component to a paused script run by a ScriptRunner. The two static entry
 * points register a new sender with the component found under "ContactInterface", either as a
 * per-contact validator (through handleAccount) or as a listener for a whole list (through
 * handleVectorListener). When results come back, the contact fields are packed into JSON. The JSON
 * string is placed in the runner's first string slot and the program counter is set to the stored
 * id before the runner is resumed.
 */
package unnamed;

import java.util.Vector;

public final class ContactSender implements AccountCallback, VectorListener {
    /**
     * Bit mask in which each set bit makes validate reject a contact whose matching field is
     * empty; zero accepts every contact.
     */
    private int filterFlags;
    /**
     * Value written to request.frame.pc before each resume, so the script continues at the id
     * given when registering.
     */
    private int requestId;
    private ScriptRunner request;

    private ContactSender(int flags, int id, ScriptRunner runner) {
        filterFlags = flags;
        requestId = id;
        request = runner;
    }

    /**
     * If no component is registered under "ContactInterface", the sender is dropped and the runner
     * is never resumed.
     */
    public static void registerContactFilter(int flags, int id, ScriptRunner runner) {
        ContactSender sender = new ContactSender(flags, id, runner);
        ScreenListener contacts = (ScreenListener) ComponentRegistry.lookup("ContactInterface");
        if (contacts != null) {
            contacts.handleAccount(sender);
        }
    }

    public static void registerContactListener(int id, ScriptRunner runner) {
        ContactSender sender = new ContactSender(0, id, runner);
        ScreenListener contacts = (ScreenListener) ComponentRegistry.lookup("ContactInterface");
        if (contacts != null) {
            contacts.handleVectorListener(sender);
        }
    }

    /**
     * Returns false only when the flag's bit is set in filterFlags and the value is empty. For
     * example, with filterFlags 3, flag 2 and an empty email, this returns false; with flag 4 it
     * returns true whatever the value.
     */
    private boolean passesFilter(int flag, String value) {
        if ((filterFlags & flag) != 0 && TextUtil.isEmpty(value)) {
            return false;
        }
        return true;
    }

    public final boolean validate(String email, String name, String mobile, String home, String office) {
        // Bits map to fields as 1 name, 2 email, 4 mobile, 16 office and 8 home; every flagged
        // field must be non-empty.
        if (passesFilter(1, name) && passesFilter(2, email)
                && passesFilter(4, mobile)
                && passesFilter(16, office)
                && passesFilter(8, home)) {
            return true;
        }
        return false;
    }

    public final void notifyResult(String email, String name, String mobile, String home, String office) {
        JsonObject json = new JsonObject();
        json.put("name", name);
        json.put("email", email);
        json.put("mobile", mobile);
        json.put("office", office);
        json.put("home", home);
        request.jumpToEnd();
        request.frame.pc = requestId;
        // The script receives the result only through strings[0], as one JSON string.
        request.frame.strings[0] = json.toString();
        request.run();
    }

    /**
     * Every element must be a ContactEntry or the cast fails. Each contact becomes one JSON object
     * added to the outer one; an empty vector still resumes the runner, with the string of an
     * empty object.
     */
    public final void onItems(Vector vector) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < vector.size(); i++) {
            ContactEntry contact = (ContactEntry) vector.elementAt(i);
            JsonObject entry = new JsonObject();
            entry.put("name", contact.getString((byte) 2));
            entry.put("email", contact.getString((byte) 1));
            entry.put("mobile", contact.getString((byte) 3));
            entry.put("office", contact.getString((byte) 5));
            entry.put("home", contact.getString((byte) 4));
            json.add(entry);
        }
        request.jumpToEnd();
        request.frame.pc = requestId;
        request.frame.strings[0] = json.toString();
        request.run();
    }
}
