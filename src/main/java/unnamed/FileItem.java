/*
 * Holds one entry of a remote file listing, read from a stream by readFrom, with its path, name,
 * flags and size kept in PropertyHolder slots. setName also picks an icon from the extension, and
 * getIcon, getText, getSizeText and getFlags turn the slots into what a list row shows.
 * compareWith orders entries: the '..' entry and parent links first, then by rank, then folders
 * before files, then by name ignoring case.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class FileItem extends PropertyHolder {
   private Image icon;

   /**
    * Slot counts for each value type held through PropertyHolder: five strings, six ints, one byte
    * and one boolean.
    */
   public final byte stringCount() {
      return 5;
   }

   public final byte intCount() {
      return 6;
   }

   public final byte byteCount() {
      return 1;
   }

   public final byte booleanCount() {
      return 1;
   }

   public FileItem() {
      super(MoSpaceBrowser.getInstance());
      this.icon = ImageCache.fileIcon;
   }

   /**
    * Returns 1 for text-like names, 2 for image names and 0 for anything else, judged by the name
    * in string slot 1.
    */
   public final int getItemKind() {
      if(hasExtension(this.getString((byte)1), ".txt|.doc|.ini|.log|.cpp|.h|.java|.html|.php|.asp|.jsp|.dsw|.dsp|")) {
         return 1;
      } else {
         return hasExtension(this.getString((byte)1), ".jpg|.jpeg|.bmp|.tif|.gif|.png")?2:0;
      }
   }

   public final boolean isFolder() {
      // Bit 0 of the flags byte read in readFrom marks a folder.
      return (this.getByte((byte)0) & 1) != 0;
   }

   public final void readFrom(InputStream stream) {
      try {
         // Stream order: a byte-length UTF-8 path into string 0, one flags byte, two ints into int
         // slots 1 then 0, a short-length name passed through setName so the icon follows it, and
         // a byte-length string into slot 2. A read failure is logged and leaves the fields read
         // so far in place.
         this.setString((byte)0, TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(stream)));
         this.setByte((byte)0, (byte)stream.read());
         this.setInt((byte)1, StreamUtil.readIntFromStream(stream));
         this.setInt((byte)0, StreamUtil.readIntFromStream(stream));
         this.setName(TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(stream)));
         this.setString((byte)2, TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(stream)));
      } catch (Exception e) {
         MORANGE.logMessage("File.fromBytes: " + e);
      }

   }

   private static boolean hasExtension(String name, String extensions) {
      if(TextUtil.isEmpty(name)) {
         return false;
      } else {
         Tokenizer tokenizer = new Tokenizer(extensions, "|");

         do {
            if(!tokenizer.hasMoreElements()) {
               return false;
            }
         } while(!name.toLowerCase().endsWith(tokenizer.nextToken()));

         return true;
      }
   }

   public static Image iconForName(String name) {
      name = name.toLowerCase();
      // .doc and .xls are tested first, so they get their own icons even though .doc is also in
      // the text list.
      if(name.endsWith(".doc")) {
         return FileIconTable.get(FileIconTable.docIcon);
      } else if(name.endsWith(".xls")) {
         return FileIconTable.get(FileIconTable.xlsIcon);
      } else if(hasExtension(name, ".txt|.doc|.ini|.log|.cpp|.h|.java|.html|.php|.asp|.jsp|.dsw|.dsp|")) {
         return FileIconTable.get(FileIconTable.txtIcon);
      } else {
         return hasExtension(name, ".jpg|.jpeg|.bmp|.tif|.gif|.png")?FileIconTable.get(FileIconTable.imgIcon):ImageCache.get(ImageCache.unknownIcon);
      }
   }

   public final void setName(String name) {
      this.setString((byte)1, name);
      this.icon = iconForName(name);
   }

   public final String getTypeName() {
      return this.isFolder()?Strings.get("Folder"):Strings.get("File");
   }

   public final byte getRank() {
      String path;
      // Rank 1 when the path is non-empty and has no '/' or ':' past its first character (indexOf
      // gives 0 or -1), otherwise 2: 'docs' and '/docs' rank 1, while 'a/b' and an empty path rank
      // 2.
      return !TextUtil.isEmpty(path = this.getString((byte)0)) && path.indexOf(47) <= 0 && path.indexOf(58) <= 0?(byte)1:(byte)2;
   }

   public final boolean isFile() {
      return !this.isFolder();
   }

   public final int compareWith(ListItem item) {
      if(this.getString((byte)1).equals("..")) {
         return -1;
      } else {
         FileItem other = (FileItem)item;
         boolean parentLink = this.isParentLink();
         if(parentLink != other.isParentLink()) {
            return parentLink?-1:1;
         } else {
            byte rank = this.getRank();
            byte otherRank = other.getRank();
            if(rank != otherRank) {
               return rank - otherRank;
            } else {
               byte flags = this.getByte((byte)0);
               byte otherFlags = other.getByte((byte)0);
               // Folders sort before files, then by name
               return (flags & 1) != (otherFlags & 1)?-((flags & 1) - (otherFlags & 1)):TextUtil.compareIgnoreCase(this.getString((byte)1), other.getString((byte)1));
            }
         }
      }
   }

   public final boolean isParentLink() {
      return TextUtil.equalsIgnoreCase(this.getString((byte)3), ".");
   }

   public final Image getIcon() {
      // An empty string slot 2 takes the first branch, so such an entry shows this icon even when
      // it is a folder or '..'.
      if(TextUtil.isEmpty(this.getString((byte)2))) {
         return FileIconTable.get(FileIconTable.mospaceIcon);
      } else if(this.getString((byte)1).equals("..")) {
         return ImageCache.get(ImageCache.parentIcon);
      } else if(this.isFolder()) {
         return ImageCache.get(ImageCache.folderIcon);
      } else {
         return this.icon;
      }
   }

   public final String getText(int column) {
      return column == 0 ? this.getString((byte)1) : "";
   }

   public final String getSizeText() {
      return this.isFolder()?"":StreamUtil.toKilobytesCeil(this.getInt((byte)0)) + "KB";
   }

   public final byte getFlags() {
      return (byte)(TextUtil.isEmpty(this.getString((byte)2))?2:1);
   }
}
