/*
 * Shows a command screen for one FileItem, titled by its string slot 1 and its icon, and passes
 * each command to the MoSpaceBrowser singleton. The email, fetch and properties commands are the
 * browser's own shared objects, so onCustomCommand matches them by identity. Delete is local to
 * this screen and first shows a confirmation through showWithType. MenuItem commands of type 2 or
 * 3 are then handled here, and goBack clears the item so later actions do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class MoSpaceFileScreen extends ListScreen {
   private FileItem item;
   private Command fetchCommand;
   private Command emailCommand;
   private Command propertiesCommand;
   private Command deleteCommand;

   public MoSpaceFileScreen(FileItem item) {
      super(item.getString((byte)1), item.getIcon(), false);
      this.item = item;
      MoSpaceBrowser browser = MoSpaceBrowser.getInstance();
      this.fetchCommand = browser.fetchCommand;
      this.emailCommand = browser.emailCommand;
      this.propertiesCommand = browser.propertiesCommand;
      // The priority is one above properties, so Delete sorts right after it. The constructor
      // needs propertiesCommand to be non-null here.
      this.deleteCommand = new Command(Strings.get("Delete"), 1, this.propertiesCommand.getPriority() + 1);
   }

   public final void addCommands(Vector cmdVector) {
      // The browser may leave email or fetch unset, so each is added only when present. Properties
      // and delete are always added.
      if (this.emailCommand != null) {
         this.addCommandSorted(cmdVector, this.emailCommand);
      }

      if (this.fetchCommand != null) {
         this.addCommandSorted(cmdVector, this.fetchCommand);
      }

      this.addCommandSorted(cmdVector, this.propertiesCommand);
      this.addCommandSorted(cmdVector, this.deleteCommand);
   }

   public final boolean onCustomCommand(Command cmd) {
      if (cmd == this.emailCommand) {
         MoSpaceBrowser.getInstance().emailEntry(this.item);
      } else if (cmd == this.fetchCommand) {
         // The item is saved first because goBack sets this.item to null before fetch runs.
         FileItem current = this.item;
         this.goBack();
         MoSpaceBrowser.getInstance().fetch(current);
      } else if (cmd == this.propertiesCommand) {
         MoSpaceBrowser.getInstance();
         MoSpaceBrowser.showProperties(this, this.item);
      } else {
         // Commands other than delete: a MenuItem of type 2 deletes the item and leaves the
         // screen. Type 3 is consumed with no action. Anything else returns false so the caller
         // can handle it.
         if (cmd != this.deleteCommand) {
            if (cmd instanceof MenuItem) {
               switch (((MenuItem)cmd).type) {
                  case 2:
                     MoSpaceBrowser.getInstance().deleteItem(this.item, true);
                     this.goBack();
                     return true;
                  case 3:
                     return true;
               }
            }

            return false;
         }

         // The item is null after goBack, and then no confirmation is shown.
         if (this.item != null) {
            this.showWithType(Strings.get("Confirm to delete?"), 12);
         }
      }

      return true;
   }

   public final void goBack() {
      super.goBack();
      this.item = null;
   }
}
