/*
 * Shows the contacts list and imports the phone's own contacts into it through a PIM reader. To
 * import, importMarker goes to runInBackground and is handled in runAction. runAction indexes the
 * existing entries, opens the reader with this screen as receiver, and blocks on a signal object
 * while each record comes in through onInfo and is merged into a matching entry or added. The same
 * screen also serves as a single-contact picker (pickFor), a multi-contact picker (pickContacts),
 * or a source for a pending sync. Those modes decide which commands addCommands offers and where
 * control goes once an import ends.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ContactsList extends ItemListScreen implements UiCallback, InfoCallback {

    /**
     * Assigned by the private constructor, which only getInstance calls, so at most one list
     * exists.
     */
    public static ContactsList instance;
    // Marks the phone-contacts import action
    private static final Object importMarker = new Object();

    private Command writeEmailCommand;
    private Command selectCommand;
    private Command separatorCommand5;
    private Command importCommand;

    /**
     * Maps each entry's field 1 (email) and field 2 (full name) to the entry, only while an import
     * runs and only if memory allowed building it; when null, onInfo matches through
     * findMatchingItem instead.
     */
    private Hashtable nameIndex;
    /**
     * Set while one contact is being picked; its validate decides whether Select is offered, and
     * notifyResult receives the chosen entry's five fields.
     */
    private AccountCallback pickerListener;
    /**
     * Set while several contacts are being picked; it receives every marked entry at once.
     */
    private VectorListener multiPicker;
    private int importedCount;
    private int mergedCount;
    /**
     * When set, showOnDisplay starts an import at once, and the whole list is then serialized to
     * this receiver by saveContacts, which clears the field.
     */
    public DataReceiver pendingSync;
    /**
     * When set, imported records go to this callback instead of the list, and it is notified once
     * the import finishes or cannot start.
     */
    public InfoCallback delegate;

    private ContactsList() {
        super(Strings.get("Contacts"), -1);
        instance = this;
        this.defaultCommand = new Command(Strings.get("Open"), 1, 1);
        this.writeEmailCommand = new Command(Strings.get("Write email"), 1, 2);
        // Its priority is five below the back command's, and the import command takes one above
        // that, so Import sorts directly next to this separator.
        this.separatorCommand5 = new Command("-", 1, this.backCommand2.getPriority() - 5);
        // importCommand stays null on devices without PIM support.
        this.importCommand = (PimReaderProvider.isPimSupported()) ? new Command(Strings.get("Import"), 1,
                this.separatorCommand5.getPriority() + 1) : null;
        this.selectCommand = new Command(Strings.get("Select"), 1, 0);
        ContactHandler.ensureInstance();
    }

    public static synchronized ContactsList getInstance() {
        // synchronized so two callers cannot both see a null instance and build two lists.
        return (instance != null) ? instance : new ContactsList();
    }

    @Override
    public final PropertyHolder createItemAt(int idx) {
        return new ContactEntry(idx);
    }

    @Override
    public final void onInfo(String fullName, String email, String mobilePhone, String officePhone, String homePhone) {
        // A record with any null field is dropped whole, so the delegate and the list only ever
        // see five non-null strings.
        if (fullName == null || email == null || officePhone == null || mobilePhone == null || homePhone == null) {
            return;
        }
        if (this.delegate != null) {
            this.delegate.onInfo(fullName, email, mobilePhone, officePhone, homePhone);
            return;
        }
        // Field codes used throughout: 1 email, 2 full name, 3 mobile, 4 home, 5 office phone.
        ContactEntry srcContact = new ContactEntry(-1);
        srcContact.setString((byte) 2, fullName);
        srcContact.setString((byte) 1, email);
        srcContact.setString((byte) 3, mobilePhone);
        srcContact.setString((byte) 5, officePhone);
        srcContact.setString((byte) 4, homePhone);
        ContactEntry destContact = null;
        if (this.nameIndex == null) {
            destContact = (ContactEntry) findMatchingItem(srcContact);
        } else {
            // Name is tried before email; e.g. a record named "Ann" whose name is not indexed but
            // whose email equals an existing entry's field 1 is merged into that entry.
            if (!TextUtil.isEmpty(fullName)) {
                destContact = (ContactEntry) this.nameIndex.get(fullName);
            }
            if (destContact == null && !TextUtil.isEmpty(email)) {
                destContact = (ContactEntry) this.nameIndex.get(email);
            }
        }
        if (destContact == null) {
            // No match: the record becomes a new entry and counts as imported; a match is
            // overwritten with copyFrom, written back with storeItem and counts as merged.
            addItem(srcContact);
            this.importedCount++;
        } else {
            destContact.copyFrom(srcContact);
            storeItem(destContact, true);
            this.mergedCount++;
        }
        // The label shows the running total of both counts, e.g. 3 imported and 2 merged shows
        // (5).
        setLabel(new StringBuffer().append(Strings.get("Importing phone contacts")).append(" (")
                .append(this.importedCount + this.mergedCount).append(")").toString());
    }

    @Override
    public final void runAction(Object action) {
        if (action == importMarker) {
            // Without PIM support, or without a reader, releaseWaiters still answers a pending
            // sync and wakes a waiting delegate.
            if (!PimReaderProvider.isPimSupported()) {
                releaseWaiters();
                return;
            }
            // This object is passed both to the reader and to the progress screen; the import
            // thread later waits on it, and that wait ends only when something notifies it.
            Object sigObj = new Object();
            PhoneBookReader reader = PimReaderProvider.getPimProvider();
            if (reader == null) {
                releaseWaiters();
                return;
            }
            this.importedCount = 0;
            this.mergedCount = 0;
            System.gc();
            // The index is built only when freeMemory exceeds 100 per entry; e.g. 500 entries need
            // more than 50,000, otherwise lookups go through findMatchingItem.
            if (MORANGE.instance.freeMemory > this.items.size() * 100) {
                this.nameIndex = new Hashtable();
                synchronized (this.items) {
                    for (int k = 0; k < this.items.size(); k++) {
                        ContactEntry hashTableItem = (ContactEntry) this.items.elementAt(k);
                        String primaryName = hashTableItem.getString((byte) 1);
                        String secondaryName = hashTableItem.getString((byte) 2);
                        if (!TextUtil.isEmpty(primaryName)) {
                            // Both keys point at the same entry; when two entries share a key, the
                            // later one in the list replaces the earlier.
                            this.nameIndex.put(primaryName, hashTableItem);
                        }
                        if (!TextUtil.isEmpty(secondaryName)) {
                            this.nameIndex.put(secondaryName, hashTableItem);
                        }
                    }
                }
            }
            // The stores stay open for the whole import so storeItem can write from onInfo; every
            // path after this closes them again.
            store.openStores();
            reader.setReceiver(this, sigObj);
            showWithoutData(Strings.get("Preparing. Please be patient."));
            boolean opened = reader.open();
            clearTitle();
            if (!opened) {
                // reader.getStatus picks the error text out of PhoneBookReader.messages.
                showWithType(StreamUtil.getStringAt(PhoneBookReader.messages, reader.getStatus()), 1);
                store.closeStores();
                this.nameIndex = null;
                releaseWaiters();
                return;
            }
            showWithCallbackAndData(Strings.get("Importing phone contacts"), null, sigObj);
            // The reader is started while this thread holds the monitor, so a notify from the
            // reader cannot happen before wait releases it and be missed.
            synchronized (sigObj) {
                reader.start();
                try {
                    sigObj.wait();
                } catch (Exception e) {
                }
            }
            // Reached when the wait ends, including on an interrupt; the index is dropped so its
            // entries can be collected.
            store.closeStores();
            if (this.nameIndex != null) {
                this.nameIndex.clear();
                this.nameIndex = null;
            }
            reader.close();
            clearTitle();
            refreshIfCurrent();
            StringBuffer sb = new StringBuffer();
            // A nonzero status is shown to the user, but the steps after the import still run.
            if (reader.getStatus() != 0) {
                sb.append(StreamUtil.getStringAt(PhoneBookReader.messages, reader.getStatus())).append('\n');
                showWithType(sb.toString(), 0);
            }
            // A pending sync leaves the screen and is answered; the multi-picker leaves if the
            // list is still empty and otherwise shows it; a delegate is woken and then cleared.
            if (this.pendingSync != null) {
                goBack();
                saveContacts();
            } else if (this.delegate == null) {
                if (this.multiPicker != null) {
                    if (this.items.isEmpty()) {
                        goBack();
                    } else {
                        showOnDisplay();
                    }
                }
            } else {
                goBack();
                InfoCallback waiting = this.delegate;
                synchronized (waiting) {
                    waiting.notifyAll();
                }
                this.delegate = null;
            }
        } else {
            super.runAction(action);
        }
    }

    // When the phone book cannot be read, a backup still sends the list as it is
    // and a waiting reader (PageController) is let go without entries.
    private void releaseWaiters() {
        if (this.pendingSync != null) {
            saveContacts();
        }
        InfoCallback waiting = this.delegate;
        if (waiting != null) {
            this.delegate = null;
            synchronized (waiting) {
                waiting.notifyAll();
            }
        }
    }

    @Override
    public final void addCommands(Vector cmds) {
        // Open is removed first and added back only in normal mode, so it never appears twice.
        cmds.removeElement(this.defaultCommand);
        // In any picking or active mode, Add and Open are hidden, and Select appears only when the
        // active mode is the select command.
        if (this.activeMode != null || this.pickerListener != null || this.multiPicker != null) {
            cmds.removeElement(this.addCommand);
            cmds.removeElement(this.defaultCommand);
            if (this.activeMode == this.selectCommand) {
                addCommandSorted(cmds, this.selectCommand);
            }
        } else {
            addCommandSorted(cmds, this.separatorCommand5);
            addCommandSorted(cmds, this.importCommand);
            addCommandSorted(cmds, this.defaultCommand);
        }
        // Per-entry commands are added only for a selected entry while no mode is active.
        if (getSelectedItem2() != null && this.activeMode == null) {
            ContactEntry selectedContact = selectedContact();
            if (this.pickerListener != null) {
                cmds.removeElement(this.defaultCommand);
                // In single-pick mode, Select is offered only if the listener accepts this entry's
                // five fields, and no email command is added.
                if (this.pickerListener.validate(selectedContact.getString((byte) 1), selectedContact.getString((byte) 2), selectedContact.getString((byte) 3), selectedContact.getString((byte) 4), selectedContact.getString((byte) 5))) {
                    addCommandSorted(cmds, this.selectCommand);
                    return;
                }
                return;
            }
            // Write email needs an active component registered as "EmailInterface" and an entry
            // with a non-empty email.
            ContactCallback contactCallback = (ContactCallback) ComponentRegistry.lookup("EmailInterface");
            if (contactCallback == null || !contactCallback.isActive()) {
                return;
            }
            if (!TextUtil.isEmpty(selectedContact.getString((byte) 1))) {
                addCommandSorted(cmds, this.writeEmailCommand);
            }
        }
    }

    private ContactEntry selectedContact() {
        return (ContactEntry) getSelectedItem2();
    }

    public final void pickFor(AccountCallback listener) {
        super.setTitleText(Strings.get("Select a contact"));
        this.pickerListener = listener;
        // A listener that is itself a screen is made the previous state; any other listener gets
        // the list shown directly.
        if (listener instanceof BaseScreen) {
            setPreviousState((BaseScreen) listener);
        } else {
            showOnDisplay();
        }
    }

    public final void pickContacts(VectorListener listener) {
        super.setTitleText(Strings.get("Select contacts"));
        this.multiPicker = listener;
        showOnDisplay();
    }

    /**
     * Returns false and stays on the list when nothing is marked, no entry is selected, or the
     * listener rejects the entry.
     */
    private boolean selectContact() {
        if (this.multiPicker != null) {
            Vector selectedItems = new Vector();
            synchronized (this.items) {
                for (int k = 0; k < this.items.size(); k++) {
                    ContactEntry hashTableItem = (ContactEntry) this.items.elementAt(k);
                    if (hashTableItem.isMarked()) {
                        selectedItems.addElement(hashTableItem);
                    }
                }
            }
            if (selectedItems.isEmpty()) {
                return false;
            }
            // The listener is kept in a local because goBack nulls the field before onItems is
            // called.
            VectorListener listener = this.multiPicker;
            this.multiPicker = null;
            clearActiveMode();
            goBack();
            listener.onItems(selectedItems);
            return true;
        }
        ContactEntry contact = selectedContact();
        if (contact == null) {
            return false;
        }
        // validate is checked again here because a click in picker mode reaches this method
        // without going through the Select command.
        if (this.pickerListener == null || !this.pickerListener.validate(contact.getString((byte) 1), contact.getString((byte) 2), contact.getString((byte) 3), contact.getString((byte) 4), contact.getString((byte) 5))) {
            return false;
        }
        this.pickerListener.notifyResult(contact.getString((byte) 1), contact.getString((byte) 2), contact.getString((byte) 3), contact.getString((byte) 4), contact.getString((byte) 5));
        this.pickerListener = null;
        goBack();
        return true;
    }

    private void askImport() {
        // The dialog carries importMarker as its payload; confirming it comes back to
        // onCustomCommand as a MenuItem of type 2 with that payload.
        showWithData(new StringBuffer().append(Strings.get("Import phone contacts?")).append("\n")
                .append(Strings.get("It may take 1 to 5 minutes if you have more than 100 contacts.")).toString(), 12,
                importMarker);
    }

    @Override
    public final void goBack() {
        // Leaving always ends both picking modes and clears the search filter, so the next visit
        // starts in plain list mode.
        super.setTitleText(Strings.get("Contacts"));
        this.pickerListener = null;
        this.multiPicker = null;
        applyFilter(null);
        super.goBack();
    }

    @Override
    public final void showOnDisplay() {
        super.showOnDisplay();
        if (PimReaderProvider.isPimSupported()) {
            // A waiting sync or delegate starts the import at once with no question asked.
            if (this.pendingSync != null || this.delegate != null) {
                runInBackground(importMarker);
            } else if (this.items.isEmpty() && (this.pickerListener != null || this.multiPicker != null || !ConfigStore.loadConfig("CNTC_ASKED_FOR_IMPORT").equals("1"))) {
                askImport();
                ConfigStore.saveConfig("CNTC_ASKED_FOR_IMPORT", "1");
            }
        }
        if (this.multiPicker != null) {
            // Entering select mode makes addCommands offer only Select while contacts are marked.
            setActiveMode(this.selectCommand);
        }
    }

    @Override
    public final boolean supportsSearch() {
        return true;
    }

    public final String getFilterText() {
        return getFilter().query;
    }

    @Override
    public final void onItemClick(PropertyHolder item) {
        // In single-pick mode a click picks the entry instead of opening it.
        if (this.pickerListener != null) {
            selectContact();
        } else {
            onItemSelected(item);
        }
    }

    @Override
    public final void onItemSelected(PropertyHolder item) {
        if (item != null && (item instanceof ContactEntry)) {
            ContactScreen.show((ContactEntry) item);
        }
    }

    @Override
    public final boolean onCustomCommand(Command command) {
        if (command == this.writeEmailCommand) {
            emailContact(selectedContact());
        } else if (command == this.selectCommand) {
            selectContact();
        } else if (command instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) command;
            if (menuItem.type == 2 && menuItem.payload == importMarker) {
                runInBackground(importMarker);
                return true;
            }
            return false;
        } else if (command == this.importCommand) {
            askImport();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void onInit() {
        new ContactEditScreen().setContact(null);
    }

    /**
     * Returns the existing match and leaves it unchanged, or adds the given contact and returns
     * null.
     */
    public final ContactEntry findOrAdd(ContactEntry contact) {
        ContactEntry existing = (ContactEntry) findMatchingItem(contact);
        if (existing == null) {
            addItem(contact);
        }
        return existing;
    }

    public final ContactEntry findByEmail(String email) {
        if (TextUtil.isEmpty(email)) {
            return null;
        }
        synchronized (this.items) {
            for (int k = 0; k < this.items.size(); k++) {
                ContactEntry contact = (ContactEntry) this.items.elementAt(k);
                // Email is compared without case, and the first entry in list order wins.
                if (TextUtil.equalsIgnoreCase(contact.getString((byte) 1), email)) {
                    return contact;
                }
            }
            return null;
        }
    }

    @Override
    public final void deleteItem(PropertyHolder item, boolean flag) {
        if (item == null || !(item instanceof ContactEntry)) {
            return;
        }
        ContactEntry contact = (ContactEntry) item;
        // The entry is removed from storage before it is removed from the list.
        removeFromStore(contact);
        removeItem(contact);
        if (flag) {
            TextUtil.isEmpty(contact.getString((byte) 0));
        }
    }

    @Override
    public final void onConnected() {
    }

    @Override
    public final void onDisconnected() {
    }

    public static void emailContact(ContactEntry contact) {
        if (contact == null) {
            return;
        }
        ContactCallback emailInterface = (ContactCallback) ComponentRegistry.lookup("EmailInterface");
        if (emailInterface == null || !emailInterface.isActive()) {
            return;
        }
        // Only the email and full name are passed, with the remaining arguments null.
        emailInterface.onItemReady(contact.getString((byte) 1), contact.getString((byte) 2), null, null, null, null, true);
    }

    public final void saveContacts() {
        byte[] output;
        DataReceiver handler = this.pendingSync;
        if (handler == null) {
            return;
        }
        // The field is cleared before writing, so a second call does nothing, even when writing
        // the count fails and the receiver gets no data.
        this.pendingSync = null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        synchronized (this.items) {
            try {
                // The format is the entry count as a short, then each entry written in
                // ContactEntry.fieldOrder.
                StreamUtil.writeShort(bo, (short) this.items.size());
            } catch (Exception e) {
                MORANGE.logMessage(new StringBuffer().append("GCB: ").append(e).toString());
                return;
            }
            for (int k = 0; k < this.items.size(); k++) {
                ((ContactEntry) this.items.elementAt(k)).writeTo(bo, ContactEntry.fieldOrder);
            }
        }
        output = bo.toByteArray();
        // The receiver is called after the lock on items is released.
        handler.onData(output);
        try {
            bo.close();
        } catch (Exception e2) {
        }
    }

    @Override
    public final String getTitle2() {
        return Strings.get("Contact");
    }

    @Override
    public final void onSelect(String displayText) {
        reset();
        // The list is reset before a DualRecordStore named "MoContact" with the given text becomes
        // its store.
        super.setStore(new DualRecordStore("MoContact", displayText));
    }

    @Override
    public final void showSettings() {
    }
}
