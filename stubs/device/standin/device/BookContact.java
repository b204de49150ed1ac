/*
 * A contact of the stand-in phone book (standin.device.AddressBook); stands in for the JSR-75 Contact
 * items of a ContactList. Values are kept per field in the order they were added. Plain Java (stub code).
 */
package standin.device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

final class BookContact implements Contact {
    /** One value of a field: a string or a string array, with its attributes. */
    private static final class Value {
        final int attributes;
        final String text;
        final String[] array;

        Value(int attributes, String text, String[] array) {
            this.attributes = attributes;
            this.text = text;
            this.array = array;
        }
    }

    int id = -1;
    private final BookList owner;
    private final Map<Integer, List<Value>> fields = new LinkedHashMap<Integer, List<Value>>();

    BookContact(BookList owner) {
        this.owner = owner;
    }

    BookContact copyFor(BookList list) {
        BookContact copy = new BookContact(list);
        copy.id = id;
        for (Map.Entry<Integer, List<Value>> e : fields.entrySet()) {
            copy.fields.put(e.getKey(), new ArrayList<Value>(e.getValue()));
        }
        return copy;
    }

    private Value value(int field, int index) {
        if (!AddressBook.isSupportedField(field)) {
            throw new IllegalArgumentException("field not supported: " + field);
        }
        List<Value> values = fields.get(field);
        if (values == null || index < 0 || index >= values.size()) {
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }
        return values.get(index);
    }

    private void add(int field, Value value) {
        if (!AddressBook.isSupportedField(field)) {
            throw new IllegalArgumentException("field not supported: " + field);
        }
        List<Value> values = fields.get(field);
        if (values == null) {
            values = new ArrayList<Value>();
            fields.put(field, values);
        }
        values.add(value);
    }

    public int countValues(int field) {
        List<Value> values = fields.get(field);
        return values == null ? 0 : values.size();
    }

    public String getString(int field, int index) {
        Value v = value(field, index);
        if (v.array != null) {
            throw new IllegalArgumentException("field " + field + " is a string array");
        }
        return v.text;
    }

    public int getAttributes(int field, int index) {
        return value(field, index).attributes;
    }

    public String[] getStringArray(int field, int index) {
        Value v = value(field, index);
        if (v.array == null) {
            throw new IllegalArgumentException("field " + field + " is not a string array");
        }
        return v.array.clone();
    }

    public void addString(int field, int attributes, String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        if (field == Contact.NAME) {
            throw new IllegalArgumentException("NAME is a string array");
        }
        add(field, new Value(attributes, value, null));
    }

    public void addStringArray(int field, int attributes, String[] value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        if (field != Contact.NAME || value.length != AddressBook.NAME_SIZE) {
            throw new IllegalArgumentException("string array field " + field + " of " + value.length);
        }
        add(field, new Value(attributes, null, value.clone()));
    }

    public void commit() throws PIMException {
        if (owner == null) {
            throw new PIMException("contact does not belong to a list");
        }
        owner.checkOpen();
        if ((owner.mode & PIM.WRITE_ONLY) == 0) {
            throw new SecurityException("list is read only");
        }
        owner.book.commit(this);
    }

    void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeInt(fields.size());
        for (Map.Entry<Integer, List<Value>> e : fields.entrySet()) {
            out.writeInt(e.getKey());
            out.writeInt(e.getValue().size());
            for (Value v : e.getValue()) {
                out.writeInt(v.attributes);
                out.writeBoolean(v.array != null);
                if (v.array == null) {
                    out.writeUTF(v.text);
                } else {
                    out.writeInt(v.array.length);
                    for (String s : v.array) {
                        out.writeBoolean(s != null);
                        if (s != null) {
                            out.writeUTF(s);
                        }
                    }
                }
            }
        }
    }

    static BookContact readFrom(DataInputStream in) throws IOException {
        BookContact c = new BookContact(null);
        c.id = in.readInt();
        int fieldCount = in.readInt();
        for (int f = 0; f < fieldCount; f++) {
            int field = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int attributes = in.readInt();
                if (in.readBoolean()) {
                    String[] array = new String[in.readInt()];
                    for (int k = 0; k < array.length; k++) {
                        array[k] = in.readBoolean() ? in.readUTF() : null;
                    }
                    c.add(field, new Value(attributes, null, array));
                } else {
                    c.add(field, new Value(attributes, in.readUTF(), null));
                }
            }
        }
        return c;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("contact ").append(id).append(" {");
        for (Map.Entry<Integer, List<Value>> e : fields.entrySet()) {
            for (Value v : e.getValue()) {
                sb.append(' ').append(e.getKey()).append('/').append(v.attributes).append('=')
                        .append(v.array == null ? v.text : Arrays.toString(v.array));
            }
        }
        return sb.append(" }").toString();
    }
}
