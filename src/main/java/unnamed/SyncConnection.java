/*
 * Keeps one client session with a server: it loads server lists, opens either a socket or one HTTP
 * POST connection per exchange, logs in with a fixed 128-byte login packet, and then moves queued
 * packet bytes to the server on a worker thread. Callers queue bytes through queueOrSave, by way
 * of sendRequest, sendKeepAlive and sendHeartbeat. While not logged in, transports 1 and 2 are
 * stored in a PendingDataStore and replayed after the next login. start() runs run(), which calls
 * doLogin, loops through waitAndSend or runHttpLoop, then calls resetSession and retries with
 * reLogin. The outbox Vector is both the shared queue and the monitor that every producer and
 * suspend() or resume() notify.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
Connection to the server over a socket or HTTP. Logs in and runs the send and receive loop on its own thread.
*/
public final class SyncConnection implements Runnable, SyncCallback {

    /**
     * Totals from streams already closed; closeConnection adds each stream's count here before
     * dropping it, and the getters add the live stream on top.
     */
    public int receivedBytes;
    public int sentBytes;
    
    /**
     * running is set by start() and cleared only by suspend(); connected is set at the top of each
     * run() round and cleared by suspend() or resume(). Both are volatile because the worker
     * thread polls them while other threads change them.
     */
    public volatile boolean running = false;
    public volatile boolean connected = false;
   
    /**
     * Queue of fully encoded packets (byte[]), head first; also the lock and wait/notify object
     * that wakes the send loops.
     */
    public Vector outbox;
    
    public Thread workerThread;
    public Connection connection;
    /**
     * Both streams are opened lazily, by writeBytes and readPacket, on the current connection and
     * set to null by closeConnection, so each new connection gets fresh streams.
     */
    public ChunkedOutputStream outStream;
    public ProgressInputStream inStream;
    public PacketDispatcher dispatcher = null;

    // 0 = disconnected, 1 = connected, 2 = connecting
    public int loginState;

    /**
     * Encoded once when the class loads; runHttpLoop appends it to every HTTP batch and
     * sendHeartbeat queues it on sockets.
     */
    public static final byte[] keepAlivePacket = new Packet(1, new ByteArrayWritable("P".getBytes())).toBytes();

    public MORANGE app;

    private String host;
    /**
     * Read once at class load: the stored value "1" turns the proxy on, any other stored value
     * turns it off, and the app's defaultUseProxy only supplies the default.
     */
    public static boolean useHttpProxy = ConfigStore.loadConfigWithDefault("USE_HTTP_PROXY", (MORANGE.instance.defaultUseProxy ? "1" :"0")).equals("1");
    /**
     * Preferred transport; openConnection overwrites it from the server URL scheme, and
     * getConnectionType can still override it with the app's wapOnly or internetOnly flags.
     */
    public byte connectionType = CHTYPE_SOCKET;

    /**
     * Session token: socket logins take 32 bytes from the login reply, HTTP replies may replace it
     * through readHttpHeaders, and setHttpHeaders sends it with every HTTP request.
     */
    public String cookie;
    /**
     * Host used for HTTP requests when set; cleared after a failed server attempt in
     * loginWithServers so the next server's own host is used.
     */
    private String onlineHost;
    
    /**
     * Milliseconds between idle HTTP polls, parsed from the app property with a default of 30000;
     * a non-numeric value makes Integer.parseInt throw while the class initialises.
     */
    private static long wapInterval = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("WAPInterval", "30000"));
    private static long fastPollInterval = 2000;
    /**
     * Wait used by runHttpLoop; beginRequest switches it to the 2000 ms fast interval and
     * endRequest restores wapInterval once no request is open.
     */
    private volatile long currentPollInterval = wapInterval;
    
    public static String wapProxy = MORANGE.instance.getAppProperty("WAPProxy");
    /**
     * Values stored by sendRequest under their attribute id, so a reply handler can take them back
     * once with removeAttribute.
     */
    private Hashtable attributes = new Hashtable();
    /**
     * HTTP agent hosts read after login; element 0 is the active one returned by getActiveHost.
     */
    private Vector agentList;
    
    public static String[] internetServers;
    public static String[] wapServers;
    public static String[] centerServers;
    
    public String connectionName;
    /**
     * Index 0 is the socket entry and index 1 the HTTP entry, the same order as
     * getConnectionTypeCodes, so a choice index maps straight to a type code.
     */
    public static final String[] connectionNames = new String[] {Strings.get("Internet"), Strings.get("WAP")};
    /**
     * Count of open requests from beginRequest and endRequest, changed only under counterLock.
     */
    private int activeRequests = 0;
    private Object counterLock = new Object();
    /**
     * Serialises writeBytes so packets from several threads are not interleaved and the output
     * stream is opened only once.
     */
    public Object writeLock = new Object();
    
    private String username;
    private String password;
    public Authenticator authenticator;
    
    /**
     * Starts logged out with an empty outbox. The saved transport defaults to socket, and any
     * stored value other than CHTYPE_SOCKET is shown under the HTTP name.
     */
    public SyncConnection(MORANGE app) {
        this.app = app;
        this.loginState = 0;
        this.dispatcher = new PacketDispatcher(this);
        this.outbox = new Vector();
        connectionType = Byte.parseByte(ConfigStore.loadConfigWithDefault("CONNECTION_TYPE", String.valueOf(SyncConnection.CHTYPE_SOCKET)));
        connectionName = connectionNames[(connectionType == CHTYPE_SOCKET) ? 0 : 1];
    }
    
    /**
     * Each list is the stored config value joined by a comma to the matching app property (null
     * becomes empty), so stored servers come before built-in ones. loginWithServers walks these
     * arrays, so this must run before the first login.
     */
    public static void loadServers() {
        //Load servers
        internetServers = TextUtil.split(ConfigStore.loadConfig("SINTERNET") + "," + TextUtil.nullToEmpty(MORANGE.instance.getAppProperty("SvrI")),
            ",");
        wapServers = TextUtil.split(ConfigStore.loadConfig("SWAP") + "," + TextUtil.nullToEmpty(MORANGE.instance.getAppProperty("SvrW")),
            ",");
        centerServers = TextUtil.split(ConfigStore.loadConfig("SAPICENTER") + "," + TextUtil.nullToEmpty(MORANGE.instance.getAppProperty("SvrA")),
            ",");
            
    }
    
    /**
     * An explicit serverUrl wins; otherwise the first agent; null when neither exists.
     */
    public final String getActiveHost() {
        if (!TextUtil.isEmpty(MORANGE.instance.serverUrl)) {
            return MORANGE.instance.serverUrl;
        }
        if (agentList != null && agentList.isEmpty() == false) {
            return (String)agentList.firstElement();
        }
        return null;
    }
    
    /**
     * Swaps element 0 with the element at the current time modulo the list size, picking a
     * pseudo-random agent to lead. For example, with 3 agents and a time ending in 7, 7 % 3 = 1,
     * so elements 0 and 1 swap. An index of 0 leaves the order unchanged.
     */
    private void rotateAgents() {
        if (agentList == null || agentList.isEmpty()) {
            return;
        }
        int index = (int)(System.currentTimeMillis() % agentList.size());
        Object value = agentList.elementAt(index);
        agentList.setElementAt(agentList.firstElement(), index);
        agentList.setElementAt(value, 0);
    }
    
    /**
     * Drops the active agent (element 0) and then reshuffles so another agent leads; an empty or
     * missing list is left as it is.
     */
    public final void removeCurrentAgent() {
        if (agentList == null || agentList.isEmpty()) {
            return;
        }
        agentList.removeElementAt(0);
        rotateAgents();
    }

    public final static byte CHTYPE_HTTP = 1;
    public final static byte CHTYPE_SOCKET = 2;

    /**
     * wapOnly is checked before internetOnly, so if both are set the transport is HTTP.
     */
    public final byte getConnectionType() {
        if (MORANGE.instance.wapOnly) {
            return CHTYPE_HTTP;
        }
        if (MORANGE.instance.internetOnly) {
            return CHTYPE_SOCKET;
        }
        return connectionType;
    }

    private boolean isConnecting() {
        if (loginState == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * Adds the live output stream's count to the total of streams already closed.
     */
    public final int getSentBytes() {
        return sentBytes + (outStream == null ? 0 : outStream.bytesWritten);
    }
    
    public final int getReceivedBytes() {
        return receivedBytes + (inStream == null ? 0 : inStream.consumed);
    }
    
    /**
     * Only reaches the stream open right now; readPacket does not pass a listener when it creates
     * a later stream.
     */
    public final void setListener(ProgressListener listener) {
        if (inStream != null) {
            inStream.progressListener = listener;
        }
    }
    
    /**
     * Maps the saved type to a choice index: HTTP selects index 1 when a second name exists, and
     * socket or any unknown value selects 0.
     */
    public static ChoiceField buildConnectionChoice(ListScreen container) {
        ChoiceField choice = new ChoiceField(container,
            Strings.get("Connection type"), null, SyncConnection.connectionNames, null, 0);
        byte type = Byte.parseByte(ConfigStore.loadConfigWithDefault("CONNECTION_TYPE", String.valueOf(SyncConnection.CHTYPE_SOCKET)));
        switch (type) {
            case CHTYPE_HTTP:
                choice.setSelectedIndex(SyncConnection.connectionNames.length > 1 ? 1 : 0);
                break;
            case CHTYPE_SOCKET:
            default:
                choice.setSelectedIndex(0);
                break;
        }
        return choice;
    }

    /**
     * Index-aligned with connectionNames: index 0 is socket and index 1 is HTTP.
     */
    private static byte[] getConnectionTypeCodes() {
        return new byte[] {CHTYPE_SOCKET, CHTYPE_HTTP};
    }
     
    /**
     * Saves the chosen type and its display name; the selected index must be 0 or 1, otherwise the
     * array lookup throws.
     */
    public final void applyConnectionType(ChoiceField choice) {
        this.connectionType = getConnectionTypeCodes()[choice.selectedIndex];
        ConfigStore.saveConfig("CONNECTION_TYPE", String.valueOf(this.connectionType));
        this.connectionName = connectionNames[choice.selectedIndex];
    }

    /**
     * A proxy is used only when the proxy setting is on, the effective transport is HTTP and a
     * WAPProxy property exists; otherwise the result is null.
     */
    public final String getProxyUrl() {
        if (useHttpProxy == false ||
            getConnectionType() != CHTYPE_HTTP ||
            TextUtil.isEmpty(wapProxy)) {
            return null;
        }
        return wapProxy;
    }
    
    /**
     * Throws away whatever is buffered on the input stream, used to drop the rest of an unread or
     * invalid reply.
     */
    public final void skipAvailable() throws IOException {
        if (inStream != null) {
            inStream.skip(inStream.available());
        }
    }
    
    /**
     * An empty id or a null value is ignored, so removeAttribute later returns null for it.
     */
    public final void setAttribute(String attributeId, Object value) {
        if (TextUtil.isEmpty(attributeId) || value == null) {
            return;
        }
        attributes.put(attributeId, value);
    }
    
    /**
     * Stores the value under the id, encodes a packet holding the id string and the service number
     * with the handler attached, and queues it with the caller's transport rule.
     */
    public final void sendRequest(String attributeId, int service, int transport,
        ResponseHandler handler, Object value) {
        setAttribute(attributeId, value);
        Packet packet = new Packet();
        packet.putString((byte)0, attributeId);
        packet.putInt((byte)0, service);
        packet.next = handler;
        queueOrSave(packet.toBytes(), transport);
    }
    
    /**
     * Transport 0 is only queued while logged in; when offline queueOrSave drops it without
     * saving.
     */
    private void sendPacket(Packet packet, int transport) {
        queueOrSave(packet.toBytes(), transport);
    }

    private void sendPacketDefault(Packet packet) {
        sendPacket(packet, 0);
    }
    
    public final Object removeAttribute(String attributeId) {
        if (TextUtil.isEmpty(attributeId)) {
            return null;
        }
        return attributes.remove(attributeId);
    }
    
    /**
     * Takes the head under the list lock but writes outside it, so producers can keep adding
     * during a slow write. On an IOException the failed packet goes back to the head before
     * rethrowing, keeping the order for a retry. Returns once the list is empty.
     */
    private void sendQueued(Vector list) throws IOException {
        while (true) {
            synchronized (list) {
                if (list.isEmpty()) {
                    return;
                }
            }
            byte[] bytes;
            synchronized (list) {
                bytes = (byte[])list.elementAt(0);
                list.removeElementAt(0);
            }
            try {
                writeBytes(bytes);
            } catch (IOException e) {
                synchronized (list) {
                    list.insertElementAt(bytes, 0);
                }
                throw e;
            }
        }
    }
    
    // While offline, transports 1 and 2 are saved for later; transport 2 also triggers a login
    private boolean queueOrSave(byte[] bytes, int transport) {
        // Null bytes are refused before any state is checked.
        if (bytes == null) {
            return false;
        }
        // Not logged in: transports 1 and 2 are stored for this user and replayed by
        // sendPendingData after login. A failed save is only logged.
        if (loginState != 1) {
            if (transport == 1 ||
                transport == 2) {
                PendingDataStore store = new PendingDataStore(app.username);
                int offset = 0;
                try {
                    offset = store.addRecord(bytes);
                    app.log.logMessage("Offline. Saved at " + offset);
                } catch (Exception e) {
                    app.log.logMessage("Offline. Not saved: " + e);
                }
            }
            // Transport 2 also starts an automatic login unless one is already in progress
            // (loginState 2).
            if (transport == 2) {
                if (!isConnecting()) {
                    app.autoLogin(true);
                }
            }
            // Returns false even when the bytes were stored, because nothing reached the outbox.
            return false;
        }
        // Logged in: append and wake whichever send loop is waiting on the outbox.
        synchronized (outbox) {
            outbox.addElement(bytes);
            outbox.notifyAll();
        }
        return true;
    }
    
    /**
     * Opens the input stream on first use. For HTTP it is bounded by the response length from
     * getLength, which HttpConnection reports as -1 when unknown. Returns null when no data is
     * available or the data is too short, so callers loop until null.
     */
    public final Packet readPacket() throws IOException {
        InputStream innerStream = null;
        if (inStream == null) {
            if (connectionType == CHTYPE_HTTP &&
                connection instanceof HttpConnection) {
                HttpConnection http = (HttpConnection)connection;
                innerStream = http.openInputStream();
                int length = (int)http.getLength();
                inStream = new LimitedInputStream(innerStream, length);
            } else {                
                inStream = new ProgressInputStream(((StreamConnection)connection).openInputStream());
            }
        }
        // The size checks below use available() as measured after readLength.
        if (inStream.hasAvailable()) {
            inStream.readLength();
            int avail = inStream.available();
    
            // Fewer than 13 bytes cannot make a packet, so they are skipped and null is returned
            // as if nothing had arrived.
            if (avail < 13) {
                skipAvailable();
                MORANGE.logMessage("Invalid data: " + avail);
                return null;
            }
            if (avail > 14) {
                MORANGE.logMessage(">> " + avail + " bytes.");
            }
            // More than 5000000 bytes ends the exchange with an IOException. When the HTTP stream
            // was opened in this same call, the rest of the body is logged first.
            if (avail > 5000000) {
                if (innerStream != null) {
                    byte[] dumpBytes = StreamUtil.readAll(innerStream);
                    MORANGE.logDetail("Dump: " + TextUtil.decodeUtf8(dumpBytes), true);
                }
                throw new IOException("!!!Invalid packet!!!");
            }
            
            Packet packet = new Packet(inStream);
            return packet;
        }
        return null;
    }

    /**
     * Replays every stored record for the user through queueOrSave with transport 0; each record
     * is deleted after being handed over, and records that read as null are deleted unsent. Login
     * has already set loginState to 1, so these go to the outbox.
     */
    private void sendPendingData(String username) {
        PendingDataStore store = new PendingDataStore(username);
        if (store.ensureOpen() == false) {
            return;
        }
        int[] ids = store.getAllRecordIds();
        if (ids != null) {
            for (int i = 0; i < ids.length; ++i) {
                int id = ids[i];
                byte[] bytes = store.getRecord(id);
                if (bytes == null) {              
                    store.deleteRecord(id);
                    continue;
                }
                app.log.logMessage("Sending pending data " + id);
                queueOrSave(bytes, 0);
                store.deleteRecord(id);
            }
        }
        store.release();
    }
    
    /**
     * Sockets only: a type-5 packet with no body, queued as transport 0 and so dropped when
     * offline.
     */
    public final void sendKeepAlive() {
        if (getConnectionType() == CHTYPE_SOCKET) {
            sendPacketDefault(new Packet(5, null));
        }
    }
    
    /**
     * On HTTP a failed login closes the half-used connection before the exception reaches
     * loginWithServers.
     */
    private byte tryLogin(String username, String password) throws Exception {
        try {
            return login(username, password);
        } catch (Exception e) {
            if (getConnectionType() == CHTYPE_HTTP) {
                closeConnection();
            }
            throw e;
        }
    }
    
    // Result: 0 success, 1 failure, 2 wrong auth, 3 maintenance, 4 timeout, 5 too many clients, 6 banned
    private byte login(String username, String password) throws Exception {
        //Build LOGIN packet
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        // Login body: 1 followed by the encoded password when the app has one, otherwise 2 after a
        // plain password cut to 16 characters and zero-padded to 16 bytes. For example, "abc"
        // gives 3 bytes plus 13 zeros. Then come the 4-byte mode, four zero bytes and the username
        // bytes.
        int loginServerMode;
        if (app.hasPassword) {
            bas.write(new PasswordEncoder().encode(password));
            loginServerMode = 1;
        } else {
            //Password is never encoded
            String plainPwd = (password.length() > 16) ? (password.substring(0, 16)) : password;
            byte[] plainPwdBytes = plainPwd.getBytes();
            bas.write(plainPwd.getBytes());
            for (int i = 0; i < 16 - plainPwdBytes.length; i++) {
                bas.write(0);
            }
            loginServerMode = 2;
        }
        // The mode int and the four zero bytes follow the password field, so with a plain password
        // the username starts at byte 24.
        StreamUtil.writeInt(bas, loginServerMode);
        bas.write(0);
        bas.write(0);bas.write(0);bas.write(0);
        bas.write(username.getBytes());
        // The body is copied into a fixed 128-byte array, at most 127 bytes of it, so the last
        // byte is always zero and a long username is cut. With a plain password, up to 103
        // username bytes fit.
        byte[] loginBytes = new byte[128];
        byte[] bytes = StreamUtil.toByteArrayAndClose(bas);
        System.arraycopy(bytes, 0, loginBytes, 0, Math.min(bytes.length, 127));
        Packet packet = new Packet(3, new ByteArrayWritable(loginBytes));
        byte[] loginPacket = packet.toBytes();
        
        // HTTP needs Content-Length before writing; it counts 4 bytes more than the packet, the
        // same per-packet allowance runHttpLoop adds.
        if (getConnectionType() == CHTYPE_HTTP) {
            ((HttpConnection)connection).setRequestProperty("Content-Length",
                String.valueOf(4 + loginPacket.length));
        }

        writeBytes(loginPacket);
        
        // On HTTP the response headers may update the cookie and host; any status other than 200
        // ends the attempt with result 1.
        if (getConnectionType() == CHTYPE_HTTP) { 
            int code = readHttpHeaders((HttpConnection)connection);
            if (code != HttpConnection.HTTP_OK) {
                MORANGE.logDetail("Login failed: " + code, true);
                closeConnection();
                return 1;
            }
        }
        
        // Stays 4 (timeout) unless a recognised reply arrives within 120000 ms.
        int result = 4;
        
        long loginStart = System.currentTimeMillis();
        // Each pass reads one reply. The reply type, mode and counter are followed by three ints
        // that are read and discarded. On sockets, a 32-byte cookie is read when data remains;
        // otherwise all zero bytes are decoded.
        while (System.currentTimeMillis() - loginStart <= 120000L) {
            packet = readPacket();
            if (packet != null) {
                int replyType;
                InputStream in = packet.input;
                replyType = StreamUtil.readIntFromStream(in);
                app.mode = StreamUtil.readIntFromStream(in);
                app.counter = StreamUtil.readIntFromStream(in);
                
                int type = 0;
                type = StreamUtil.readIntFromStream(in);//read unused 4 bytes
                
                type = StreamUtil.readIntFromStream(in);//read unused 4 bytes
                type = StreamUtil.readIntFromStream(in);//read unused 4 bytes
                
                if (getConnectionType() == CHTYPE_SOCKET) {
                    byte[] cookieBytes = new byte[32];
                    if (in.available() > 0) {
                        StreamUtil.readFully(in, cookieBytes);
                    }
                    this.cookie = TextUtil.decodeUtf8(cookieBytes);
                    MORANGE.logMessage("Cookie: received");
                }
                // Reply: 0 success, 1 wrong auth, 2 maintenance, 3 too many clients, 4 banned
                if ((app.counter & 2) != 0 ||
                        replyType == 4) {
                    // Reached when the counter has the bit with value 2 set or the reply type is
                    // 4, so that bit overrides even a success reply; for example, counter 3 gives
                    // 3 & 2 = 2, which means banned. Reply types outside 0 to 4 match no branch,
                    // and the loop keeps polling.
                    MORANGE.logMessage("Login: Banned.");
                    result = 6;
                    break;
                }
                if (replyType == 1) {
                    MORANGE.logMessage("Login: Wrong username or password.");
                    result = 2;
                    break;
                }
                if (replyType == 2) {
                    MORANGE.logMessage("Login: Server maintenance");
                    result = 3;
                    break;
                }
                if (replyType == 0) {
                    MORANGE.logMessage("Login: succeeded.");
                    result = 0;
                    break;
                }
                if (replyType == 3) {
                    MORANGE.logMessage("Login: Too many clients.");
                    result = 5;
                    break;
                }
            }
            // Between polls the leftover input is discarded, HTTP gets a fresh connection to the
            // same host, and the loop sleeps one second.
            skipAvailable();
            if (getConnectionType() == CHTYPE_HTTP) {   
                closeConnection();
                openConnection(null);
            }
            try { Thread.sleep(1000); } catch (Exception e) {}
        }
        // An HTTP connection carries one exchange, so it is closed here; a socket stays open for
        // waitAndSend.
        skipAvailable();
        if (getConnectionType() == CHTYPE_HTTP) {
            closeConnection();
        }
        // Only success marks the session logged in, which lets queueOrSave put packets in the
        // outbox.
        if (result == 0) {
            loginState = 1;
        }
        return (byte)result;
    }

    /**
     * Stream counts are added to the totals before the streams are dropped, so the byte getters
     * never go backwards. Sockets are closed with LINGER 0. Any exception still sets all three
     * references to null so the next use reopens everything.
     */
    private synchronized void closeConnection() {
        try {
            if (inStream != null) {
                this.receivedBytes += inStream.consumed;
                inStream.close();
                inStream = null;
            }
            if (outStream != null) {
                this.sentBytes += outStream.bytesWritten;
                outStream.closeTarget();
                outStream = null;
            }
            if (connection != null) {
                if (connectionType == CHTYPE_SOCKET &&
                    connection instanceof SocketConnection) {
                    ((SocketConnection)connection).setSocketOption(SocketConnection.LINGER, 0);
                }
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            inStream = null;
            outStream = null;
            connection = null;
            MORANGE.logMessage("Cclose: " + e);
        }
    }
        
    /**
     * The dispatcher is stopped and the state set to logged out before closing, so packets queued
     * meanwhile are saved or dropped rather than sent on a dying connection.
     */
    private void resetSession() {
        dispatcher.stop();
        loginState = 0;
        MORANGE.updateHome();
        closeConnection();  
        app.resumeComponents();
    }

    /**
     * HTTP only. Counts open requests and switches to fast polling; the first open request also
     * wakes runHttpLoop so it polls at once instead of finishing the long wait. Each call should
     * be paired with endRequest.
     */
    public final void beginRequest() {
        if (getConnectionType() != CHTYPE_HTTP) {
            return;
        }
        synchronized (counterLock) {
            ++activeRequests;
            currentPollInterval = fastPollInterval;
            if (activeRequests == 1) {
                synchronized (outbox) {
                    outbox.notifyAll();
                }
            }
        }
    }
    
    /**
     * The count is clamped at zero, so extra calls cannot make it negative; slow polling returns
     * when it reaches zero.
     */
    public final void endRequest() {
        if (getConnectionType() != CHTYPE_HTTP) {
            return;
        }
        synchronized (counterLock) {
            --activeRequests;
            if (activeRequests <= 0) {
                activeRequests = 0;
                currentPollInterval = wapInterval;
            }
        }
    }
    
    public static String stripProtocol(String url) {
        url = url.substring(url.indexOf("://") + "://".length());
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private void openConnection(String server) throws Exception {
        if (TextUtil.isEmpty(server) == false) {
            host = stripProtocol(server);
        }
        connectionType = TextUtil.startsWithIgnoreCase(server, "socket://") ? CHTYPE_SOCKET : CHTYPE_HTTP;
        // Waits in 100 ms steps until the display is ready, then opens the socket with timeout
        // exceptions enabled.
        if (getConnectionType() == CHTYPE_SOCKET) {
            MORANGE.logMessage(server);
            //let UI display
            while (BaseScreen.display.isReady() == false) {
                Thread.sleep(100);
            }
            try {
                connection = (StreamConnection)Connector.open(server,
                    Connector.READ_WRITE, true);
            } catch (Exception e) {
                throw e;
            }
        }
        if (getConnectionType() == CHTYPE_HTTP) {
            String targetHost = TextUtil.isEmpty(onlineHost) ? host : onlineHost;
            String proxyUrl = getProxyUrl();
            String url = "http://" + (TextUtil.isEmpty(proxyUrl) ? targetHost : proxyUrl) + "/";
            if (TextUtil.isEmpty(onlineHost)) {
                MORANGE.logMessage(url);
            }
            //let UI display
            while (BaseScreen.display.isReady() == false) {
                Thread.sleep(100);
            }
            try {
                connection = (StreamConnection)Connector.open(url,
                    Connector.READ_WRITE, true);
                onlineHost = host;
            } catch (Exception e) {
                MORANGE.logDetail("ch: " + e, true);
                throw e;
            }
        }
        // HTTP request headers are set right after opening, because HttpConnection accepts them
        // only before the request body is written.
        if (connection != null) {
            if (getConnectionType() == CHTYPE_HTTP) {
                setHttpHeaders((HttpConnection)connection);
            }
        } else {
            MORANGE.logMessage("Could not connect to server."); 
            throw new Exception("Connection error.");
        }
    }

    /**
     * Clears both flags: the session loop ends and run() stops instead of logging in again.
     * resume() clears only connected, which ends the current session loop but lets run() try to
     * log in again. Both wake outbox waiters and stop the dispatcher.
     */
    public final void suspend() {
        setFlags(INTF_CONNECTED | INTF_RUNNING);
    }
    
    public final void resume() {
        setFlags(INTF_CONNECTED);
    }

    /**
     * Bit flags for setFlags; they can be combined with |.
     */
    private final static int INTF_CONNECTED = 1;
    private final static int INTF_RUNNING = 2;
    
    private void setFlags(int flags) {
        if ((flags & INTF_RUNNING) != 0) {
            running = false;
        }
        if ((flags & INTF_CONNECTED) != 0) {
            connected = false;
        }
        synchronized (outbox) {
            outbox.notifyAll();
        }
        dispatcher.stop();
    }
    
    /**
     * True only when both loops have been told to stop and run() has cleared workerThread on its
     * way out.
     */
    public final boolean isStopped() {
        return !running && !connected && workerThread == null;
    }
    
    /**
     * Only one worker at a time: returns false while a thread exists, and run() clears the
     * reference when it ends.
     */
    public final boolean start() {
        if (workerThread != null) {
            return false;
        }
        running = true;
        workerThread = new Thread(this);
        workerThread.start();
        return true;
    }

    /**
     * Socket session loop. It starts the dispatcher, then sleeps on the outbox until queueOrSave
     * or setFlags notifies it and sends everything queued. A wake-up with an empty queue returns
     * from sendQueued at once, and a failed write ends the loop.
     */
    private void waitAndSend() {
        dispatcher.start();
        while (connected && running) {
            synchronized (outbox) {
                if (outbox.isEmpty()) {
                    try {
                        outbox.wait();
                    } catch (Exception e) {
                    }
                }
            }
            try {
                sendQueued(outbox);
            } catch (Exception e) { // also the connection closed under the send by a logout (null)
                MORANGE.logDetail("rt: " + e, true);
                break;
            }
        }
    }

    /**
     * HTTP session loop. Each round waits up to the poll interval or until notified, opens a new
     * connection, posts the whole outbox plus a keep-alive, and dispatches every reply packet.
     * failCount starts at 4 and each failure decrements it; a failure seen when it is already 0
     * calls resume() and ends the loop. So the fifth consecutive failure ends it, and a success
     * resets the count.
     */
    private void runHttpLoop() {
        activeRequests = 0;
        currentPollInterval = wapInterval;
        int failCount = 4;
        Vector toSend = new Vector();
        Vector sent = new Vector();
        while (connected && running && this.connected) {
            //try to send
            if (!running) {
                break;
            }
            // The interval is read once before waiting, so a change from beginRequest takes effect
            // through its notify or on the next round.
            long interval = currentPollInterval;
            synchronized (outbox) {
                if (outbox.isEmpty()) {
                    if (!connected || !running) {
                        break;
                    }
                    try {
                        outbox.wait(interval);
                    } catch (Exception e) {
                    }
                }
            }
            // The flags are checked again after waking, because suspend() and resume() notify the
            // outbox to end the loop.
            if (!connected) {
                break;
            }
            if (!running) {
                break;
            }
            try {
                openConnection(null);
            } catch (Exception e) {
                if (failCount <= 0) {
                    resume();//Connection failure
                }
                --failCount;
                continue;
            }
            // Drains the outbox into the batch; sent keeps its own copy so the batch can be put
            // back if the exchange fails.
            while (true) {
                synchronized(outbox) {
                    if (outbox.isEmpty()) {
                        break;
                    }
                }
                synchronized (outbox) {
                    toSend.addElement(outbox.firstElement());
                    sent.addElement(outbox.firstElement());
                    outbox.removeElementAt(0);
                }
            }
            // The keep-alive is added to toSend only, so it is never put back into the outbox.
            toSend.addElement(keepAlivePacket);//toSend cannot be empty now
            // Each packet counts its length plus 4 bytes; for example, one 20-byte packet and a
            // keep-alive of k bytes give 24 + 4 + k.
            int count = 0;
            for (int i = 0; i < toSend.size(); ++i) {
                byte[] packet = (byte[])toSend.elementAt(i);
                count += 4 + packet.length;
            }
            HttpConnection httpConn = (HttpConnection)connection;
            try {
                httpConn.setRequestProperty("Content-Length", String.valueOf(count));
                sendQueued(toSend);
                if (outStream != null) {
                    outStream.flush();
                }
                int response = httpConn.getResponseCode();
                String oldCookie = this.cookie;
                int code = readHttpHeaders(httpConn);
                Packet packet;
                // Reads until readPacket reports nothing more, dispatching each packet in arrival
                // order.
                while ((packet = readPacket()) != null) {
                    dispatcher.dispatch(packet);
                }
                //Cookie should not change between request and response
                if (!TextUtil.equalsNonEmpty(this.cookie, oldCookie)) {
                    MORANGE.logMessage("Http: Disconnected by server.");
                    break;
                }
                // After success toSend is already empty, because sendQueued removed every element
                // it wrote; only sent needs clearing.
                closeConnection();
                sent.removeAllElements();
                failCount = 4;
            } catch (IOException e) {
                // Taking sent's last element first and inserting it at the outbox head restores
                // the batch in its original order. For example, sent [A,B] and outbox [C] become
                // [B,C] and then [A,B,C].
                MORANGE.logDetail("rh: " + e, true);
                synchronized (outbox) {
                    while (!sent.isEmpty()) {
                        outbox.insertElementAt(sent.lastElement(), 0);
                        sent.removeElementAt(sent.size() - 1);
                    }
                }
                // the batch is back in the outbox: what sendQueued left of it must not go again
                toSend.removeAllElements();
                closeConnection();
                if (failCount <= 0) {
                    resume();//Connection failure
                }
                --failCount;
                continue;
            }
        }
    }

    public final void run() {
        // the ended session's unsent packets (its LOGOUT among them, put back by a send that failed as it ended) must not reach this login
        synchronized (outbox) {
            // Runs before login, so nothing queued earlier can be written into the new session.
            outbox.removeAllElements();
        }
        if (!doLogin()) {
            workerThread = null;
            return;
        }

        // After login, sends a type-29 packet with the system info as length-prefixed UTF-8; if
        // encoding fails, the body is empty.
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        try {
            StreamUtil.writeShortLengthBytes(bas, TextUtil.toUtf8Bytes(MORANGE.instance.systemInfo));
        } catch (Exception e) {
        }
        sendPacketDefault(new Packet(29, new ByteArrayWritable(bas.toByteArray())));

        int reloginCount = 100;
        // The post-decrement test lets the loop run at most 101 rounds (counts 100 down to 0).
        while (running && reloginCount-- >= 0) {            
            connected = true;
            //Enable all components
            app.refreshComponents();
            if (getConnectionType() == CHTYPE_SOCKET) {
                waitAndSend();
            } else if (getConnectionType() == CHTYPE_HTTP) {
                runHttpLoop();
            }
            // After a session loop ends: reset, then up to three login attempts one second apart.
            // A null message means success and starts the next round, a suspend ends everything,
            // and a remaining message logs out with it.
            resetSession();
            //Relogin
            String errorMessage = Strings.get("Unable to connect to server.") +
                " " + Strings.get("Please check network connection.");
            for (int retry = 0; retry < 3 && running; ++retry) {            
                MORANGE.logMessage("Relogin: " + (retry + 1));
                try { Thread.sleep(1000); } catch (Exception e) {}
                if (!running) {
                    break;
                }
                errorMessage = reLogin();
                if (errorMessage == null) {
                    break;
                }
            }//end of retry
            if (!running) {
                break;
            }
            if (!TextUtil.isEmpty(errorMessage)) {//Failure
                logout(errorMessage, false);
                break;
            }//Connected
        }//end of relogin
        workerThread = null;
    }

    /**
     * Every HTTP request is a POST with the session cookie, or a fixed value before one exists,
     * and asks the server to close after the exchange. X-Online-Host names the real host when a
     * proxy is the URL target.
     */
    private void setHttpHeaders(HttpConnection connection) throws IOException {
        connection.setRequestMethod("POST");
        if (!TextUtil.isEmpty(cookie)) {
            connection.setRequestProperty("mrgkie", cookie);
        } else {
            connection.setRequestProperty("mrgkie", "00000000000000000000000000000000");
        }
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Connection", "Close");
        if (!TextUtil.isEmpty(getProxyUrl())) {
            connection.setRequestProperty("X-Online-Host", this.onlineHost);
        }
    }
    
    /**
     * A non-empty cookie header that differs from the current cookie replaces it, which
     * runHttpLoop then treats as a disconnect. A Host header redirects the next request. Returns
     * the HTTP status.
     */
    private int readHttpHeaders(HttpConnection connection) throws IOException {
        String cookie = connection.getHeaderField("Set-mrgkie");
        if (!TextUtil.isEmpty(cookie) && cookie.equals(this.cookie) == false) {
            this.cookie = cookie;
            MORANGE.logMessage("Cookie: updated");
        }
        String host = connection.getHeaderField("Host");
        if (!TextUtil.isEmpty(host)) {
            this.onlineHost = host;
            MORANGE.logMessage("Host: " + host);
        }
        return connection.getResponseCode();
    }
    
    /**
     * The output stream is created on first write for each connection, inside the lock so two
     * threads cannot both create it.
     */
    private void writeBytes(byte[] bytes) throws IOException {
        synchronized (writeLock) {
            if (outStream == null) {
                outStream = new ChunkedOutputStream(
                    ((StreamConnection)connection).openOutputStream(), connection, this.connectionType);
            }
            MORANGE.logMessage("<< " + bytes.length + " bytes.");
            StreamUtil.writeBytes(outStream, bytes);
            MORANGE.logMessage("<< " + bytes.length + " bytes sent.");
        }
    }
    
    /**
     * Sockets only, and only while logged in, because transport 0 would be dropped offline anyway.
     */
    public final void sendHeartbeat() {
        if (getConnectionType() == CHTYPE_SOCKET && loginState == 1) {
            queueOrSave(keepAlivePacket, 0);
        }
    }

    /**
     * The username is stored in lower case, and the per-user config keys are built from this form;
     * must be called before start() because doLogin reads both fields.
     */
    public final void setCredentials(String username, String password) {
        this.username = username.toLowerCase();
        this.password = password;
    }

    /**
     * Suspends the app's connection and resets the session. When a message is given it is shown,
     * and the calling thread is blocked, checking every 500 ms, until the screen's component is
     * cleared. Called from run(), this blocks the worker.
     */
    public final void logout(String message, boolean clearConfirmed) {
        BaseScreen.display.currentScreen.clearTitle();
        app.connection.suspend();
        if (clearConfirmed) {
            app.reloadAll();
        }
        resetSession();
        if (!TextUtil.isEmpty(message)) {
            BaseScreen.display.currentScreen.showWithType(message, 1);
            while (BaseScreen.display.currentScreen.component != null) {
                try { Thread.sleep(500); } catch (Exception e) {}
            }
        }
        if (BaseScreen.display.currentScreen == LoginManager.getCurrent()) {
            MORANGE.instance.reloadAll();
        }
    }
    
    /**
     * Clears the cookie so the login starts a fresh session, then tries the server list for the
     * effective transport in order. The first server that opens and returns a login result ends
     * the search, whatever the result. Other failures close and move on, except a
     * SecurityException, which is rethrown at once. If every server fails, defaultResult is
     * returned.
     */
    private byte loginWithServers(String username, String password, byte defaultResult)
                throws Exception {
        this.cookie = null;
        byte result = defaultResult;
        //Try servers
        String[] servers = null;
        servers = (getConnectionType() == CHTYPE_HTTP) ? wapServers : internetServers;
        for (int i = 0; i < servers.length; i++) {
            try {
                openConnection(servers[i]);
                result = tryLogin(username, password);
                break;
            } catch (Exception e) {
                this.onlineHost = null;
                closeConnection();
                if (e instanceof SecurityException) {
                    throw e;
                }
            }
        }
        return result;
    }
    
    /**
     * The result depends only on the authenticator: true when none is set.
     */
    public final boolean isSessionValid() {
        Authenticator authenticator = this.authenticator;
        String session = this.username +
            (TextUtil.isEmpty(password) ? "" : (",pwd=" + 
                new PasswordEncoder().encodeString(password)));
        return authenticator == null ? true : authenticator.isAuthenticated();
    }
    
    /**
     * Sets the state to connecting and maps the login result to a message. Result 0, or any code
     * not listed, falls through to the post-login steps; every failure logs out with its message
     * and returns false. After a success it loads the agent list for HTTP when no serverUrl is
     * fixed, saves the credentials, replays pending data and starts the components.
     */
    private boolean doLogin() { 
        String errorMessage = Strings.get("Unable to connect to server.") +
                " " + Strings.get("Please check network connection.");
        try {
            loginState = 2;
            MORANGE.updateHomeState();
            if (!isSessionValid()) {
                this.logout(null, true);
                return false;
            }
            byte result = loginWithServers(username, password,
                    (byte)4);
            if (result == 1) { 
                errorMessage = Strings.get("Unable to connect to server.") +
                " " + Strings.get("Please check network connection.");
                throw new Exception("Connection failure.");
            }
            // Wrong credentials: the saved default user and password are cleared, and for a
            // mobile-url user the unregistered username too, so they are not reused on the next
            // login.
            if (result == 2) {
                ConfigStore.openStore();
                //Reset user and saved password
                ConfigStore.saveConfig("DEFAULT_USER", "");
                ConfigStore.saveConfig("PASSWORD_" + this.username, "");
                if (MORANGE.isMobileUrl(this.username)) {
                    ConfigStore.saveConfig("UNREGISTERED_USERNAME", "");
                }
                ConfigStore.closeStore();
                String message = Strings.get("Unable to login.") + 
                    " " + Strings.get("Please check username and password.");
                logout(message, true);
                return false;
            }
            if (result == 3 ||
                result == 5) {
                errorMessage = Strings.get("Server is under maintenance.") + " " + 
                        Strings.get("Please try again later.");
                throw new Exception("Server maintenance.");
            }
            if (result == 4) {
                errorMessage = Strings.get("Unable to connect to server.") + 
                                " " + Strings.get("Please check network connection.");
                throw new Exception("Connection timeout.");
            }
            if (result == 6) {
                errorMessage = Strings.get("This account has been disabled.");
                throw new Exception("Account disabled.");
            }
        } catch (SecurityException e) {
            // Raised when network access is refused, so the message asks for permission rather
            // than blaming the network.
            app.log.logMessage("Login: " + e);
            errorMessage = Strings.get("Connection failed. Please restart Morange and give it permission to access network.");
            logout(errorMessage, false);
            return false;
        } catch (Exception e) {
            app.log.logMessage("Login: " + e);
            logout(errorMessage, false);
            return false;
        }
        //Transport postlogin
        if (getConnectionType() == CHTYPE_HTTP &&
            TextUtil.isEmpty(MORANGE.instance.serverUrl)) {
            //comma separated agent list
            String agentListText = null;
            // The agent list comes from parsing the AGENTS property, or "/agents" by default; a
            // parse failure leaves any earlier list unchanged.
            try {
                agentListText = DataParser.parse(app.getPropertyOrDefault("AGENTS", "/agents"));
            } catch (Exception e) {
            }

            // A non-empty result replaces the whole list in order, then one agent is moved to the
            // front at random.
            if (!TextUtil.isEmpty(agentListText)) {
                if (agentList == null) {
                    agentList = new Vector();
                } else {
                    agentList.removeAllElements();
                }
                String[] agents = TextUtil.split(agentListText, ",");
                for (int i = 0; i < agents.length; ++i) {
                    agentList.addElement(agents[i]);
                }
                rotateAgents();
            }
        }
        app.username = username;
        app.password = password;
        
        //Remember password
        ConfigStore.saveConfig("PASSWORD_" + this.username, password);
        ConfigStore.loadConfig("VERIFIED_MOBILE_" + this.username);
        MORANGE.clearHome();
        try {
            // A failed replay is only logged; the login still counts as successful.
            sendPendingData(username);
        } catch (Exception e) {
            app.log.logMessage("SendPendingData: " + e);  
        }
        app.initComponents();
        return true;
    }
    
    /**
     * Same result mapping as doLogin, but it returns the message instead of logging out and null
     * on success. Wrong credentials are the exception: they log out here before returning the
     * message. It skips the session check, the agent list and component start-up, because run()
     * calls it only for an established user.
     */
    private String reLogin() {
        String errorMessage = Strings.get("Unable to connect to server.") +
                " " + Strings.get("Please check network connection.");
        try {
            // Marks the state as connecting, so a transport-2 send made during the retry does not
            // start a second automatic login.
            loginState = 2;
            MORANGE.updateHomeState();
            byte result = loginWithServers(username, password,
                    (byte)4);
            if (result == 1) { 
                errorMessage = Strings.get("Unable to connect to server.") +
                " " + Strings.get("Please check network connection.");
                throw new Exception("Connection failure.");
            }
            if (result == 2) {
                ConfigStore.openStore();
                //Reset user and saved password
                ConfigStore.saveConfig("DEFAULT_USER", "");
                ConfigStore.saveConfig("PASSWORD_" + this.username, "");
                ConfigStore.closeStore();
                errorMessage = Strings.get("Unable to login.") + 
                    " " + Strings.get("Please check username and password.");
                logout(errorMessage, true);
                return errorMessage;
            }
            if (result == 3 ||
                result == 5) {
                errorMessage = Strings.get("Server is under maintenance.") + " " + 
                        Strings.get("Please try again later.");
                throw new Exception("Server maintenance.");
            }
            if (result == 4) {
                errorMessage = Strings.get("Unable to connect to server.") + 
                                " " + Strings.get("Please check network connection.");
                throw new Exception("Connection timeout.");
            }
            if (result == 6) {
                errorMessage = Strings.get("This account has been disabled.");
                throw new Exception("Account disabled.");
            }
        } catch (SecurityException e) {
            app.log.logMessage("Login: " + e);
            errorMessage = Strings.get("Connection failed. Please restart Morange and give it permission to access network.");
            return errorMessage;
        } catch (Exception e) {
            app.log.logMessage("Login: " + e);
            return errorMessage;
        }
        //Transport postlogin
        MORANGE.clearHome();
        try {
            sendPendingData(username);
        } catch (Exception e) {
            app.log.logMessage("SendPendingData: " + e);  
        }
        return null;
    }
    
}
