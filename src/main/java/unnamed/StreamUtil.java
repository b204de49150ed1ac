/*
 * Static helpers for the program's binary wire format and for MIDP drawing. Byte blocks carry a
 * one-byte, two-byte or four-byte big-endian length prefix, or a 7-bit variable-length prefix.
 * They are read through readFully, which loops until the buffer fills or the stream ends, and
 * written by the matching write methods, so a reader must use the same prefix width the writer
 * used. Int-length and variable-length reads allocate through allocBytes, which checks and may
 * refresh the free-memory figure kept on MORANGE.instance before creating the array.
 * drawTiledImage narrows the caller's clip and restores it afterwards.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StreamUtil {

   /**
    * Java runtime.
    */
   public static final Runtime runtime = Runtime.getRuntime();

   /**
    * Suffix for nextUniqueId; it is incremented under the class lock, so two calls within one
    * millisecond still differ in their suffix.
    */
   private static int uniqueCounter = 0;

   /**
    * Bounds are inclusive on all four sides: a point at rx+rw or ry+rh counts as inside, so the
    * tested area is one pixel wider and taller than rw by rh.
    */
   public static boolean isInRect(int px,int py,int rx,int ry,int rw,int rh) {
      return px>=rx&&px<=rx+rw&&py>=ry&&py<=ry+rh;
   }
   
   /**
    * Returns a string that should be unique for some amount of time.
    */
   public static synchronized String nextUniqueId() {
      uniqueCounter++;
      // Time and counter are joined without a separator: at time 1000 with counter 7 the result is
      // "10007".
      return String.valueOf(System.currentTimeMillis()) + uniqueCounter;
   }

   /**
    * The lc colour is drawn one pixel down and right first, then dc on top at (x,y), so dc is the
    * face and lc its offset shadow; anchor 0 is treated by MIDP as top-left.
    */
   public static void drawTextShadow(Graphics g, String text, int x, int y, int lc, int dc) {
      g.setColor(lc);
      g.drawString(text, x + 1, y + 1, 0);
      g.setColor(dc);
      g.drawString(text, x, y, 0);
   }

   /**
    * Copies in 512-byte chunks until read returns 0 or -1; only the in-memory buffer is closed,
    * not the source stream.
    */
   public static byte[] readAll(final InputStream s) throws IOException {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int consumed = 0;
      final byte[] buffer = new byte[ 512 ];
      while( (consumed=s.read(buffer)) > 0 ) {
         bytes.write(buffer, 0, consumed);
      }
      return toByteArrayAndClose(bytes);
   }

   public static byte[] readCompressedBytes(final InputStream s) throws IOException {
      // The first byte selects the encoding: 0 means the remaining bytes are raw, and any other
      // value, including -1 at end of stream, means a gzip body follows.
      final byte flag = (byte)s.read();
      if( flag==0 ) {
         // the rest of the stream, also the bytes not yet buffered
         return readAll(s);
      } else {
         // This is only the count the stream reports as readable now; it is logged next to the
         // unpacked size as "used->unpacked".
         final int used = s.available();
         try {
            final GzipInputStream gzs = new GzipInputStream(s);
            final ByteArrayOutputStream obs = new ByteArrayOutputStream();
            final byte[] buffer = new byte[ 1024 ];
            while( gzs.available() > 0 ) {
               int read = gzs.read(buffer);
               obs.write(buffer,0,read);
            }
            final byte[] data = StreamUtil.toByteArrayAndClose(obs);
            MORANGE.logMessage(String.valueOf(used) + "->" + data.length);
            return data;
         } catch( final IOException ioe ) {
            MORANGE.logMessage("GZIPBytes: " + used + " " + ioe);
            throw ioe;
         }
      }
   }

   /**
    * Uses the same one-byte flag as readCompressedBytes but returns a stream instead of reading it
    * all: with flag 0 the caller gets s itself, positioned just past the flag, otherwise a
    * GzipInputStream wrapping s.
    */
   public static InputStream maybeGunzipStream(final InputStream s) throws IOException {
      final byte flag = (byte)s.read();
      if( flag==0 ) {
         return s;
      } else {
         final int used = s.available();
         try {
            return new GzipInputStream(s);
         } catch( IOException ioe ) {
            MORANGE.logMessage("GZIPStream: " + used + " " + ioe);
            throw ioe;
         }
      }
   }

   /**
    * The one-byte prefix limits this to 255 bytes; a zero length and end of stream (-1) both give
    * null rather than an empty array.
    */
   public static byte[] readByteLengthBytes(final InputStream s) throws IOException {
      final int len = s.read();
      if( len <= 0 ) {
         return null;
      } else {
         final byte[] b = new byte[ len ];
         readFully(s,b);
         return b;
      }
   }

   /**
    * Null and empty both encode as the single byte 0, so readByteLengthBytes returns null for
    * either.
    */
   public static void writeByteLengthBytes(final OutputStream out, final byte[] val) throws IOException {
      if( val!=null && val.length != 0 ) {
         out.write(val.length);
         out.write(val);
      } else {
         out.write(0);
      }
   }

   /**
    * Four-byte big-endian length; zero or negative gives null. Unlike the one-byte and two-byte
    * variants, the array comes from allocBytes, so a length above the tracked free memory raises
    * IOException before any payload is read.
    */
   public static byte[] readIntLengthBytes(final InputStream s) throws IOException {
      final int len = readIntFromStream(s);
      if( len <= 0 ) {
         return null;
      } else {
         final byte[] b = allocBytes(len);
         if( b == null ) {
            throw new IOException("Length exceeds free memory: " + len);
         }
         readFully(s,b);
         return b;
      }
   }

   /**
    * Writes len as a four-byte prefix followed by values[of..of+len); a null or empty array writes
    * only a zero prefix.
    */
   private static void writeBytesRange(final OutputStream out, final byte[] values, final int of, final int len) throws IOException {
      if( values != null && values.length != 0 ) {
         writeInt(out,len);
         out.write(values,of,len);
      } else {
         writeInt(out,0);
      }
   }

   public static void writeBytes(final OutputStream out, final byte[] values) throws IOException {
      // Null maps to length 0, so only the zero prefix is written; pairs with readIntLengthBytes.
      writeBytesRange(out,values,0,values == null ? 0 : values.length);
   }

   /**
    * Two-byte unsigned length, 0 to 65535; 0 gives null.
    */
   public static byte[] readShortLengthBytes(final InputStream s) throws IOException {
      final int len = readShortFromStream(s);
      if( len <= 0 ) {
         return null;
      } else {
         final byte[] b = new byte[ len ];
         readFully(s,b);
         return b;
      }
   }

   /**
    * Pairs with readShortLengthBytes; null and empty both write 00 00.
    */
   public static void writeShortLengthBytes(final OutputStream out, final byte[] val) throws IOException {
      if( val!=null && val.length != 0 ) {
         writeShort(out,val.length);
         out.write(val);
      } else {
         writeShort(out,0);
      }
   }

   /**
    * Big-endian: {0x00,0x00,0x01,0x02} gives 258. Each byte is masked to 0..255 first so that a
    * negative byte does not sign-extend over the higher bits. A null or too-short array returns 0,
    * the same as an encoded zero.
    */
   public static int readIntFromBytes(final byte[] b) {
      if( b==null || b.length < 4 ) {
         // error!
         return 0;
      } else {
         return (
            ((b[0] & 0x000000FF) << 24) |
            ((b[1] & 0x000000FF) << 16) |
            ((b[2] & 0x000000FF) <<  8) |
             (b[3] & 0x000000FF)
         );
      }
   }

   public static int readIntFromStream(final InputStream s) throws IOException {
      // waits for bytes not yet arrived; those past the stream's end (a packet's announced length) read as 0
      final byte[] b = new byte[ 4 ];
      readFully(s,b);
      return readIntFromBytes(b);
   }

   /**
    * Most significant byte first, the order readIntFromBytes expects; 258 is written as 00 00 01
    * 02.
    */
   public static void writeInt(final OutputStream s, final int val) throws IOException {
      s.write((byte)(0xFF & (val >> 24)));
      s.write((byte)(0xFF & (val >> 16)));
      s.write((byte)(0xFF & (val >>  8)));
      s.write((byte)(0xFF & (val)));
   }

   /**
    * Big-endian base-128: each byte adds 7 bits below those already read, and a set high bit means
    * another byte follows. Example: 0x81 0x00 gives (1<<7)+0 = 128.
    */
   private static int readVarInt(final InputStream s) throws IOException {
      int r = 0;
      int b = 0;
      do {
         r = (r<<7) + ((b=s.read())&0x7f);
         if( b < 0 ) {
            // a record cut short: -1 would read as "more bytes follow" forever
            throw new java.io.EOFException();
         }
      } while( (b&0x80)!=0 );
      if( r < 0 ) ++r;
      return r; 
   }

   /**
    * Same decoding over an array. offset is a one-element cursor advanced past the consumed bytes,
    * so successive calls walk a packed buffer; running past the array end throws
    * ArrayIndexOutOfBoundsException.
    */
   public static int readVarIntAt(final byte[] data, final int[] offset) throws IOException {
      int r = 0;
      int b = 0;
      do {
         r = (r<<7) + ((b=data[offset[0]++])&0x7f);
      } while( (b&0x80)!=0 );
      if( r < 0 ) ++r;
      return r; 
   }

   /**
    * Variable-length prefix, then allocation through allocBytes as in readIntLengthBytes.
    */
   public static byte[] readVarLengthBytes(final InputStream s) throws IOException {
      final int len = readVarInt(s);
      if( len <= 0 ) {
         return null;
      } else {
         final byte[] b = allocBytes(len);
         if( b == null ) {
            throw new IOException("Length exceeds free memory: " + len);
         }
         readFully(s,b);
         return b;
      }
   }

   /**
    * Eight bytes, big-endian. Each is widened to long before shifting, because an int shift by 32
    * or more would only use the low five bits of the distance.
    */
   public static long readLongFromBytes(final byte[] b) {
      if( b==null || b.length < 8 ) {
         // error!
         return 0;
      } else {
         return (
            ((long)(b[0] & 0x000000FF) << 56) |
            ((long)(b[1] & 0x000000FF) << 48) |
            ((long)(b[2] & 0x000000FF) << 40) |
            ((long)(b[3] & 0x000000FF) << 32) |
            ((long)(b[4] & 0x000000FF) << 24) |
            ((long)(b[5] & 0x000000FF) << 16) |
            ((long)(b[6] & 0x000000FF) <<  8) |
             (long)(b[7] & 0x000000FF)
         );
      }
   }

   /**
    * Counterpart of readLongFromBytes, most significant byte first.
    */
   public static void writeLong(final OutputStream s, final long val) throws IOException {
      s.write((byte)(0xFF & (val >> 56)));
      s.write((byte)(0xFF & (val >> 48)));
      s.write((byte)(0xFF & (val >> 40)));
      s.write((byte)(0xFF & (val >> 32)));
      s.write((byte)(0xFF & (val >> 24)));
      s.write((byte)(0xFF & (val >> 16)));
      s.write((byte)(0xFF & (val >>  8)));
      s.write((byte)(0xFF & (val)));
   }

   /**
    * Unsigned 16-bit big-endian value at where and where+1, range 0 to 65535; a null buffer or a
    * pair reaching past the end gives 0.
    */
   public static int readShortAt(final byte[] buffer, final int where) {
      if( buffer==null || where+1 >= buffer.length ) {
         return 0;
      }
      return ((buffer[where] & 0xFF) << 8) | ((buffer[where+1] & 0xFF));
   }

   public static int readShortFromBytes(final byte[] b) {
      return readShortAt(b,0);
   }

   public static int readShortFromStream(final InputStream s) throws IOException {
      // as readIntFromStream
      final byte[] b = new byte[ 2 ];
      readFully(s,b);
      return readShortFromBytes(b);
   }

   /**
    * Only the low 16 bits of val are kept: 0x12345 is written as 23 45.
    */
   public static void writeShort(final OutputStream s, final int val) throws IOException {
      final byte b0 = (byte)(0xFF & (val >> 8));
      final byte b1 = (byte)(0xFF & val);
      
      s.write(b0);
      s.write(b1);
   }

   /**
    * Same byte order as writeShort, but into a new two-byte array.
    */
   public static byte[] toShortBytes(final int i) {
      final byte[] b = new byte[ 2 ];
      
      b[0] = (byte)(0xFF & (i >> 8));
      b[1] = (byte)(0xFF & i);
      return b;
   }

   /**
    * Returns the number of bytes actually read, which is below buff.length only if the stream
    * ended first.
    */
   public static int readFully(final InputStream s, final byte[] buff) throws IOException {
      return readFullyRange(s,buff,0,buff.length);
   }

   /**
    * The loop treats end as the number of bytes to read after start, filling
    * buff[start..start+end); readFully passes start 0, so there the two readings coincide.
    */
   private static int readFullyRange(final InputStream s, final byte[] buff, final int start, final int end) throws IOException {
      int total = 0;
      int n;
      // waits for bytes not yet arrived, up to the stream's end
      while( total < end && (n = s.read(buff,start+total,end-total)) >= 0 ) {
         total += n;
      }
      return total;
   }

   /**
    * Record layout: a one-byte count, then for each entry a type byte and a value with a two-byte
    * length. Entries are consumed even when cb is null, so the stream is left past the whole
    * block. An end of stream on the count (-1) reads no entries.
    */
   public static void readEntries(final InputStream s, final Actionable cb) throws IOException {
      final int numEntries = s.read();
      for( int i=0; i<numEntries; i++ ) {
         final byte type = (byte)s.read();
         final byte[] b = readShortLengthBytes(s);
         if( cb!=null ) {
            cb.applyField(type,b);
         }
      }
   }

   /**
    * The array is taken before closing; closing a ByteArrayOutputStream does not discard its data.
    */
   public static byte[] toByteArrayAndClose(final ByteArrayOutputStream bytes) throws IOException {
      byte[] payload = bytes.toByteArray();
      bytes.close();
      return payload;
   }
   
   public static void copyVector(Vector src, Vector dst) {
      if( src==null || dst==null ) {
         return;
      }
      copyVectorRange(src,0,src.size(),dst);
   }
   
   /**
    * dst is emptied first, then filled with up to count elements starting at from; the range stops
    * at src's end, so a count running past it copies fewer.
    */
   public static void copyVectorRange(Vector src, int from, int count, Vector dst) {
      if( src==null || dst==null ) {
         return;
      }
      dst.removeAllElements();
      for( int i=from; i<from + count && i < src.size(); i++ ) {
         dst.addElement(src.elementAt(i));
      }
   }
   
   /**
    * Matches by identity or by equals, so a null needle finds the first null slot; returns -1 if
    * nothing matches or haystack is null.
    */
   public static int indexOfObject(Object[] haystack, Object needle) {
      if( haystack==null ) {
         return -1;
      }
      for( int i=0; i<haystack.length; i++ ) {
         if( haystack[i]==needle || (haystack[i]!=null && haystack[i].equals(needle)) ) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Maps -128..-1 to 128..255: (byte)0xF0, which is -16, becomes 240, the same as b & 0xFF.
    */
   public static int unsignedByte(byte b) {
      int r = b;
      if( b < 0 ) {
         r += 256;
      }
      return r;
   }

   /**
    * Tries to make the given number of bytes available; returns the amount.
    */
   public static int ensureMemory(final int amount) {
      // freeMemory is a cached figure on MORANGE.instance; it is refreshed only after a garbage
      // collection, and only when the cached value is too small.
      if( amount > MORANGE.instance.freeMemory ) {
         // collect garbage and re-check
         System.gc();
         MORANGE.instance.updateMemory();
      }
      // If collection did not free enough, the web image cache is asked to release space.
      if( amount > MORANGE.instance.freeMemory ) {
         WebImageCache.ensureFree(amount);
      }
      return amount;
   }

   /**
    * Returns null instead of throwing when the cached free memory is still below amount after
    * ensureMemory's collection and cache eviction; readIntLengthBytes and readVarLengthBytes turn
    * that null into an IOException.
    */
   public static byte[] allocBytes(final int amount) {
      ensureMemory(amount);
      if( amount > MORANGE.instance.freeMemory ) {
         return null;
      } else {
         return new byte[amount];
      }
   }
   
   /**
    * The NONE and FAILED markers and null give false, and any other object gives true. Only FAILED
    * shows the retry message, and only when a screen is given.
    */
   public static boolean handleTransmitResult(EnvelopeBase obj, BaseScreen screen) {
      if( obj==EnvelopeBase.NONE ) {
         return false;
      } else if( obj==EnvelopeBase.FAILED ) {
         if( screen!=null ) {
            screen.clearTitle();
            screen.showWithType(Strings.get("Transmission failed. Please try again."),1);
         }
         return false;
      } else if( obj!=null ) {
         return true;
      } else {
         return false;
      }
   }

   private static Object safeGet(Object[] a, int i) {
      if( a==null || i < 0 || i >= a.length )
         return null;
      else
         return a[i];
   }
   
   public static String getStringAt(String[] strings, int i) {
      return TextUtil.nullToEmpty( (String)safeGet(strings,i) );
   }
   
   /**
    * Return an integer divided by 1024, and rounded up by one.
    */
   public static int toKilobytesCeil(int value) {
      // Adds one even on exact multiples: 1024 gives 2, 1000 gives 1 and 2047 gives 2; zero and
      // negatives come back unchanged.
      if( value>0 ) {
         return (value / 1024) + 1;
      } else {
         return value;
      }
   }
   
   /**
    * Draws one line per colour, each one pixel further across (x+i when vertical, y+i when
    * horizontal). With alt set, line i is shifted back along its length by colors.length-i; with 3
    * colours the shifts are -3, -2 and -1.
    */
   private static void drawLineSeries(Graphics g, int[] colors, int x, int y, int len, boolean vertical, boolean alt) {
      for( int i=0; i < colors.length; i++ ) {
         g.setColor(colors[i]);
         int factor = alt ? i-colors.length : 0;
         if( vertical ) {
            g.drawLine(x + i,y + factor,x + i,y + len + factor);
         } else {
            g.drawLine(x + factor,y + i,x + len + factor,y + i);
         }
      }
   }
 
   /**
    * Fill and border are skipped when their colour is negative. With drawLineSeries' alt shift,
    * right-hand shadow line i sits at column x+w+i and spans y+i to y+h+i, and the bottom lines
    * step the same way, giving a diagonal drop shadow whose thickness is the number of shadow
    * colours.
    */
   public static void drawShadedBox(Graphics g, int x, int y, int w, int h,
         int background, int border, int[] shadowColors) {
      int edge = shadowColors.length;
      if( background >= 0 ) {
         g.setColor(background);
         g.fillRect(x, y, w, h);
      }
      if( border >= 0 ) {
         g.setColor(border);
         g.drawRect(x,y,w,h);
      }
      drawLineSeries(g,shadowColors,x+w,y+edge,h,true,true);
      drawLineSeries(g,shadowColors,x+edge,y+h,w,false,true);
   }

   /**
    * Top and left edges share highlightLight; bottom and right share highlightDark.
    */
   public static void drawBox(Graphics g, int x, int y, int w, int h,
         int background, int border1, int highlightLight, int highlightDark) {
      drawBorderedRect(g,x,y,w,h,background,border1,highlightLight,highlightLight,highlightDark,highlightDark);
   }

   /**
    * A negative colour skips that part. The border rectangle runs from x-1 to x+w+1, so it
    * encloses the edge lines drawn at x and x+w.
    */
   public static void drawBorderedRect(Graphics g, int x, int y, int w, int h,
         int background, int border, int topColor, int leftColor,
         int bottomColor, int rightColor) {
      if( background >= 0 ) {
         g.setColor(background);
         g.fillRect(x, y, w, h);
      }
      if( border >= 0 ) {
         g.setColor(border);
         g.drawRect(x - 1, y - 1, w + 2, h + 2);
      }
      if( topColor >= 0 ) {
         g.setColor(topColor);
         g.drawLine(x, y,   x + w, y);
      }
      if( leftColor >= 0 ) {
         g.setColor(leftColor);
         g.drawLine(x, y,   x, y + h);
      }
      if( bottomColor >= 0 ) {
         g.setColor(bottomColor);
         g.drawLine(x, y + h, x + w, y + h);
      }
      if( rightColor >= 0 ) {
         g.setColor(rightColor);
         g.drawLine(x + w, y, x + w, y + h);
      }
   }

   public static boolean arraysEqual(byte[] a, byte[] b) {
      if( a==null || b==null ) {
         return a==b;
      } else if( a.length != b.length ) {
         return false;
      }
      for( int i=0; i<a.length; i++ ) {
         if( a[i] != b[i] ) {
            return false;
         }
      }
      return true;
   }

   /**
    * Scales an image, returns the original if can't do what was asked.
    */
   public static final Image scaleImage(final Image in, final int maxWidth) {
      // Only narrowing is handled; an image already within maxWidth is returned as is, without
      // copying.
      if( in.getWidth() <= maxWidth ) {
         return in;
      }
      try {
         int fullWidth = in.getWidth();
         int fullHeight = in.getHeight();
         if( fullWidth > maxWidth ) {
            // factor is the target height that keeps the aspect ratio: 200x100 scaled to maxWidth
            // 50 gives 25.
            int factor = maxWidth * fullHeight / fullWidth;
            Image byWidth = Image.createImage(maxWidth,fullHeight);
            Graphics g = byWidth.getGraphics();
            // Nearest-neighbour pass across the width: for each target column, a one-pixel clip
            // lets through source column row*fullWidth/maxWidth, because the image is drawn
            // shifted by row minus that amount. Scaling 200 to 50, column 3 shows source column
            // 12.
            for( int row = 0; row < maxWidth; row++ ) {
               g.setClip(row,0,1,fullHeight);
               g.drawImage(in,row - ((row * fullWidth) / maxWidth),0,Graphics.LEFT | Graphics.TOP);
            }
            Image byHeight = Image.createImage(maxWidth,factor);
            g = byHeight.getGraphics();
            // Same trick vertically on the intermediate image, picking source row
            // col*fullHeight/factor for each of the factor output rows.
            for( int col = 0; col < factor; col++ ) {
               g.setClip(0, col, maxWidth, 1);
               g.drawImage(byWidth,0,col - (col * fullHeight) / factor, Graphics.LEFT | Graphics.TOP);
            }
            // the copy of a region (0 = no transform): MicroEmulator's copy of a whole mutable image is an AWT image whose own
            // size observer aborts its production (a NullPointerException "theConsumer is null" logged at each size read)
            Image ret = Image.createImage(byHeight, 0, 0, maxWidth, factor, 0);
            return ret;
         }
      } catch( Throwable th ) {
         // on any error, keep the original
         return in;
      }
      return in;
   }
   
   public static void showScreenWithText(BaseScreen return_screen, String text, boolean wait) {
      showScreen(return_screen,text,wait,1);
   }
   
   /**
    * With wait set, this polls every 100 ms until the screen's component becomes null, blocking
    * the calling thread; interruptions are ignored.
    */
   public static void showScreen(BaseScreen return_screen, String text, boolean wait, int type) {
      return_screen.clearTitle();
      return_screen.showWithType(text,type);
      if( wait )
         while( return_screen.component!=null ) {
            try {
               Thread.sleep(100);
            } catch( Exception e ) {

            }
         }
   }
   
   /**
    * Draws a row of tiles, offset by the tick count, clipped to the bar.
    * 
    * @param tickCount_ If greater than zero, the tiles are offset the other way and the
    * drawn width is scaled by the tickCount_/w_ proportion.
    */
   public static void drawTiledImage(final int tickCount, Graphics g, int x, int y, int w, Image back, int h, int tickCount_, int w_) {
      // count is the number of whole tiles in w. The clip spans count tiles, scaled by
      // tickCount_/w_ when tickCount_ is positive: 4 tiles of 10 pixels with tickCount_ 30 and w_
      // 60 clip to 20 pixels.
      int iwidth = back.getWidth();
      int count = w / iwidth;
      int cx = g.getClipX(), cy = g.getClipY();
      int cw = g.getClipWidth(), ch = g.getClipHeight();
      int firstTileBase = tickCount % iwidth;
      int areaSpan = iwidth * count;
      if( tickCount_ > 0 ) {
         areaSpan = (areaSpan * tickCount_) / w_;
      }
      g.setClip(x, y, areaSpan, h);
      // Tiles are drawn from -1 to count, one extra on each side, so the clipped span stays
      // covered after shifting by tickCount mod iwidth.
      for( int i=-1; i<=count; i++ ) {
         g.drawImage(back, x + i * iwidth + firstTileBase * (tickCount_ > 0 ? -1 : 1), y, 0);
      }
      // Puts back the caller's clip saved before drawing.
      g.setClip(cx, cy, cw, ch);
   }
   
   public static int defaultIfZero(int t, int def) {
      return t==0 ? def : t;
   }

   /**
    * Returns the current screen from the given browser parent.
    */
   public static ListScreen getHostScreen(Object from) {
      // A result comes only from a Navigator whose current screen is a ListScreen; anything else,
      // including null, gives null.
      if( from instanceof Navigator ) {
         Navigator b = (Navigator)from;
         BaseScreen current = b.currentScreen;
         if( current instanceof ListScreen ) {
            return (ListScreen)current;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }
   
   /**
    * Inserts item into a vector ordered by ListItem.compareWith, with inDirection 1 or -1 choosing
    * the order and 0 meaning a plain append. afterRecord and beforeRecord bound a binary search;
    * if the vector is empty or either bound is at or past its end, the item is appended. Returns
    * the index where item was placed.
    */
   public static int insertSorted(Vector target, ListItem item, int inDirection, int afterRecord, int beforeRecord) {
      synchronized(target) {
         if( inDirection==0 || target.isEmpty() ) {
            target.addElement(item);
            return target.size()-1;
         }
         int max = Math.max(beforeRecord,afterRecord);
         if( max >= target.size() ) {
            // append to end to avoid the cost of sorting
            target.addElement(item);
            return target.size()-1;
         }
      }
      synchronized(target) {
         int searchLeft = afterRecord, searchRight = beforeRecord, currentRecord = 0;
         // Narrows the range until the midpoint equals searchLeft, that is, until the bounds are
         // adjacent or equal. With direction 1, an item comparing below the midpoint element moves
         // the left bound up to it; otherwise the right bound comes down.
         while( searchRight > searchLeft && (currentRecord = searchLeft + ((searchRight-searchLeft)/2)) != searchLeft ) {
            ListItem compareItem = (ListItem) target.elementAt(currentRecord);
            if( (inDirection==-1 && item.compareWith(compareItem) > 0) || (inDirection==1 && item.compareWith(compareItem) < 0) ) {
               searchLeft = currentRecord;
            } else {
               searchRight = currentRecord;
            }
         }
         int insertIndex = 0;
         ListItem leftItem = (ListItem) target.elementAt(searchLeft);
         ListItem rightItem = (ListItem) target.elementAt(searchRight);
         // The final position is chosen from the two bounds: at searchLeft, just after
         // searchRight, or else just after the last midpoint.
         if( (inDirection==-1 && item.compareWith(leftItem) <= 0) || (inDirection==1 && item.compareWith(leftItem) >= 0) ) {
            insertIndex = searchLeft;
         } else if( (inDirection==-1 && item.compareWith(rightItem) >= 0) || (inDirection==1 && item.compareWith(rightItem) <= 0) ) {
            insertIndex = searchRight+1;
         } else {
            insertIndex = currentRecord+1;
         }
         target.insertElementAt(item,insertIndex);
         return insertIndex;
      }
   }

   /**
    * Two nulls are equal; with exactly one null, equals is never called.
    */
   public static boolean equalsSafe(Object a, Object b) {
      if( a==b ) {
         return true;
      }
      if( a==null || b==null ) {
         return false;
      }
      return a.equals(b);
   }

   /**
    * Reads a class-path resource into a vector of lines, dropping lines that start with # and
    * removing carriage returns; a missing resource gives an empty vector. The name is resolved
    * through String's class, so a name without a leading slash is taken relative to that class's
    * package.
    */
   public static Vector loadLines(String from) {
      Vector lines = new Vector();
      Class c = "".getClass();
      InputStream s = c.getResourceAsStream(from);
      if( s == null ) {
         return lines;
      }
      InputStreamReader reader;
      try {
         // Falls back to the platform default encoding if UTF-8 is not supported.
         reader = new InputStreamReader(s,"UTF-8");
      } catch( Exception e ) {
         reader = new InputStreamReader(s);
      }
      StringBuffer line = new StringBuffer();
      try {
         char c1;
         // read returns -1 at end of input, which the cast to char turns into 0xFFFF.
         while( (char)0xFFFF != (c1=(char)reader.read()) ) {
            // A # counts only at the start of a line; the rest of that line, including its
            // newline, is skipped, so no empty entry is added.
            if( c1=='#' && line.length()==0 ) {
               // comment line
               while( c1!='\n' && c1!=0xFFFF ) {
                  c1=(char)reader.read();
               }
            } else if( c1=='\n' ) {
               // newline
               lines.addElement(line.toString());
               line.delete(0,line.length());
            } else if( c1=='\r' ) {
               // ignore carriage returns
            } else {
               line.append(c1);
            }
         }
      } catch( Exception e ) {
         
      }
      // the last line may have no newline
      if( line.length() > 0 ) {
         lines.addElement(line.toString());
      }
      return lines;
   }
}
