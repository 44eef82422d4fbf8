/*
 * Talks to a league server over HTTP. Every call builds a key=value body in sendRequest, posts it
 * through post, splits the reply with parse, and checks it in processReply. call turns a denial
 * into an exception. joinRoom stores the session id and starts a poll timer and a heartbeat timer.
 * getMessage and handleGameMessage then carry server events to the listener. disconnect stops the
 * timers and schedules the close. One lock covers the session fields and every HTTP exchange, so
 * only one request is in flight at a time. getMessage needs a session from joinRoom first, or it
 * throws.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
  League network client. Every request is an HTTP POST to the address in the
  JAD attribute League-Server; request and reply bodies are UTF-8 key=value
  lines (cmd=..., sid=... once a session exists; the reply carries status=ok,
  denied or error with error=43,<code>,<text>). A request gets its answer in
  its own reply; server events (cmd=gamemsg, event=...) come only through the
  poll (ScheduledTask kind 4) and go to the listener.
*/
public final class GameClient {
    /**
     * Fixed in the constructor: true only when the League-Server attribute is present and not
     * empty.
     */
    public boolean available;
    public boolean secondary;
    /**
     * Period in milliseconds of the poll timer. It is read only in joinRoom, so a change takes
     * effect at the next join.
     */
    public long pollDelay = 300L;
    public Hashtable lastMessage;
    private final String server;
    /**
     * Guards sid and the timers and serializes every post; the ScheduledTask kinds reach it
     * through lock().
     */
    private final Object lock = new Object();
    private RecordStoreProxy listener;
    private String account;
    private String credential;
    private String pending;
    /**
     * A poll reply that getMessage has returned once and hands out again on its next call.
     */
    private String cached;
    /**
     * 0 means no session. Any other value is added as a sid line to each request.
     */
    private long sid;
    private Timer poll;
    private Timer beat;
    private Timer closer;
    private TimerTask task;
    /**
     * Requests that getMessage sends in place of a plain poll, oldest first.
     */
    private Vector primary = new Vector();
    /**
     * Requests that secondaryReply sends one per call; takeOutbox and setOutbox can swap the whole
     * queue.
     */
    private Vector outbox = new Vector();

    public GameClient(StarWars_BFTR game, boolean unused) {
        // getAppProperty gives null for a missing attribute, which leaves available false.
        this.server = game.getAppProperty("League-Server");
        this.available = this.server != null && this.server.length() > 0;
    }

    public final void setListener(RecordStoreProxy listener) {
        this.listener = listener;
    }

    public final RecordStoreProxy recordStore() {
        return this.listener;
    }

    public final boolean login(String name, String pass) throws DelimitedException {
        // A denied login returns false and keeps the previous account and credential. Only
        // status=ok stores them.
        if (!this.processReply(this.sendRequest(name, "login", args("pass", pass, null, null)))) {
            return false;
        }
        this.account = name;
        this.credential = pass;
        return true;
    }

    public final void createAccount(String name, String pass, String extra) throws DelimitedException {
        // Goes through call, so a denied creation throws instead of returning.
        this.call(name, "create", args("pass", pass, null, null));
    }

    // lists the ranking, or submits the score ("#" followed by digits) when list is false; returns [status, rank, "NAME:SCORE"...]
    public final Vector scoreRequest(boolean list, String game, String user, String user2, String score, int start, int count,
        boolean b, int i, String order, int j) throws DelimitedException {
        // start and count go to the server in every case. The score is added only when submitting.
        Hashtable extra = args("start", String.valueOf(start), "count", String.valueOf(count));
        if (!list) {
            // substring(1) drops the leading "#", so "#1500" is sent as score=1500.
            extra.put("score", score.substring(1));
        }
        Hashtable reply = this.call(user, "score", extra);
        Vector result = new Vector();
        result.addElement(reply.get("status"));
        // rank may be missing from the reply; the Vector then holds null in that slot.
        result.addElement(reply.get("rank"));
        // Collects entry0, entry1, and so on, up to count, stopping at the first missing key. With
        // count 10 and entries 0 to 3, the result has 6 elements.
        for (int k = 0; k < count && reply.get(key("entry", k)) != null; k++) {
            result.addElement(reply.get(key("entry", k)));
        }
        return result;
    }

    public final Hashtable listRooms(String lobby, String game) throws DelimitedException {
        return this.call(this.account, "rooms", null);
    }

    public final void joinRoom(String url, String name, String pass) throws DelimitedException {
        // The request runs before the lock is taken. A denied join throws here, and the current
        // session and timers stay as they were.
        Hashtable reply = this.call(name, "join", args("room", url, "pass", pass));
        synchronized (this.lock) {
            // Cancels the timers of any previous session, so a second join does not leave two
            // polls running.
            this.stopTimers();
            // Long.parseLong throws NumberFormatException if the reply has no numeric sid. The old
            // timers are already cancelled by then.
            this.sid = Long.parseLong((String) reply.get("sid"));
            this.account = name;
            this.credential = pass;
            this.poll = new Timer();
            this.beat = new Timer();
            // repeating tasks: MicroEmulator's timer loses a task that reschedules itself on its own timer
            this.poll.schedule(new ScheduledTask(this, 4, null, null, null, 0L, null, null), this.pollDelay, this.pollDelay);
            // The heartbeat first runs 180000 ms (three minutes) after the join and then every
            // three minutes. The poll starts after one pollDelay.
            this.beat.schedule(new ScheduledTask(this, 7, null, null, null, 0L, null, null), 180000L, 180000L);
        }
    }

    public final void enterLobby() throws DelimitedException {
        this.call(this.account, "enterlobby", null);
    }

    public final void leaveLobby() throws DelimitedException {
        this.call(this.account, "leavelobby", null);
    }

    // "NAME:x" for everyone in the lobby of this room, the caller included
    public final Vector listUsers(int a, int b, String c) throws DelimitedException {
        Hashtable reply = this.call(this.account, "users", null);
        Vector users = new Vector();
        for (int k = 0; reply.get(key("user", k)) != null; k++) {
            users.addElement(reply.get(key("user", k)));
        }
        return users;
    }

    public final long challenge(String target, int timeout, Hashtable params) throws DelimitedException {
        Hashtable extra = args("to", target, "timeout", String.valueOf(timeout));
        // Of params, only challengemsg is forwarded.
        if (params != null && params.get("challengemsg") != null) {
            extra.put("challengemsg", params.get("challengemsg"));
        }
        // The server's id for the challenge; cancelChallenge and the listener's reply and timeout
        // events use the same number.
        return Long.parseLong((String) this.call(this.account, "challenge", extra).get("id"));
    }

    public final void answerChallenge(String challenger, boolean accept) throws DelimitedException {
        this.call(this.account, "answer", args("to", challenger, "accept", accept ? "true" : "false"));
    }

    public final void cancelChallenge(long id) throws DelimitedException {
        this.call(this.account, "cancel", args("id", String.valueOf(id), null, null));
    }

    public final void sendMessage(String type, Hashtable params) throws DelimitedException {
        Hashtable extra = args("type", type, "to", (String) params.get("to"));
        // params must hold msg: Hashtable.put rejects a null value, unlike args, which skips it.
        extra.put("msg", params.get("msg"));
        this.call(this.account, "send", extra);
    }

    // ends the session: the timers stop and ScheduledTask kind 2 closes it on the server
    public final void disconnect() throws DelimitedException {
        synchronized (this.lock) {
            // Without a session there is nothing to close. sid itself stays set until closeSession
            // is called with this id.
            if (this.sid == 0) {
                return;
            }
            this.stopTimers();
            // The closer timer is kept and reused by later disconnects, unlike poll and beat.
            this.closer = this.closer != null ? this.closer : new Timer();
            // Captures account, credential, sid and server now, so a join made after this does not
            // change what the close sends.
            this.task = new ScheduledTask(this, 2, this.account, this.credential, null, this.sid, this.server, null);
            this.closer.schedule(this.task, 0L);
        }
    }

    public final Hashtable sendRequest(String account, String cmd, Hashtable extra) throws DelimitedException {
        StringBuffer body = new StringBuffer();
        // Order of lines: cmd, name, sid when set, then the extras in Hashtable order. line drops
        // any null value, so a null account sends no name line.
        line(body, "cmd", cmd);
        line(body, "name", account);
        if (this.sid != 0) {
            line(body, "sid", String.valueOf(this.sid));
        }
        for (Enumeration e = extra != null ? extra.keys() : null; e != null && e.hasMoreElements();) {
            String k = (String) e.nextElement();
            line(body, k, (String) extra.get(k));
        }
        try {
            return parse(this.post(body.toString()));
        } catch (Exception e) {
            throw new DelimitedException("43,0,network");
        }
    }

    // true on status=ok, false on status=denied; throws on an error
    public final boolean processReply(Hashtable reply) throws DelimitedException {
        String status = (String) reply.get("status");
        // A reply without a status line falls through to the throw.
        if ("ok".equals(status) || "denied".equals(status)) {
            return "ok".equals(status);
        }
        // The server's own error line is passed on unchanged; a reply with neither error nor a
        // known status gets the fallback.
        throw new DelimitedException(reply.get("error") != null ? (String) reply.get("error") : "43,0,bad reply");
    }

    private Hashtable call(String account, String cmd, Hashtable extra) throws DelimitedException {
        Hashtable reply = this.sendRequest(account, cmd, extra);
        // A denial becomes an exception, so every caller of call gets only ok replies.
        if (!this.processReply(reply)) {
            throw new DelimitedException("43,0,denied");
        }
        return reply;
    }

    private String post(String body) throws IOException {
        // The lock is held for the whole exchange. Timer tasks and game threads that post wait
        // here for each other.
        synchronized (this.lock) {
            HttpConnection c = (HttpConnection) Connector.open(this.server);
            OutputStream out = null;
            InputStream in = null;
            try {
                // Content-Length counts the UTF-8 bytes, not the characters: "é" adds 2.
                byte[] data = body.getBytes("UTF-8");
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                c.setRequestProperty("Content-Length", String.valueOf(data.length));
                out = c.openOutputStream();
                out.write(data);
                out.close();
                // Any status but 200 becomes an IOException carrying the server's message.
                if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new IOException(c.getResponseMessage());
                }
                in = c.openInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[256];
                // Reads in 256-byte chunks until read returns -1.
                for (int n; (n = in.read(chunk)) > 0;) {
                    buf.write(chunk, 0, n);
                }
                return new String(buf.toByteArray(), "UTF-8");
            } finally {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                c.close();
            }
        }
    }

    public static final Hashtable parse(String text) {
        Hashtable table = new Hashtable();
        // Null text gives an empty table. Each pass handles one line, and end+1 skips its '\n'.
        for (int start = 0, end; text != null && start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            int eq = text.indexOf('=', start);
            // Splits at the first '=' of the line. A line with no '=' or starting with '=' is
            // skipped. A repeated key keeps its last value. "status=ok\nrank=3" gives status→ok,
            // rank→3.
            if (eq > start && eq < end) {
                table.put(text.substring(start, eq), text.substring(eq + 1, end));
            }
        }
        return table;
    }

    private static void line(StringBuffer body, String key, String value) {
        if (value != null) {
            // Line breaks in a value become spaces, so "a\nb" is sent as "a b" and cannot start a
            // key line of its own.
            body.append(key).append('=').append(value.replace('\n', ' ').replace('\r', ' ')).append('\n');
        }
    }

    private static Hashtable args(String k1, String v1, String k2, String v2) {
        Hashtable table = new Hashtable();
        // A null value leaves its key out, so callers can pass (null, null) for an unused pair.
        if (v1 != null) {
            table.put(k1, v1);
        }
        if (v2 != null) {
            table.put(k2, v2);
        }
        return table;
    }

    private static String withSid(String request, long id) {
        // Puts the sid line after the request's own lines. The text must already end with '\n'.
        return new StringBuffer(request).append("sid=").append(id).append('\n').toString();
    }

    private static String key(String prefix, int index) {
        // key("entry", 2) gives "entry2".
        return new StringBuffer(prefix).append(index).toString();
    }

    private void stopTimers() {
        // The Timer objects stay referenced after cancel. joinRoom replaces them with new ones.
        if (this.poll != null) {
            this.poll.cancel();
        }
        if (this.beat != null) {
            this.beat.cancel();
        }
    }

    // inbound poll (ScheduledTask kind 4)

    public final boolean isConnected() {
        return this.sid != 0;
    }

    // first call polls once and keeps an event; the next call hands it over
    public final String getMessage() throws IOException {
        // On the first call, this polls and keeps the reply. The second call returns that same
        // text and clears it. The third call polls again.
        String message = this.cached;
        this.cached = null;
        if (message != null) {
            return message;
        }
        // Checked only after the cache, so a kept reply is still handed out after closeSession
        // clears sid.
        if (this.sid == 0) {
            throw new IOException("NO LISTENING ADDRESS");
        }
        String request = "cmd=poll\n";
        if (!this.primary.isEmpty()) {
            request = (String) this.primary.elementAt(0);
            // Taken off the queue before the post, so a failed post does not put it back.
            this.primary.removeElementAt(0);
        }
        message = this.post(withSid(request, this.sid));
        Hashtable reply = parse(message);
        // An error status becomes an IOException with the server's error text.
        if ("error".equals(reply.get("status"))) {
            throw new IOException((String) reply.get("error"));
        }
        // Only replies that carry a cmd line are kept and returned. A plain acknowledgement gives
        // null.
        this.cached = reply.get("cmd") != null ? message : null;
        return this.cached;
    }

    public final void handleGameMessage(Hashtable message) {
        // Copied once, so a setListener on another thread cannot switch listeners partway through
        // a dispatch.
        RecordStoreProxy listener = this.listener;
        String event = (String) message.get("event");
        String from = (String) message.get("from");
        if (listener == null) {
            return;
        }
        try {
            if ("msg".equals(event)) {
                listener.onMessage(from, message);
            } else if ("challenge".equals(event)) {
                listener.onChallenge(from, (String) message.get("challengemsg"));
            } else if ("reply".equals(event)) {
                // accepted counts only when it is exactly "true". A missing id throws
                // NumberFormatException, which the catch below absorbs.
                listener.onChallengeReply(Long.parseLong((String) message.get("id")), from, "true".equals(message.get("accepted")), (String) message.get("reply"));
            } else if ("timeout".equals(event)) {
                listener.onTimeout(Long.parseLong((String) message.get("id")), Integer.parseInt((String) message.get("reason")));
            } else if ("cancel".equals(event) || "gone".equals(event)) {
                // A withdrawn challenge and a departed player reach the listener the same way.
                listener.onWithdrawn(from);
            } else {
                // Any other event, including a missing one, is passed whole to markDirty.
                listener.markDirty(message);
            }
        } catch (RuntimeException e) {
            // a throw here would end the polling
        }
    }

    public final boolean shouldRefresh() {
        return this.listener != null;
    }

    public final void refresh() {
        // Assumes a listener; callers check shouldRefresh first.
        this.listener.markDirty(this.lastMessage);
    }

    public final long getSessionId() {
        return this.sid;
    }

    public final void setCredential(String credential) {
        this.credential = credential;
    }

    public final void setPending(String request) {
        this.pending = request;
    }

    // session close (ScheduledTask kind 2)

    public final void closeSession(long id) {
        synchronized (this.lock) {
            // Clears sid only if it still holds the closed session, so a close that runs after a
            // new join leaves the new session alone.
            if (this.sid == id) {
                this.sid = 0;
            }
        }
    }

    public final GameClient transport() {
        return this;
    }

    public final void sendClose(long id, int reason) throws IOException {
        // Posts with the id it is given, not the current sid.
        this.post(withSid("cmd=disconnect\n", id));
    }

    public final Object lock() {
        return this.lock;
    }

    public final void setTask(TimerTask task) {
        this.task = task;
    }

    // heartbeat (ScheduledTask kind 7)

    public final String account() {
        return this.account;
    }

    // ScheduledTask kinds 1, 3, 5 and 6, which nothing schedules

    public final String loginToken(String credential, String account) throws DelimitedException {
        // Takes the credential first and the account second, the reverse of login. It returns the
        // account on ok and null on a denial.
        return this.login(account, credential) ? account : null;
    }

    public final void onLoggedIn(String account) {
        this.account = account;
    }

    public final void onError(Throwable t) {
        // Forgets the stored credential.
        this.credential = null;
    }

    public final String pendingRequest() {
        return this.pending;
    }

    public static final void enqueue(Vector queue, String request) {
        queue.addElement(request);
    }

    public final Vector primaryQueue() {
        return this.primary;
    }

    public final Vector secondaryQueue() {
        return this.outbox;
    }

    // sends the oldest request of the secondary queue; its reply text
    public final String secondaryReply() throws IOException {
        // Returns null when nothing is queued.
        if (this.outbox.isEmpty()) {
            return null;
        }
        String request = (String) this.outbox.elementAt(0);
        // Removed before the post: if the post throws, the request is gone.
        this.outbox.removeElementAt(0);
        return this.post(withSid(request, this.sid));
    }

    // requests left unsent in the secondary queue, or null
    public final Object takeOutbox() {
        // Returns the live queue itself, not a copy.
        return this.outbox.isEmpty() ? null : this.outbox;
    }

    public final Object stagedOutbox() {
        // A new, empty queue on every call.
        return new Vector();
    }

    public final void setOutbox(Object queue) {
        // Anything other than a Vector makes this cast throw ClassCastException.
        this.outbox = (Vector) queue;
    }

    public final TimerTask nextTask() {
        return this.task;
    }
}
