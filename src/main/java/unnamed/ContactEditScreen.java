/*
 * Edits one address-book contact through five labelled text fields. setContact loads a
 * ContactEntry, or null for a new contact, into the fields and shows the screen. The save command
 * copies the fields back, adds or stores the entry in the ContactsList singleton, tells
 * ContactScreen about the change and goes back. setContact must run before saving, because it sets
 * the isNew flag that chooses between adding and storing.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ContactEditScreen extends ListScreen {
   private LinkWidget nameField;
   private LinkWidget emailField;
   private LinkWidget mobileField;
   private LinkWidget officeField;
   private LinkWidget homeField;
   private ContactEntry contact;
   /**
    * Set when setContact runs rather than read from contact later, because saveContact assigns
    * contact for a new entry; a retry after a failed first save of a new contact still adds
    * instead of storing.
    */
   private boolean isNew;

   public ContactEditScreen() {
      super("", null, false);
      // Each field is given the width of the widest of the five labels, measured in the list font.
      int labelWidth = TextUtil.maxWidth(new String[]{Strings.get("Name"), Strings.get("Email"), Strings.get("Mobile"), Strings.get("Office Tel."), Strings.get("Home Tel.")}, font);
      this.nameField = new LinkWidget(this, Strings.get("Name"), null, null, 100, 0, true, labelWidth);
      this.emailField = new LinkWidget(this, Strings.get("Email"), null, null, 100, 1, true, labelWidth);
      this.mobileField = new LinkWidget(this, Strings.get("Mobile"), null, null, 100, 3, true, labelWidth);
      this.officeField = new LinkWidget(this, Strings.get("Office Tel."), null, null, 100, 3, true, labelWidth);
      this.homeField = new LinkWidget(this, Strings.get("Home Tel."), null, null, 100, 3, true, labelWidth);
      this.appendItem(this.nameField);
      this.appendItem(this.emailField);
      this.appendItem(this.mobileField);
      this.appendItem(this.officeField);
      this.appendItem(this.homeField);
      this.setupItems();
   }

   public final void setContact(ContactEntry contact) {
      this.setTitleText(Strings.get(contact == null?"New Contact":"Edit Contact"));
      this.contact = contact;
      this.isNew = contact == null;
      String name = null;
      String email = null;
      String mobile = null;
      String office = null;
      String home = null;
      if(contact != null) {
         // Slot numbers do not follow field order: 2 is name, 1 email, 3 mobile, 5 office and 4
         // home; saveContact writes back with the same mapping.
         name = contact.getString((byte)2);
         email = contact.getString((byte)1);
         mobile = contact.getString((byte)3);
         office = contact.getString((byte)5);
         home = contact.getString((byte)4);
      }

      this.nameField.setText(name);
      this.emailField.setText(email);
      this.mobileField.setText(mobile);
      this.officeField.setText(office);
      this.homeField.setText(home);
      this.showOnDisplay();
   }

   private boolean saveContact() {
      try {
         if(this.contact == null) {
            // A new entry is created only on the first save; later saves reuse it.
            this.contact = new ContactEntry(-1);
         }

         this.contact.setString((byte)2, this.nameField.getText());
         this.contact.setString((byte)1, this.emailField.getText());
         this.contact.setString((byte)3, this.mobileField.getText());
         this.contact.setString((byte)5, this.officeField.getText());
         this.contact.setString((byte)4, this.homeField.getText());
         if(this.isNew) {
            ContactsList.getInstance().addItem(this.contact);
         } else {
            ContactsList.getInstance().storeItem(this.contact, true);
         }

         ContactsList.getInstance().refreshIfCurrent();
         return true;
      } catch (Exception e) {
         MORANGE.logMessage("SaveContact: " + e);
         this.showWithType(Strings.get("Could not save contact."), 1);
         return false;
      }
   }

   public final void addCommands(Vector commands) {
      addCommandSorted(commands, saveCommand);
   }

   public final boolean onCustomCommand(Command command) {
      if(command == saveCommand) {
         if(this.saveContact()) {
            ContactScreen.onContactChanged(this.contact);
            this.goBack();
         }

         // Returns true for the save command even when saving failed.
         return true;
      } else {
         return false;
      }
   }
}
