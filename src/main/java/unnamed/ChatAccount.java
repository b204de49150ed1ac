/*
 * Models one chat account as a list item whose data sits in a ListEntry header, alongside a status
 * code and an errorCode that track login state. The header's byte field 0 is passed as the network
 * type, which ChatNetwork resolves to a name and icons; unknown types fall back to an empty name
 * or default images. write parses the header from bytes and readBytes serialises it again.
 * isSameAs, compareWith and matches compare, order and filter accounts by network byte,
 * identifying string and display name.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class ChatAccount extends PropertyHolder implements ByteBuffer {
   /**
    * Indexed by status: 0 offline, 1 login in progress, 2 online, 3 login failed, 4 disconnected
    * by the server.
    */
   public static final String[] statusLabels = new String[]{Strings.get("Offline"), Strings.get("Login in progress"), Strings.get("Online"), Strings.get("Login failed"), Strings.get("Disconnected by server.")};
   /**
    * Indexed by errorCode; an empty entry adds no detail to the failed-login label.
    */
   public static final String[] loginErrors;
   public int accountId = -1;
   /**
    * -1 means no override, so getDataId falls back to accountId.
    */
   private int overrideId = -1;
   public ListEntry header;
   public int status = 0;
   /**
    * Starts at 3, whose loginErrors entry is empty, so a failed login shows no detail until
    * another code is set.
    */
   public int errorCode = 3;
   public boolean showOffline = false;
   public Object tag;

   public static String getNetworkName(byte type) {
      ChatNetwork accountType;
      return (accountType = ChatNetwork.getByType(type)) == null ? "" : accountType.name;
   }

   public static Image getNetworkIcon(byte type) {
      ChatNetwork accountType;
      return (accountType = ChatNetwork.getByType(type)) == null ? ImageCache.placeholder : accountType.icon;
   }

   public ChatAccount(int accountId) {
      super(ChatAccounts.getInstance());
      this.accountId = accountId;
   }

   public ChatAccount(ListEntry header) {
      super(ChatAccounts.getInstance());
      this.header = header;
   }

   /**
    * True while logging in (1) or online (2); getIcon and getOverlayIcon then request the large
    * network icon, and every other state gets the small one.
    */
   public final boolean isConnecting() {
      return this.status == 2 || this.status == 1;
   }

   /**
    * Example: status 3 with errorCode 2 gives "Login failed: wrong password", while the default
    * errorCode 3 leaves just "Login failed". Status 0 reads "Loading" instead when this account is
    * the chat screen's chatsRoot.
    */
   public final String getStatusLabel() {
      String label = StreamUtil.getStringAt(statusLabels, this.status);
      if (this.status == 0 && ChatScreen.getInstance().chatsRoot == this) {
         label = Strings.get("Loading");
      }

      String error;
      if (this.status == 3 && !TextUtil.isEmpty(error = StreamUtil.getStringAt(loginErrors, this.errorCode))) {
         label = label + ": " + error;
      }

      return label;
   }

   /**
    * True when any bit of flags is set in the header's int field 0; header must be non-null.
    */
   public final boolean hasFlags(int flags) {
      return (this.header.getInt((byte)0) & flags) != 0;
   }

   public final void setIndex(int index) {
      this.accountId = index;
   }

   public final int getIndex() {
      return this.accountId;
   }

   public final void setDataId(int dataId) {
      this.overrideId = dataId;
   }

   /**
    * Example: accountId 4 with no override returns 4; after setDataId(9) it returns 9, and
    * setDataId(-1) brings back 4.
    */
   public final int getDataId() {
      return this.overrideId == -1 ? this.accountId : this.overrideId;
   }

   /**
    * Replaces header with the ListEntry parsed from bytes; null input keeps the current header,
    * and so does a parse failure, which is only logged.
    */
   public final void write(byte[] bytes) {
      if (bytes != null) {
         ByteArrayInputStream input = new ByteArrayInputStream(bytes);

         try {
            this.header = new ListEntry(input);
         } catch (Exception e) {
            MORANGE.logMessage("ChatAccount.setHeaderBytes: " + e);
         }
      }

   }

   /**
    * Writes the header, then the bytes 28 and 4, then the header's int field 0 (the same int
    * hasFlags tests). With no header the result is an empty array; on an error it is logged and
    * the bytes written so far are returned.
    */
   public final byte[] readBytes() {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(output);

      try {
         if (this.header != null) {
            this.header.writeHeader(output, 1);
            output.write(28);
            output.write(4);
            StreamUtil.writeInt(output, this.header.getInt((byte)0));
         }

         dataOutput.flush();
         dataOutput.close();
      } catch (Exception e) {
         MORANGE.logMessage("ChatAccount.getHeaderBytes: " + e);
      }

      return output.toByteArray();
   }

   public final void fill(byte[] bytes) {
   }

   public final byte[] toArray() {
      return ByteBuffer.emptyBuffer;
   }

   public int getKind() {
      return 0;
   }

   public static Image getAvatarIcon(byte type, boolean small) {
      ChatNetwork accountType;
      return (accountType = ChatNetwork.getByType(type)) == null ? (small ? ImageCache.loadIcon(ImageCache.defaultIconId) : ImageCache.get(ImageCache.defaultIconId)) : (small ? accountType.smallIcon : accountType.icon);
   }

   /**
    * Prefers the header's own image and otherwise falls back to the network avatar; returns null
    * when no header is set.
    */
   public Image getIcon() {
      Image image;
      return this.header == null ? null : ((image = this.header.getImage()) != null ? image : getAvatarIcon(this.header.getByte((byte)0), !this.isConnecting()));
   }

   public Image getOverlayIcon() {
      Image image;
      return (image = this.header.getImage()) == null ? null : getAvatarIcon(this.header.getByte((byte)0), !this.isConnecting());
   }

   public String getText(int column) {
      return column == 0 ? this.header.getDisplayName() : (column == 1 ? this.getStatusLabel() : "");
   }

   public final byte getTypeCode() {
      return 2;
   }

   /**
    * Two accounts match when their network byte is equal and their string field 0 is equal under
    * TextUtil.equalsOptionalCase with the flag true; both headers must be non-null.
    */
   public final boolean isSameAs(PropertyHolder other) {
      if (!(other instanceof ChatAccount)) {
         return false;
      } else {
         ChatAccount account;
         return (account = (ChatAccount)other).header.getByte((byte)0) == this.header.getByte((byte)0) && TextUtil.equalsOptionalCase(account.header.getString((byte)0), this.header.getString((byte)0), true);
      }
   }

   /**
    * Orders by display name with String.compareTo; item must be a ChatAccount or the cast throws.
    */
   public int compareWith(ListItem item) {
      ChatAccount account = (ChatAccount)item;
      return this.header.getDisplayName().compareTo(account.header.getDisplayName());
   }

   /**
    * An empty search, or any AccountAddMenu, always matches; a Byte search value also requires
    * this account's network byte to equal it before the superclass check runs.
    */
   public final boolean matches(AccountSearch search) {
      if (AccountSearch.isEmpty(search) || this instanceof AccountAddMenu) {
         return true;
      } else if (search.value instanceof Byte) {
         return this.header.getByte((byte)0) == ((Byte)search.value).byteValue() && super.matches(search);
      } else {
         return super.matches(search);
      }
   }

   static {
      String[] registrationMessages = new String[]{Strings.get("Registration succeeded!"), Strings.get("Wrong username and/or password"), Strings.get("Registration failed.")};
      loginErrors = new String[]{"", Strings.get("no password"), Strings.get("wrong password"), "", "", Strings.get("server busy"), Strings.get("need verification code")};
   }
}
