/*
 * Reads packets from the session connection on its own thread, sends a heartbeat whenever the
 * keep-alive interval has passed, and routes each packet. System packets go to handleServerInfo
 * for address updates and kicks. Type 0x12 carries a serialized message routed to a handler
 * registered by session id or by action. Other types go to the PacketProcessor registered for that
 * type, which parses and then handles them. After each packet, unread bytes are skipped so its
 * leftovers do not reach the next read. Handlers and processors have to be registered before their
 * packets arrive.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PacketDispatcher implements Runnable {

    private SyncConnection session;
    /**
     * Keyed by packet type as Integer; filled by registerProcessor.
     */
    private Hashtable processors;
    /**
     * Keyed by session id or by an action number as a string; an id entry is removed on first use,
     * an action entry stays.
     */
    private Hashtable handlers;
    /**
     * volatile because stop writes it from another thread while the loop reads it.
     */
    public volatile boolean running;

    public PacketDispatcher(SyncConnection parent) {
        session = parent;
        processors = new Hashtable();
        handlers = new Hashtable();
        running = false;
    }

    public final void registerHandler(String id, ItemListener handler) {
        handlers.put(id, handler);
    }

    public final void registerProcessor(int service, PacketProcessor processor) {
        processors.put(new Integer(service), processor);
    }

    public final void stop() {
        running = false;
    }

    public final void start() {
        // running becomes true only once the new thread enters run, so a stop made before that is
        // overwritten.
        running = false;
        new Thread(this).start();
    }

    public final void run() {
        running = true;
        long lastHeartbeatTime = System.currentTimeMillis();
        int heartbeatCounter = 0;
        while (running) {
            try {
                long now = System.currentTimeMillis();
                long delta = now - lastHeartbeatTime;
                // keepAliveInterval is compared with a millisecond difference; e.g. with 30000 and
                // 31 seconds since the last heartbeat, one is sent, logged as a P/Q pair with the
                // same counter.
                if (delta > MORANGE.instance.keepAliveInterval) {
                    heartbeatCounter++;
                    MORANGE.logMessage(new StringBuffer().append("P").append(heartbeatCounter).toString());
                    session.sendHeartbeat();
                    MORANGE.logMessage(new StringBuffer().append("Q").append(heartbeatCounter).toString());
                    lastHeartbeatTime = System.currentTimeMillis();
                }
                // dispatch ignores a null packet, so a read that returns nothing just leads to the
                // pause.
                dispatch(session.readPacket());
            } catch (IOException e) {
                // A read or send failure resumes the session and ends this loop and its thread.
                MORANGE.logMessage(new StringBuffer().append("RCV: ").append(e).toString());
                session.resume();
                break;
            } catch (RuntimeException e) {
                // a processor failed: drop the rest of its packet and keep receiving
                MORANGE.logMessage(new StringBuffer().append("RCV: ").append(e).toString());
                try {
                    session.skipAvailable();
                } catch (IOException ignored) {
                }
            }
            try {
                // 400 ms pause between reads.
                Thread.sleep(400);
            } catch (Exception ignored) {
            }
        }
    }

    private void handleServerInfo(Packet pkt) throws IOException {
        // Value 1 is ignored, 29 updates server addresses, 5 is a kick, and any other value is
        // ignored.
        switch (pkt.getValue()) {
            case 1:
                break;
            case 29:
                try {
                    String raw = TextUtil.decodeUtf8(
                            StreamUtil.readShortLengthBytes(pkt.input));
                    MORANGE.logMessage(new StringBuffer().append("SGS: ").append(raw).toString());
                    // The semicolon-separated text holds three addresses in fixed order; an empty
                    // one leaves its stored setting unchanged.
                    Tokenizer tk = new Tokenizer(raw, ";");
                    String internetUrl = tk.nextToken();
                    String wapUrl = tk.nextToken();
                    String apiCenterUrl = tk.nextToken();
                    ConfigStore.openStore();
                    if (!TextUtil.isEmpty(internetUrl)) {
                        ConfigStore.saveConfig("SINTERNET", internetUrl);
                    }
                    if (!TextUtil.isEmpty(wapUrl)) {
                        ConfigStore.saveConfig("SWAP", wapUrl);
                    }
                    if (!TextUtil.isEmpty(apiCenterUrl)) {
                        ConfigStore.saveConfig("SAPICENTER", apiCenterUrl);
                    }
                    ConfigStore.closeStore();
                } catch (Exception e) {
                    MORANGE.logMessage(new StringBuffer().append("SGS: ").append(e).toString());
                }
                break;
            case 5:
                handleKick(pkt);
                break;
        }
    }

    public final void dispatch(Packet pkt) throws IOException {
        if (pkt == null) {
            return;
        }
        // Every type except value 1 is logged in hex.
        if (pkt.getValue() != 1) {
            MORANGE.logMessage(new StringBuffer().append("T=").append(Integer.toString(pkt.getInt((byte) 0), 16)).toString());
        }
        if (pkt.isSystem()) {
            handleServerInfo(pkt);
        } else {
            dispatchPacket(pkt);
        }
        // Runs after every packet, whether or not the handler read all of it.
        session.skipAvailable();
    }

    private void dispatchPacket(Packet pkt) throws IOException {
        // Type, session id and the premium flag all come from slot 0 of the packet's int, string
        // and boolean fields.
        int type = pkt.getInt((byte) 0);
        Integer typeKey = new Integer(type);
        InputStream input = pkt.input;
        String sid = pkt.getString((byte) 0);
        // Type 0x12 never reaches the processor table; a failure to read its message is logged and
        // the packet dropped.
        if (typeKey.intValue() == 0x12) {
            try {
                ValueSerializer msg = (ValueSerializer) new ValueSerializer().readFrom(input);
                dispatchSysInfo(sid, msg);
            } catch (Exception e) {
                MORANGE.logMessage(new StringBuffer().append("dispatchSysInfo: ").append(e).toString());
            }
            return;
        }
        PacketProcessor processor = (PacketProcessor) processors.get(typeKey);
        if (processor == null) {
            MORANGE.logMessage(new StringBuffer().append("Dispatch: no processor for type ")
                    .append(Integer.toString(typeKey.intValue(), 16)).append(".").toString());
            return;
        }
        processPacket(type, sid, pkt.getBoolean((byte) 0), input, processor);
    }

    private void processPacket(int type, String sid, boolean specialCode, InputStream input, PacketProcessor processor)
            throws IOException {
        EnvelopeBase envelope = null;
        try {
            envelope = processor.parse(type, input);
        } catch (IOException e) {
            // An I/O parse failure still reaches handle, as the FAILED envelope, and an Error as
            // NONE; only a null from parse drops the packet.
            envelope = EnvelopeBase.FAILED;
            MORANGE.logMessage(new StringBuffer().append("Parse: ").append(e).toString());
            session.skipAvailable();
        } catch (Error e) {
            envelope = EnvelopeBase.NONE;
            MORANGE.logMessage(new StringBuffer().append("Parse: ").append(e).toString());
            session.skipAvailable();
        }
        if (envelope == null) {
            MORANGE.logMessage("Dispatch: packet not parsed.");
            return;
        }
        processor.handle(sid, envelope);
        // After handling, a set flag makes the current screen ask for premium, but only in special
        // mode with a ready display.
        if (specialCode
                && MORANGE.instance.isSpecialMode()
                && BaseScreen.display.isReady()) {
            BaseScreen target = BaseScreen.display.currentScreen;
            if (target != null) {
                target.requirePremium(Strings.get("use this feature."));
            }
        }
    }

    private void dispatchSysInfo(String sid, ValueSerializer msg) {
        byte action = msg.type;
        // Action 0 is a server ping and is only logged.
        if (action == 0) {
            MORANGE.logMessage("ServerPing");
            return;
        }
        ItemListener handler = null;
        if (!TextUtil.isEmpty(sid)) {
            // remove makes a session-id handler one-shot; an action handler found by get below
            // stays registered.
            handler = (ItemListener) handlers.remove(sid);
        }
        if (handler == null) {
            handler = (ItemListener) handlers.get(String.valueOf(action));
        }
        if (handler == null) {
            if (!this.tryProcessSysInfo(msg)) {
                MORANGE.logMessage(new StringBuffer().append("DispatchSysInfo: no processor for action ").append(action).append(".").toString());
            }
        } else {
            handler.onItem(msg);
        }
    }

    private void handleKick(Packet pkt) throws IOException {
        // A null packet counts as kind 1.
        int kindOfKick = pkt == null ? 1 : StreamUtil.readIntFromStream(pkt.input);
        // Kind 1, another login: log out and tell the user; kind 2 starts the maintenance
        // countdown; any other kind resumes the session.
        if (kindOfKick == 1) {
            MORANGE.logMessage("Kicked off by another login.");
            BaseScreen.display.currentScreen.showOnDisplay();
            session.logout(null, true);
            BaseScreen.display.currentScreen.showWithType(Strings.get("Your account is logged in from another place."), 1);
            return;
        }
        if (kindOfKick == 2) {
            MORANGE.logMessage("Kicked off by server maintenance.");
            new Thread() {
                private final PacketDispatcher owner;

                {
                    owner = PacketDispatcher.this;
                }

                public final void run() {
                    BaseScreen.display.currentScreen.showOnDisplay();
                    PacketDispatcher.getOwner(this.owner).logout(null, false);
                    String msg = Strings.get("System is under maintenance. Will automatically login again soon.");
                    StatusDisplay ui = BaseScreen.display.currentScreen.showWithType(msg, 2);
                    long t = System.currentTimeMillis();
                    // Count down five minutes, then log in again if still waiting
                    while (System.currentTimeMillis() - t < 300000 &&
                            BaseScreen.display.currentScreen.component != null) {
                        int delta = (int) (System.currentTimeMillis() - t);
                        // Seconds left are shown; e.g. after 12,500 ms, (300000 - 12500) / 1000
                        // gives 287.
                        delta = (int) ((300000 - delta) / 1000);
                        ui.setMessage(new StringBuffer().append(Strings.get("System is under maintenance. Will automatically login again soon.")).append(" (").append(delta).append(")").toString());
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                    // If the current screen's component is gone, the user has moved on, so no
                    // automatic login follows.
                    if (BaseScreen.display.currentScreen.component != null) {
                        BaseScreen.display.currentScreen.releaseComponent();
                        MORANGE.instance.autoLogin(true);
                    }
                }
            }.start();
            return;
        }
        session.resume();
    }

    private void runSysInfoTask(ValueSerializer msg) {
        // The screen is built on its own thread, with value 0 as title and value 1 as text.
        new Thread() {
            private final ValueSerializer message;

            {
                message = msg;
            }

            public final void run() {
                Vector params = this.message.values;
                ListScreen screen = new ListScreen((String) params.elementAt(0), null, false);
                screen.appendItem(new TextItem(screen, (String) params.elementAt(1), 0, Colors.FOREGROUND, -1));
                screen.showOnDisplay();
            }
        }.start();
    }

    private boolean tryProcessSysInfo(ValueSerializer msg) {
        try {
            byte action = msg.type;
            // Only action 5 is handled here; false makes the caller log that no processor was
            // found.
            if (action != 5) {
                return false;
            }
            this.runSysInfoTask(msg);
            return true;
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("ProcessSysInfo: ").append(e).toString());
            return false;
        }
    }

    public static SyncConnection getOwner(PacketDispatcher dispatcher) {
        return dispatcher.session;
    }
}
