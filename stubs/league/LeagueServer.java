// A plain stand-in for the game's League server (the League server is a game's server; it is not rebuilt
// here), for local play and tests only. Everything is kept in memory and lost when it stops.
// Run: java stubs/league/LeagueServer.java [port]   (default 8765, binds 127.0.0.1 only)
// Protocol: HTTP POST, body and reply are UTF-8 key=value lines (see GameClient).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class LeagueServer {
    static final int ROOM_SIZE = 30;
    // the room names MultiplayerLobby.chooseRoom builds; a room's url is its name
    static final List<String> ROOMS = Arrays.asList("L1_GB_1", "L1_GB_2", "L2_GB_1", "L2_GB_2", "L3_GB_1", "L3_GB_2", "L4_GB_1", "L4_GB_2");

    static final class Session {
        final long sid;
        final String name, room;
        String partner;
        boolean inLobby;
        final ArrayDeque<Map<String, String>> events = new ArrayDeque<>();
        Session(long sid, String name, String room) { this.sid = sid; this.name = name; this.room = room; }
    }

    static final class Challenge {
        final long id, created = System.currentTimeMillis(), timeout;
        final String from, to;
        Challenge(long id, String from, String to, long timeout) { this.id = id; this.from = from; this.to = to; this.timeout = timeout; }
    }

    private final HttpServer http;
    private final Map<String, String[]> accounts = new HashMap<>(); // lower-case name -> {name, password}
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private final Map<Long, Challenge> challenges = new LinkedHashMap<>();
    private final Map<String, Integer> scores = new HashMap<>(); // account name -> best score
    private long nextId = 1;

    private LeagueServer(int port) throws IOException {
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.http.createContext("/", this::exchange);
        this.http.start();
    }

    public static LeagueServer start(int port) throws IOException { return new LeagueServer(port); }
    public int getPort() { return this.http.getAddress().getPort(); }
    public void stop() { this.http.stop(0); }

    public static void main(String[] args) throws IOException {
        LeagueServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("League stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void exchange(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        Map<String, String> request = new HashMap<>();
        for (String line : new String(buf.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) request.put(line.substring(0, eq), line.substring(eq + 1));
        }
        Map<String, String> reply;
        synchronized (this) {
            reply = this.handle(request);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : reply.entrySet()) {
            body.append(e.getKey()).append('=').append(e.getValue().replace('\n', ' ').replace('\r', ' ')).append('\n');
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> status(String status) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("status", status);
        return reply;
    }

    private static Map<String, String> error(int code, String text) {
        Map<String, String> reply = status("error");
        reply.put("error", "43," + code + "," + text);
        return reply;
    }

    private static long number(Map<String, String> request, String key) {
        try {
            return Long.parseLong(request.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String[] account(String name, String pass) {
        String[] account = name == null ? null : this.accounts.get(name.toLowerCase());
        return account != null && account[1].equals(pass) ? account : null;
    }

    private Session byName(String name) {
        for (Session s : this.sessions.values()) {
            if (s.name.equalsIgnoreCase(name)) return s;
        }
        return null;
    }

    // sessions in a room, not counting one of the given name
    private int users(String room, String except) {
        int users = 0;
        for (Session s : this.sessions.values()) {
            users += room.equals(s.room) && !s.name.equals(except) ? 1 : 0;
        }
        return users;
    }

    private void queue(String to, String event, String from, String... fields) {
        Session target = to == null ? null : this.byName(to);
        if (target == null) return;
        Map<String, String> e = new LinkedHashMap<>();
        e.put("event", event);
        e.put("from", from);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            e.put(fields[i], fields[i + 1]);
        }
        target.events.add(e);
    }

    // ends a session: its pending challenges go, and whoever it was paired with hears it is gone
    private void end(Session s) {
        this.sessions.remove(s.sid);
        Set<String> others = new LinkedHashSet<>();
        Session partner = s.partner == null ? null : this.byName(s.partner);
        if (partner != null && s.name.equals(partner.partner)) {
            partner.partner = null;
            others.add(partner.name.toLowerCase());
        }
        for (Challenge c : new ArrayList<>(this.challenges.values())) {
            if (c.from.equals(s.name) || c.to.equals(s.name)) {
                this.challenges.remove(c.id);
                others.add((c.from.equals(s.name) ? c.to : c.from).toLowerCase());
            }
        }
        for (String other : others) {
            this.queue(other, "gone", s.name);
        }
    }

    private void expire() {
        long now = System.currentTimeMillis();
        for (Challenge c : new ArrayList<>(this.challenges.values())) {
            if (now - c.created >= c.timeout && this.challenges.remove(c.id) != null) {
                this.queue(c.from, "timeout", c.to, "id", String.valueOf(c.id), "reason", "0");
                this.queue(c.to, "timeout", c.from, "id", String.valueOf(c.id), "reason", "0");
            }
        }
    }

    private Map<String, String> handle(Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        String name = q.get("name");
        Session s = this.sessions.get(number(q, "sid"));
        Map<String, String> reply = status("ok");
        switch (cmd) {
        case "create":
            if (name == null || name.isEmpty() || q.get("pass") == null) return error(5, "bad request");
            if (this.accounts.containsKey(name.toLowerCase())) return error(1, "exists");
            this.accounts.put(name.toLowerCase(), new String[] {name, q.get("pass")});
            return reply;
        case "login":
            return this.account(name, q.get("pass")) != null ? reply : status("denied");
        case "rooms":
            reply.put("count", String.valueOf(ROOMS.size()));
            for (int i = 0; i < ROOMS.size(); i++) {
                reply.put("name" + i, ROOMS.get(i));
                reply.put("url" + i, ROOMS.get(i));
                reply.put("numusers" + i, String.valueOf(this.users(ROOMS.get(i), null)));
            }
            return reply;
        case "join": {
            String[] account = this.account(name, q.get("pass"));
            String room = q.get("room");
            if (account == null) return status("denied");
            if (!ROOMS.contains(room)) return error(4, "no room");
            if (this.users(room, account[0]) >= ROOM_SIZE) return error(3, "room full");
            Session old = this.byName(account[0]);
            if (old != null) this.end(old);
            Session fresh = new Session(this.nextId++, account[0], room);
            this.sessions.put(fresh.sid, fresh);
            reply.put("sid", String.valueOf(fresh.sid));
            return reply;
        }
        case "score": {
            if (q.containsKey("score")) {
                long points = number(q, "score");
                if (s == null) return error(2, "no session");
                if (points < 0 || points > Integer.MAX_VALUE) return error(5, "bad request");
                this.scores.merge(s.name, (int) points, Math::max);
            }
            List<Map.Entry<String, Integer>> table = new ArrayList<>(this.scores.entrySet());
            table.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareToIgnoreCase(b.getKey()) : Integer.compare(b.getValue(), a.getValue()));
            int rank = 0;
            while (rank < table.size() && !table.get(rank).getKey().equalsIgnoreCase(name)) {
                rank++;
            }
            rank = rank < table.size() ? rank + 1 : 0;
            reply.put("rank", String.valueOf(rank));
            long start = Math.max(0, number(q, "start"));
            long count = number(q, "count");
            for (int i = 0; i < count && start + i < table.size(); i++) {
                Map.Entry<String, Integer> e = table.get((int) start + i);
                reply.put("entry" + i, e.getKey() + ":" + e.getValue());
            }
            return reply;
        }
        case "disconnect":
            if (s != null) this.end(s);
            return reply;
        default:
            break;
        }
        if (s == null) return error(2, "no session");
        switch (cmd) {
        case "heartbeat":
            return reply;
        case "enterlobby":
        case "leavelobby":
            s.inLobby = cmd.equals("enterlobby");
            return reply;
        case "users": {
            int i = 0;
            reply.put("user" + i++, s.name + ":" + (s.inLobby ? 1 : 0));
            for (Session other : this.sessions.values()) {
                if (other != s && other.inLobby && other.room.equals(s.room)) {
                    reply.put("user" + i++, other.name + ":1");
                }
            }
            return reply;
        }
        case "challenge": {
            Session target = this.byName(q.get("to"));
            if (target == null) return error(2, "no session");
            Challenge c = new Challenge(this.nextId++, s.name, target.name, number(q, "timeout"));
            this.challenges.put(c.id, c);
            this.queue(c.to, "challenge", c.from, "id", String.valueOf(c.id), "challengemsg", q.getOrDefault("challengemsg", ""));
            reply.put("id", String.valueOf(c.id));
            return reply;
        }
        case "answer":
            for (Iterator<Challenge> it = this.challenges.values().iterator(); it.hasNext(); ) {
                Challenge c = it.next();
                if (c.to.equals(s.name) && c.from.equalsIgnoreCase(q.get("to"))) {
                    it.remove();
                    boolean accepted = "true".equals(q.get("accept"));
                    this.queue(c.from, "reply", s.name, "id", String.valueOf(c.id), "accepted", String.valueOf(accepted));
                    Session challenger = this.byName(c.from);
                    if (accepted && challenger != null) {
                        challenger.partner = s.name;
                        s.partner = challenger.name;
                    }
                    break;
                }
            }
            return reply;
        case "cancel": {
            Challenge c = this.challenges.get(number(q, "id"));
            if (c != null && c.from.equals(s.name)) {
                this.challenges.remove(c.id);
                this.queue(c.to, "cancel", s.name, "id", String.valueOf(c.id));
            }
            return reply;
        }
        case "send": {
            Session target = this.byName(q.get("to"));
            if (target == null) return error(2, "no session");
            this.queue(target.name, "msg", s.name, "msg", q.getOrDefault("msg", ""));
            return reply;
        }
        case "poll": {
            this.expire();
            Map<String, String> event = s.events.poll();
            if (event != null) {
                reply.put("cmd", "gamemsg");
                reply.put("msgid", String.valueOf(s.sid));
                reply.putAll(event);
            }
            return reply;
        }
        default:
            return error(5, "unknown command");
        }
    }
}
