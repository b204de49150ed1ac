/*
 * A compose screen for writing, saving and sending one email. openWithMode fills an account
 * chooser, the recipient, subject and body fields and an attachment line, either from its
 * arguments or from a status-4 email (the status this screen saves drafts with), and then shows
 * the screen. A contact component found in ComponentRegistry under "ContactInterface" calls
 * validate and notifyResult. These add the picked address to the field held in focusedField and
 * record its name in recipientNames. Sending checks the recipients, then run builds a status-5
 * email on a new thread, stores it and passes it to the email list screen's sendRequest. The
 * unsavedChanges flag is set by any item change and cleared by a save, and it decides whether Back
 * asks to save a draft.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Implements Runnable so that building, storing and queuing the email in run happen on a separate
 * thread started by sendEmail.
 */
public final class ComposeEmailScreen extends ListScreen implements AccountCallback, ConnectListener, Runnable {
    /**
     * Created only when no original message is shown. Its selected option becomes the email's
     * field 3 in buildEmail.
     */
    private ChoiceField accountChoice;

    private LinkWidget toField;
    private LinkWidget ccField;
    private LinkWidget bccField;
    private LinkWidget subjectField;
    private LinkWidget bodyField;
    private TextItem originalItem;
    private TextItem attachmentsItem;
    /**
     * The field that the next contact-picker result is written into. Each command that opens the
     * picker sets it first, and notifyResult ignores it unless it is To, Cc or Bcc.
     */
    private LinkWidget focusedField;
    private Command addToCommand, addCcCommand, addBccCommand;
    private Command sendCommand, saveDraftCommand;
    /**
     * After a save this is replaced by the saved email when it was null or status 4. Repeated
     * saves therefore delete and replace the previous draft instead of piling up copies.
     */
    private Email sourceEmail;
    private Vector attachments;
    /**
     * Filled only by notifyResult and read by parseRecipients. An address the user typed by hand
     * has no entry, so its EmailAddress gets a null name.
     */
    private Hashtable recipientNames = new Hashtable(); // addr string -> name string
    /**
     * Only the value 1 matters: after sending, run then updates the status of the received source
     * email.
     */
    private byte mode = 0;
    private boolean sendDirectly = true;
    private boolean unsavedChanges = false;

    public ComposeEmailScreen() {
        super(Strings.get("Compose Email"), null, false);
        sendCommand = new Command(Strings.get("Send"), Command.SCREEN, 1);
        saveDraftCommand = new Command(Strings.get("Save"), Command.SCREEN, 2);
        addToCommand = new Command(Strings.get("Add To"), Command.SCREEN, 3);
        addCcCommand = new Command(Strings.get("Add Cc"), Command.SCREEN, 4);
        addBccCommand = new Command(Strings.get("Add Bcc"), Command.SCREEN, 5);
    }

    /**
     * Opens the screen with mode 0, so sending never changes the source email's status.
     */
    public final void open(String to, String name, String cc, String subject,
                           Object textOrOriginalEmails, Vector bodyParts, Email sourceEmail, boolean sendDirectly) {
        openWithMode(to, name, cc, subject, textOrOriginalEmails, bodyParts,
                sourceEmail, (byte) 0, sendDirectly);
    }

    /**
     * @param sourceEmail the email being answered, or a draft being edited
     */
    public final void openWithMode(String to, String name, String cc,
                                   String subject, Object textOrOriginalEmails, Vector parts,
                                   Email sourceEmail, byte mode, boolean sendDirectly) {
        this.sendDirectly = sendDirectly;
        // Repainting stays suspended while the fields are built and appended, and resumes just
        // before the screen is shown.
        suspendRepaint(false);
        this.mode = mode;
        this.sourceEmail = sourceEmail;

        String bcc = null;
        // When the source is a draft, its Cc, Bcc and attachments override the cc argument and any
        // attachments already held.
        if ((sourceEmail != null) && (sourceEmail.getByte((byte) 0) == 4)) {
            // from a draft email to send.
            cc = sourceEmail.getCcText();
            bcc = sourceEmail.getBccText();
            this.attachments = sourceEmail.attachments;
        }

        String text = "";
        // A String argument is the body text. A Vector holds the original message's description at
        // index 0 and optional body text at index 1, and an empty description creates no original
        // item.
        if (textOrOriginalEmails instanceof String) {
            text = (String)textOrOriginalEmails;
        } else if (textOrOriginalEmails instanceof Vector) {
            Vector original = (Vector)textOrOriginalEmails;
            String desc = (String)original.elementAt(0);
            if (!TextUtil.isEmpty(desc)) {
                this.originalItem = new TextItem(this, desc);
            }
            if (original.size() > 1) {
                text = (String)original.elementAt(1);
            }
        }
        // Without an original message the user picks the sending account. The choices are the
        // user's stored address, if any, followed by each configured account's field 0.
        if (this.originalItem == null) {
            Vector accounts = EmailAccountList.getInstance().items;
            String theEmail = ConfigStore.loadConfig("EMAIL_" + MORANGE.instance.username);
            // the stored address of this user, if any, comes first
            int offset = 0;
            String[] allEmail;
            if (TextUtil.isEmpty(theEmail)) {
                // For example, a stored address and two accounts give an array of length 3: the
                // stored address at 0 and the accounts at 1 and 2 through offset 1.
                allEmail = new String[accounts.size()];
            } else {
                allEmail = new String[accounts.size() + 1];
                allEmail[0] = theEmail;
                offset = 1;
            }
          
            for (int i = 0; i < accounts.size(); i++) {
                EmailAccount acc = (EmailAccount)accounts.elementAt(i);
                allEmail[i+offset] = acc.getString((byte)0);
            }
            // With no address at all no chooser is created. A remembered index past the end falls
            // back to 0; for example, lastEmailBox 3 with three entries selects 0.
            if(allEmail.length>0){ 
                int selectedIndex = EmailListScreen.lastEmailBox < allEmail.length ? EmailListScreen.lastEmailBox : 0;
                this.accountChoice = new ChoiceField(this, Strings.get("Email account"), null,
                        allEmail, null, selectedIndex);
            }
        }
        if (TextUtil.isEmpty(text)) {
            text = "";
        }

        String[] titles = new String[] {
                Strings.get("To"), Strings.get("Cc"), Strings.get("Bcc"),
                Strings.get("Subject")
        };
        // One shared label width keeps the To, Cc, Bcc and Subject labels aligned.
        int labelWidth = TextUtil.maxWidth(titles, font);
        this.toField = new LinkWidget(this, Strings.get("To"), null, to,
                EmailListScreen.batchSize, 1, true, labelWidth);
        this.ccField = new LinkWidget(this, Strings.get("Cc"), null, cc,
                EmailListScreen.batchSize, 1, true, labelWidth);
        this.bccField = new LinkWidget(this, Strings.get("Bcc"), null, bcc,
                EmailListScreen.batchSize, 1, true, labelWidth);
        this.subjectField = new LinkWidget(this, Strings.get("Subject"),
                null, subject, EmailListScreen.batchSize, 0, true, labelWidth);
        this.attachmentsItem = new TextItem(this, "");
        this.bodyField = new LinkWidget(this, null, Strings.get("Email Body"), text,
                4, EmailListScreen.batchSize, 0, false, 0);

        // Must run after bodyField exists, because the greeting is only written into an empty
        // body.
        prefillGreeting(name);

        if (parts != null) {
            // Parts come as flat triples of reference, name and Integer size. Leftover elements
            // are dropped, so seven elements give two attachments.
            for (int i = 0; i < parts.size() / 3; i++) {
                String partRef = (String)parts.elementAt(3*i);
                String partName = (String)parts.elementAt(3*i+1);
                Integer size = (Integer)parts.elementAt(3*i+2);
                addAttachment(new EmailAttachment(partRef, partName, size.intValue()));
            }
        }
        // Called even when parts is null, so draft attachments are listed and an empty list hides
        // the line.
        refreshAttachments();

        // Empty Cc and Bcc start hidden. The Add Cc and Add Bcc commands make them visible.
        this.ccField.setVisible(!TextUtil.isEmpty(cc));
        this.bccField.setVisible(!TextUtil.isEmpty(bcc));

        // The account chooser, when present, comes first, followed by a placeholder row.
        if (this.accountChoice != null) {
            appendItem(accountChoice);
            addPlaceholder();
        }
        appendItem(this.toField);
        appendItem(this.ccField);
        appendItem(this.bccField);
        appendItem(this.subjectField);
        appendItem(this.attachmentsItem);
        addPlaceholder();
        appendItem(this.bodyField);
        // The original message follows the body under a separator row.
        if (this.originalItem != null) {
            addRow(new StringBuffer().append("--- ").append(
                    Strings.get("Original Message")).append(" ---\n").toString());
            appendItem(this.originalItem);
        }
        suspendRepaint(true);
        showOnDisplay();
    }

    /**
     * With an empty To field the contact picker is tried first, and this screen is shown only if
     * no picker takes over. The previous displayable is kept, with BaseScreen.display swapped for
     * its current screen. Otherwise the screen is shown and focus goes to the subject or the body.
     */
    public final void showOnDisplay() {
        if (TextUtil.isEmpty(this.toField.getText())) {                      
            this.previousState = MORANGE.instance.display.getCurrent();
            if (this.previousState == BaseScreen.display) {
                this.previousState = BaseScreen.display.currentScreen;
            }
            this.focusedField = this.toField;
            if (!checkContacts()){
            	super.showOnDisplay();
            }
        } else {
        	super.showOnDisplay();
            focusDefaultField();
        }
      
    }

    /**
     * Returns true only when a contact component is registered and its handleAccount accepts this
     * screen as the callback.
     */
    private boolean checkContacts() {
        ScreenListener contactListener = (ScreenListener)ComponentRegistry.lookup("ContactInterface");
        if (contactListener == null){
            return false;
        }
        return contactListener.handleAccount(this);
    }

    private void focusDefaultField() {
        // Focus goes to the subject while it is empty, otherwise to the body.
        selectItem(TextUtil.isEmpty(this.subjectField.getText()) ? this.subjectField : this.bodyField);
    }

    /**
     * Lists attachment names (field 1) joined by ";", for example "Attachments: a.jpg;b.pdf", and
     * hides the line when there are none. A layout pass follows in both cases because the line's
     * height changes.
     */
    private void refreshAttachments() {
        if ((attachments == null) || attachments.isEmpty()) {
            attachmentsItem.setText(null);
            attachmentsItem.setVisible(false);
        } else {
            attachmentsItem.setVisible(true);
            Vector temps = new Vector();
            for (int i = 0; i < attachments.size(); i++) {
                EmailAttachment attachment = (EmailAttachment)attachments.elementAt(i);
                temps.addElement(attachment.getString((byte) 1));
            }
            String str = new StringBuffer().append(Strings.get("Attachments")).append(": ")
                    .append(TextUtil.join(temps, ";")).toString();
            attachmentsItem.setText(str);
        }
        requestLayout();
    }

    private void addAttachment(EmailAttachment a) {
        if (attachments == null) {
            attachments = new Vector();
        }
        attachments.addElement(a);
        refreshAttachments();
    }

    /**
     * Registers this screen's six commands, including the inherited back command, through
     * addCommandSorted.
     */
    public final void addCommands(Vector v) {
        addCommandSorted(v, sendCommand);
        addCommandSorted(v, addToCommand);
        addCommandSorted(v, addCcCommand);
        addCommandSorted(v, addBccCommand);
        addCommandSorted(v, backCommand);
        addCommandSorted(v, saveDraftCommand);
    }

    private Vector parseRecipients(LinkWidget field) {
        Vector recipients = new Vector();
        ScreenListener contactListener = (ScreenListener)ComponentRegistry.lookup("ContactInterface");
        try {
            Tokenizer st = new Tokenizer(TextUtil.nullToEmpty(field.getText()), " ,;");
            while (st.hasMoreElements()) {
                String addr = st.nextToken();
                if (TextUtil.isEmpty(addr)) {
                    continue;
                }
                recipients.addElement(new EmailAddress(addr,
                        (String)this.recipientNames.get(addr)));
                if (contactListener != null) {
                    contactListener.handleMessage(null, addr, null, null, null, false);
                }
            }
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("getRecipientList: ").append(e).toString());
        }
        return recipients;
    }

    /**
     * Each call gets a new unique id. A reply takes the original id from the source, falling back
     * to the source's own id, and copies its field 3. Otherwise the chosen account is used and the
     * choice is saved. Returns null if anything throws.
     */
    private Email buildEmail(byte status) {
        try {
            Email email = new Email();
            email.setString((byte) 0, StreamUtil.nextUniqueId());
            if (this.originalItem != null) {
                String originalId = this.sourceEmail.getOriginalId();
                if (TextUtil.isEmpty(originalId)) {
                    originalId = this.sourceEmail.getString((byte) 0);
                }
                email.setOriginalId(originalId);
                email.setString((byte) 3, this.sourceEmail.getString((byte) 3));
            } else if ((accountChoice != null) && (accountChoice.getOptionCount() > 0) ) {
                int i = accountChoice.selectedIndex;
                if (i >= 0) {
                    email.setString((byte) 3, accountChoice.getOption(i));
                }
                // A changed account choice is stored in config and in lastEmailBox, so the next
                // compose preselects it.
                if (i != EmailListScreen.lastEmailBox) {
                    EmailListScreen.lastEmailBox = i;
                    ConfigStore.saveConfig(EmailListScreen.lastEmailBoxKey, String.valueOf(i));
                }
            }
            email.setByte((byte) 0, status);
            email.setTo(parseRecipients(this.toField));
            email.setCcList(parseRecipients(this.ccField));
            email.setBccList(parseRecipients(this.bccField));
            EmailBody body = new EmailBody();
            body.text = this.bodyField.getText();
            email.body = body;
            
            email.setString((byte) 1, this.subjectField.getText());
            email.setLong((byte) 0, System.currentTimeMillis());
            email.attachments = attachments;
            return email;
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("makeEmail: ").append(e).toString());
            return null;
        }
    }

    /**
     * At least one of To, Cc or Bcc must be filled, and attachments are refused in special mode
     * with a premium prompt. A direct send keeps the email list from repainting and makes it
     * return to the email screen. Otherwise this screen is left at once, before the worker thread
     * starts.
     */
    private void sendEmail() {
        if (TextUtil.isEmpty(this.toField.getText()) && TextUtil.isEmpty(this.ccField.getText())
                && TextUtil.isEmpty(this.bccField.getText())) {
            showWithType(Strings.get("Please fill in recipient address."), 1);
            return;
        }
        if (attachments != null && !(attachments.isEmpty())){
            if (MORANGE.instance.isSpecialMode()) {
                requirePremium(Strings.get("send Email attachments."));
                return;
            } 
        }
        if (this.sendDirectly) {
            EmailListScreen.getInstance().suspendRepaint(false);
            EmailListScreen.getInstance().setPreviousState(EmailScreen.getInstance());
        } else {
            goBack();
        }
        new Thread(this).start();
    }

    /**
     * The email is stored with status 5 before it is queued. The list's repainting resumes even
     * when building fails. A reply uses op code 2 with the parameters [originalId, email];
     * anything else uses op code 1 with [email].
     */
    public final void run() {
        Email email = null;
        try {
            email = buildEmail((byte) 5);
            saveEmail(email);
        } catch (Throwable t) {
            MORANGE.logMessage(new StringBuffer().append("FCE: ").append(t).toString());
        }
        if (this.sendDirectly) {
            EmailListScreen.getInstance().suspendRepaint(true);
        }
        if (email == null) {
            BaseScreen.display.currentScreen.showWithType(Strings.get("Sending failed") + ".", 1);
            return;
        }
        
        int opCode = 1;
        Vector params = new Vector();
        if (this.originalItem == null) {
            params.addElement(email);
        } else {
            opCode = 2;
            params.addElement(email.getOriginalId());
            params.addElement(email);
        }

        EmailListScreen.getInstance().sendRequest(email.getString((byte)0), (byte) opCode,
                params, 1);

        // In mode 1 a received source whose status is neither 4 nor 2 is set to status 2 and
        // stored as an update, not as a new item.
        if ((mode == 1) && (this.sourceEmail != null)
                && this.sourceEmail.isReceived()
                && (this.sourceEmail.getByte((byte)0) != 4)
                && (this.sourceEmail.getByte((byte)0) != 2)) {
            this.sourceEmail.setByte((byte) 0, (byte) 2);
            EmailListScreen.getInstance().storeItem(this.sourceEmail, false); // update existing
        }
    }

    /**
     * Stores the email as a new item and notifies the list. For a new message or a draft, the
     * previous draft is deleted and the saved email becomes the source, while a reply keeps its
     * source. Returns false when storing throws, leaving unsavedChanges set.
     */
    private boolean saveEmail(Email email) {
        try {
            EmailListScreen.getInstance().storeItem(email, true);
            EmailListScreen.getInstance().onNewEmail(email);
            if ((this.sourceEmail == null) || (this.sourceEmail.getByte((byte)0) == 4)) {
                if (this.sourceEmail != null) {
                    // replace the old draft.
                    EmailListScreen.getInstance().deleteItem(this.sourceEmail, false);
                }
                this.sourceEmail = email;
            }
            this.unsavedChanges = false;
            return true;
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("saveEmail: ").append(e).toString());
            return false;
        }
    }

    public final boolean onCustomCommand(Command c) {
        if (c == addToCommand) {
            this.focusedField = this.toField;
            checkContacts();
            return true;
        }
        if (c == addCcCommand) {
            this.focusedField = this.ccField;
            this.ccField.setVisible(true);
            checkContacts();
            return true;
        }
        if (c == addBccCommand) {
            this.focusedField = this.bccField;
            this.bccField.setVisible(true);
            checkContacts();
            return true;
        }
        // With unsaved changes, Back shows a type-14 prompt instead of leaving.
        if (c == backCommand) {
            if(unsavedChanges){
                showWithType(Strings.get("Save as draft?"), 14);
                return true;
            }
            goBack();
            return true;
        }
        if (c == sendCommand) {
            sendEmail();
            return true;
        }
        if (c == saveDraftCommand) {
            if (saveEmail(buildEmail((byte) 4))) {
                showWithType(Strings.get("Saved."), 0);
            } else {
                showWithType(Strings.get("Saving failed."), 1);
            }
            return true;
        }
        // Menu items of type 2 save a draft and leave only if the save succeeds. Type 3 leaves
        // without saving, and any other type is left unhandled.
        if ((c instanceof MenuItem)) {
            MenuItem mi = (MenuItem) c;
            if (mi.type == 2) {
                if (saveEmail(buildEmail((byte) 4))) {
                    goBack();
                } else {
                    showWithType(Strings.get("Saving failed."), 1);
                }
            } else if (mi.type == 3) {
                goBack();
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Writes "Hi " plus the name and "," on the first line, but only when the name is non-empty
     * and the body is still empty, so text the user typed is never overwritten.
     */
    private void prefillGreeting(String name) {
        if (name == null) {
            return;
        }
        String s;
        if (!TextUtil.isEmpty(name) && TextUtil.isEmpty(s = bodyField.getText())) {
            s = new StringBuffer().append(Strings.get("Hi ")).append(name).append(Strings.get(",")).append("\n").append(s).toString();
            bodyField.setText(s);
            requestLayout();
        }
       
    }

    /**
     * Any widget change marks the draft dirty. A save clears the flag again.
     */
    public final void fireItemChange(Widget item) {
        this.unsavedChanges = true;
        super.fireItemChange(item);
    }

    /**
     * Returns true only when the answer is no.
     */
    public final boolean confirm(boolean yes) {
    	if (!yes){
    		return true;
    	}
        return false;
    }

    /**
     * When formatDownLoad is true nothing is added. Otherwise the item becomes a new attachment
     * and the attachment line is refreshed.
     */
    public final void onConnect(String ref, String name, int size, boolean formatDownLoad) {  
        if (formatDownLoad){
        	return;	
        }
       
        addAttachment(new EmailAttachment(ref, name, size));
       
    }

    public final boolean validate(String email, String name, String mobile, String home,
            String office) {
        // The contact picker accepts a contact only if it has an email address.
        return !TextUtil.isEmpty(email);
    }

    /**
     * Records the contact's name for parseRecipients, then appends the address to the focused
     * recipient field with a comma, for example "a@x" becomes "a@x,b@y". The first To recipient
     * also prefills the greeting.
     */
    public final void notifyResult(String email, String name, String mobile, String home,
            String office) {
        if (TextUtil.isEmpty(email)) {
            return;
        }

        this.recipientNames.put(email, name);
        if ((this.focusedField == this.toField) || (this.focusedField == this.ccField)
                || (this.focusedField == this.bccField)) {
            String addr = this.focusedField.getText();
            if ((focusedField == this.toField) && TextUtil.isEmpty(addr)) {
                // greet the first recipient
                prefillGreeting(name);
            }
            String newAddr = TextUtil.isEmpty(addr) ? email : new StringBuffer().append(addr).append(",").append(email).toString();
            this.focusedField.setText(newAddr);
            requestLayout();
        }
        focusDefaultField();
    }
}
