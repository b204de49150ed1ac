package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends ProgressInputStream
{
    public int readCount;
    public int limit;

    public LimitedInputStream(InputStream inputstream, int i)
    {
        super(inputstream);
        readCount = -1;
        limit = i;
    }

    // The first call only checks the limit; later calls also subtract four per earlier call and the consumed bytes.
    public final boolean hasAvailable() throws IOException
    {
        readCount += 1;
        if(readCount == 0)
            return limit > 0;
        else
            return limit - 4 * readCount - consumed > 0;
    }

    public final void close()
        throws IOException
    {
        limit = 0;
        super.close();
    }

}
