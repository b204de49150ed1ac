/*
 * Routes incoming push messages for named push ports. onIncomingPush finds the WebPush registered
 * under the message name in pendingPushes, or creates one through a new PageController when the
 * message is marked read. If the owner's page or overlay is showing that port, the message body
 * runs there as a script on pushQueue. Otherwise it is parked on the push and announced through a
 * home-screen row, an alert, a notification and the alert panel. The row's
 * '_pushport:OpenLatestPush' URL comes back through accepts to openPush, and openPush or
 * cancelPush clear the announcement through finishPush.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class PushHandler implements StringAcceptor {
   public static PushHandler instance;
   private static final Byte pushMarker = new Byte((byte)1);
   private EventDispatcher pushQueue = new EventDispatcher();
   public Hashtable pendingPushes = new Hashtable();
   public static ListRow latestPushButton;

   private PushHandler() {
      // instance is set here and the '_pushport' scheme is registered, so getInstance must run
      // once before such URLs can reach accepts.
      instance = this;
      ListScreen.registerProtocol("_pushport", this);
   }

   public static synchronized PushHandler getInstance() {
      if(instance == null) {
         new PushHandler();
      }

      return instance;
   }

   public final boolean accepts(String url) {
      if(TextUtil.startsWithIgnoreCase(url, "_pushport:")) {
         String command;
         if(TextUtil.isEmpty(command = url.substring("_pushport:".length()))) {
            return false;
         }

         // Matched by prefix ignoring case; any other command after '_pushport:' returns false.
         if(TextUtil.startsWithIgnoreCase(command, "OpenLatestPush")) {
            // the push was opened or cancelled already when the row has no push
            if(latestPushButton.getUserData() != null) {
               this.openPush((WebPush)latestPushButton.getUserData());
            }
            return true;
         }
      }

      return false;
   }

   private void finishPush(WebPush push) {
      // Clearing the row also nulls its user data, so a later OpenLatestPush click does nothing.
      AlertPanel.getInstance().remove(push);
      showLatestPushButton(null, null);
   }

   public final void openPush(WebPush push) {
      StoredMessage message = push.message;
      this.finishPush(push);
      if(message != null) {
         // The message is read before finishPush; when there is no message, only the announcement
         // is cleared.
         push.owner.currentPage.showOnDisplay();
         push.owner.loadUrl(null, message.statusMessage, 1, null);
      }

   }

   public final void cancelPush(String name) {
      if(!TextUtil.isEmpty(name)) {
         WebPush push;
         if((push = (WebPush)this.pendingPushes.get(name)) != null) {
            this.finishPush(push);
         }

      }
   }

   public final void onIncomingPush(RecordCodec codec) throws IOException {
      StoredMessage message;
      if((message = (StoredMessage)codec.values.firstElement()) != null && !TextUtil.isEmpty(message.name)) {
         WebPush push;
         // A new push port is created only for a message marked read; an unread message with no
         // pending push falls through to the request below.
         if((push = (WebPush)this.pendingPushes.get(message.name)) == null && message.isRead) {
            PageController controller;
            push = (controller = new PageController(true)).addPushPort(message.name, message.groupName);
         }

         if(push != null) {
            PageController owner = push.owner;
            BrowserPage targetPage = null;
            // Deliver directly to a page that is showing this push port
            if(message.name.equals(owner.currentPage.pushPort) && !owner.currentPage.items.isEmpty()) {
               targetPage = owner.currentPage;
            } else if(owner.overlay != null && message.name.equals(owner.overlay.page.pushPort)) {
               targetPage = (BrowserPage)owner.overlay.page;
            }

            if(targetPage == null) {
               push.message = message;
               showLatestPushButton(message, push);
               BaseScreen.display.repaint();
               MORANGE.instance.alertThrottled(60000, 1000, MORANGE.bringToForeground, MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled?"/web/alert.amr":null);
               NotificationCenter.getInstance().show("", message.nickname, push);
               AlertPanel.getInstance().show(push, false);
            } else {
               // The message's avatar bytes are treated as a script and run on the target page
               // through the dispatcher queue.
               ScriptRunner runner = new ScriptRunner(targetPage, new ByteArrayInputStream(message.avatar));
               this.pushQueue.post(new RunnableListener(runner), null);
            }
         } else {
            // With no push, a request of type 50 carrying the port name and the shared marker Byte
            // is sent.
            Vector request = new Vector();
            request.addElement(message.name);
            request.addElement(pushMarker);
            WebScreen.getInstance();
            WebScreen.sendRequest(null, (byte)50, request, null, 0, null, false);
         }

      }
   }

   private static synchronized void showLatestPushButton(StoredMessage message, WebPush push) {
      HomeScreen homeScreen;
      // Does nothing unless a 'HomeInterface' component is registered.
      if((homeScreen = (HomeScreen)ComponentRegistry.lookup("HomeInterface")) != null) {
         // The row is created once and reused, with rowIndex and tag -3000 and a URL that leads
         // back to accepts.
         if(latestPushButton == null) {
            latestPushButton = new ListRow(homeScreen.getForm(), "", "", "", "", 2, HomeIcons.get(HomeIcons.pushIcon), null);
            latestPushButton.rowIndex = -3000;
            latestPushButton.tag = -3000;
            latestPushButton.setUrl("_pushport:OpenLatestPush");
         }

         latestPushButton.setUserData(push);
         // A null message only updates the user data and calls selectItem(-3000); a real message
         // updates the text, time and image, then adds the row or repaints the form if it is
         // current.
         if(message == null) {
            homeScreen.selectItem(-3000);
         } else {
            if(message != null) {
               latestPushButton.setFullText(message.nickname);
               latestPushButton.setRightSideText(message.displayTime);
               latestPushButton.setImage(push.getImage());
            }

            if(!homeScreen.getForm().items.contains(latestPushButton)) {
               homeScreen.addItem(latestPushButton);
            } else if(homeScreen.getForm().isCurrent()) {
               homeScreen.getForm().repaint();
            }
         }
      }
   }
}
