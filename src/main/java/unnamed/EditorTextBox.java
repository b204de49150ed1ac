/*
 * A text editor screen that shows itself when given a callback and lets the user edit, copy,
 * paste, clear, or insert smileys and common phrases. On OK it restores the prior screen and
 * passes the text to the callback. setCallback records the screen that was current, and
 * restoreReturnScreen later brings it back, so returnScreen links showing and closing. Pickers
 * report through onResults, which inserts at the caret position saved when the picker opened.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class EditorTextBox extends TextBox implements CommandListener, ResultCallback {

   /**
    * Static, so text copied in one editor can be pasted in any later one; Paste is added at
    * construction only when this holds text.
    */
   public static String clipboard = null;
   
   /**
    * Screen to return to when finished.
    */
   public Object returnScreen;
   
   /**
    * Receives the edited string together with callbackData on OK, then is set to null after that
    * single use.
    */
   public ValueSink callback;
   
   public Object callbackData;

   public Command okCommand;
   public Command backCommand;
   public Command copyCommand;
   public Command pasteCommand;
   public Command clearCommand;
   public Command smileysCommand;
   public Command phrasesCommand;

   /**
    * Caret position saved before opening a picker, or -1 when
    * the caret is in an unknown position. 
    */
   private int caretPosition = -1;

   private Ticker ticker;

   public EditorTextBox(String title, String text, int maxSize) {
      this(title,text,maxSize,0);
   }
   
   public EditorTextBox(String title, String text, int maxSize, int constraints) {
      this(title,text,maxSize,constraints,null);
   }
   
   public EditorTextBox(String title, String text, int maxSize, int constraints, Object callbackData) {
      super(title,text,maxSize,constraints);
      this.callbackData = callbackData;
      
      okCommand = new Command(Strings.get("OK"), Command.OK, 0);
      smileysCommand = new Command(Strings.get("Smileys"),Command.SCREEN,1);
      phrasesCommand = new Command(Strings.get("Common phrases"),Command.SCREEN,2);
      copyCommand = new Command(Strings.get("Copy"),Command.SCREEN,3);
      pasteCommand = new Command(Strings.get("Paste"),Command.SCREEN,4);
      clearCommand = new Command(Strings.get("Clear"),Command.SCREEN,5);
      backCommand = new Command(Strings.get("Back"),Command.SCREEN,6);

      addCommand(okCommand);
      addCommand(backCommand);
      // Copy is only offered for non-password fields, so masked text never reaches the clipboard.
      if( (constraints & TextField.PASSWORD)==0 ) {
         addCommand(copyCommand);
      }
      // Decided once at construction; a later Copy adds Paste on the spot.
      if( !TextUtil.isEmpty(clipboard) ) {
         addCommand(pasteCommand);
      }
      addCommand(clearCommand);
      setCommandListener(this);
   }
   
   /**
    * Shows or hides the smileys/common phrases commands.
    */
   public EditorTextBox showExtraCommands(boolean b) {
      if( b ) {
         addCommand(smileysCommand);
         if( ChatPhrases.hasPhrases() ) {
            addCommand(phrasesCommand);
         }
      } else {
         removeCommand(smileysCommand);
         removeCommand(phrasesCommand);
      }
      return this;
   }
   
   public static void setClipboard(String b) {
      clipboard = b;
   }

   public final void commandAction(final Command c, final Displayable d) {
      if( c==okCommand ) {
         // The repaint host is the return screen itself if it is a ListScreen, otherwise one found
         // from it; suspendRepaint(false) comes before the switch and callback,
         // suspendRepaint(true) after.
         final ListScreen host = (returnScreen instanceof ListScreen) ? (ListScreen)returnScreen : StreamUtil.getHostScreen(returnScreen);
         if( host!=null ) {
            host.suspendRepaint(false);
         }
         // The previous screen is restored before the callback runs, so a screen the callback
         // shows is not then replaced by the restore.
         restoreReturnScreen();
         callback.setValue(getString(),callbackData);
         callback = null;
         if( host!=null ) {
            host.suspendRepaint(true);
         }
      } else if( c==backCommand ) {
         restoreReturnScreen();
      } else if( c==copyCommand ) {
         if( !TextUtil.isEmpty(getString()) ) {
            clipboard = TextUtil.nullToEmpty(getString());
            if( !TextUtil.isEmpty(clipboard) ) {
               addCommand(pasteCommand);
            }
         }
      } else if( c==pasteCommand ) {
         insertText(TextUtil.nullToEmpty(clipboard),getCaretPosition());
      } else if( c==clearCommand ) {
         setString("");
      } else if( c==smileysCommand ) {
         // The picker takes over the display, so the caret is saved here for onResults to use once
         // a choice comes back.
         caretPosition = getCaretPosition();
         Smiley.showSmileyPicker(this);
      } else if( c==phrasesCommand ) {
         caretPosition = getCaretPosition();
         ChatPhrases.showPicker(this);
      }
   }

   /**
    * Out-of-range positions, including -1, append at the end. With content "abc" and text "X", pos
    * 1 gives "aXbc", while pos 3 or -1 gives "abcX".
    */
   private void insertText(String text, int pos) {
      String content = TextUtil.nullToEmpty(getString());
      if( pos < 0 || pos >= content.length() ) {
         pos = content.length();
      }
      setString(
            (pos == content.length() ? 
                  new StringBuffer().append(content)
               :
                  new StringBuffer().append(content.substring(0,pos)).append(text)
               )
               .append(pos == content.length() ? text : content.substring(pos)).toString());
   }

   /**
    * Only the first entry is used, as a Smiley. If setString throws, the code is appended with
    * TextBox.insert instead, and a second failure is only logged; caretPosition stays set on
    * failure.
    */
   public final void onResults(Vector entries) {
      if( entries.isEmpty() ) {
         return;
      }
      Smiley e = (Smiley)entries.elementAt(0);
      // try to insert at the caret position
      try {
         insertText(e.code,caretPosition);
         caretPosition = -1;
         return;
      } catch( Exception ex ) {
         MORANGE.logMessage("TTB1: " + ex);
         // so now try to insert at end
         try {
            insert(e.code,size());
         } catch( Exception ex2 ) {
            MORANGE.logMessage("TTB2: " + ex2);
         }
      }
   }

   /**
    * One Ticker is reused while text is non-empty; null or empty text removes it.
    */
   public synchronized final void setTickerText(String text) {
      if( TextUtil.isEmpty(text) ) {
         ticker = null;
         super.setTicker(null);
      } else if( ticker==null ) {
         ticker = new Ticker(text);
         super.setTicker(ticker);
      } else {
         ticker.setString(text);
      }
   }

   public final void setCallback(ValueSink vs) {
      callback = vs;
      showOverlay();
   }

   /**
    * If this editor is already current, returnScreen keeps its earlier value. A Navigator is
    * swapped for the BaseScreen it is showing, so the restore can navigate back to that screen.
    */
   private void showOverlay() {
      Displayable current = MORANGE.instance.display.getCurrent();
      if( current == this ) {
         return;
      }
      returnScreen = current;
      if( returnScreen instanceof Navigator ) {
         returnScreen = BaseScreen.display.currentScreen;
      }
      MORANGE.instance.display.setCurrent(this);
   }

   /**
    * A BaseScreen is reopened inside the shared BaseScreen.display, other displayables are shown
    * directly, and anything else, null included, falls back to BaseScreen.display.
    */
   private void restoreReturnScreen() {
      super.setTicker(null);
      ticker = null;
      if( returnScreen instanceof BaseScreen ) {
         BaseScreen ret = (BaseScreen)returnScreen;
         BaseScreen.display.navigateTo(ret,0);
         MORANGE.instance.display.setCurrent(BaseScreen.display);
      } else {
         if( returnScreen instanceof Displayable ) {
            MORANGE.instance.display.setCurrent((Displayable)returnScreen);
         } else {
            MORANGE.instance.display.setCurrent(BaseScreen.display);
         }
      }
      returnScreen = null;
   }

}
