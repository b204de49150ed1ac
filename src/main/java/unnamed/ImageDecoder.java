package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Decoder for image data the phone itself may not read: reads the stream (telling the
 * progress listener how far it got when the size is known), lets the phone try first and
 * decodes uncompressed 24/32-bit BMP itself.
 */
public final class ImageDecoder
{
    public ProgressListener progressListener;

    // size: number of bytes in the stream, or -1 when unknown
    public final Image decode(InputStream in, int size) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            if (progressListener != null && size > 0)
                progressListener.onProgress(Math.min(100, out.size() * 100 / size));
        }
        byte[] data = out.toByteArray();
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return decodeBmp(data);
        }
    }

    private static int readLE(byte[] data, int offset, int count)
    {
        int value = 0;
        for (int i = count - 1; i >= 0; i--)
            value = (value << 8) | (data[offset + i] & 0xFF);
        return value;
    }

    private static Image decodeBmp(byte[] data)
    {
        if (data.length < 54 || data[0] != 'B' || data[1] != 'M')
            return null;
        int pixelOffset = readLE(data, 10, 4);
        int width = readLE(data, 18, 4);
        int height = readLE(data, 22, 4);
        int bits = readLE(data, 28, 2);
        int compression = readLE(data, 30, 4);
        boolean bottomUp = height > 0;
        height = Math.abs(height);
        if ((bits != 24 && bits != 32) || compression != 0 || width <= 0 || height <= 0 || width > data.length || pixelOffset < 0)
            return null;
        int bytesPerPixel = bits / 8;
        int rowSize = (width * bytesPerPixel + 3) & ~3;
        if (pixelOffset + (long) rowSize * height > data.length)
            return null;
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = pixelOffset + rowSize * (bottomUp ? height - 1 - y : y);
            for (int x = 0; x < width; x++) {
                int p = row + x * bytesPerPixel;
                rgb[y * width + x] = 0xFF000000 | ((data[p + 2] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p] & 0xFF);
            }
        }
        return Image.createRGBImage(rgb, width, height, false);
    }
}
