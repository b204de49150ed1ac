package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Enables a byte array to be used as a ResponseHandler.
 */
public final class ByteArrayWritable implements ResponseHandler {

    private byte[] data;

    public ByteArrayWritable(byte[] data) {
        super();
        this.data = data;
    }

    public final void writeTo(OutputStream ostream) throws IOException {
        ostream.write(data);
    }
}
