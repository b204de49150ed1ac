/*
 * Holds a single string value, filled from a stream of type-tagged entries or from the "value"
 * property. Field type 1 sets the label and type 2 sets the value, while other types and keys pass
 * to Widget.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ValueItem
extends Widget
implements Actionable,
HiddenWidget {
    private String value;

    private ValueItem(ListScreen parent) {
        super(parent, 0);
    }

    public final String getValue() {
        return TextUtil.nullToEmpty(this.value);
    }

    public final void setStringProperty(String key, String text) {
        if (TextUtil.equalsOptionalCase("value", key, true)) {
            this.value = text;
            return;
        }
        super.setStringProperty(key, text);
    }

    public ValueItem(ListScreen parent, InputStream input) throws IOException {
        this(parent);
        super.removeStyle(rtlStyleBit);
        // The rtl style bit is cleared first, so entries read from the stream are applied after
        // it.
        StreamUtil.readEntries(input, this);
    }

    public final void applyField(byte type, byte[] data) throws IOException {
        switch (type) {
            case 1: {
                this.setLabel(TextUtil.decodeUtf8(data));
                return;
            }
            case 2: {
                this.value = TextUtil.decodeUtf8(data);
                return;
            }
        }
        super.applyField(type, data);
    }
}
