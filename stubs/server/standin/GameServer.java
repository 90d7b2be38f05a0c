/*
 * Stand-in for the game's own server, which can't be had here: its web service (HTTP on
 * drafti.server) and its socket server (drafti.socket.port), both on 127.0.0.1 only, as the app
 * uses them (see the README). It knows no draughts rules: it applies a move only when the
 * session's validMoves hold it, and the next valid moves are supplied by whoever runs it
 * (setValidMoves). New sessions start on stubs/opening-position.json. It also serves a plain
 * picture at Facebook's picture address (drafti.picture.url), and plays the part of Facebook's
 * token check: only tokens given to addFacebookUser log in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {

    static final long HEARTBEAT_MILLIS = 5000;
    static final long CLOCK_MILLIS = 600000;

    private static GameServer instance;

    private final Map<String, String[]> facebookUsers = new LinkedHashMap<>(); // fbId -> name, token
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> challenges = new LinkedHashMap<>();
    private final Map<Integer, List<Connection>> connections = new LinkedHashMap<>(); // newest last
    private final Map<Integer, String> statuses = new LinkedHashMap<>();
    private final Map<Integer, List<String>> sent = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> requests = new LinkedHashMap<>();
    private final Map<String, Integer> pictureWidths = new LinkedHashMap<>();
    private final Map<String, Integer> waiting = new LinkedHashMap<>(); // "LetsPlay" or a rematched session id -> user
    private int nextId = 1;

    /** Starts the stand-in once per process, on the ports that the app's settings name. */
    public static synchronized GameServer get() {
        if (instance == null) {
            instance = new GameServer();
            try {
                instance.start(URI.create(System.getProperty("drafti.server")).getPort(),
                        Integer.getInteger("drafti.socket.port"));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return instance;
    }

    private void start(int httpPort, int socketPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        http.start();
        final ServerSocket server = new ServerSocket(socketPort, 50, loopback);
        daemon().newThread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon().newThread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        Executors.newSingleThreadScheduledExecutor(daemon()).scheduleAtFixedRate(() -> {
            for (Connection c : connectionList()) {
                c.println("heartbeat");
            }
        }, HEARTBEAT_MILLIS, HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
    }

    // ---- what tests and runs use ----

    /** Plays Facebook's part: this user's token is one that Facebook issued. */
    public synchronized void addFacebookUser(String fbId, String firstName, String token) {
        facebookUsers.put(fbId, new String[]{firstName, token});
    }

    public synchronized void setPictureWidth(String fbId, int width) {
        pictureWidths.put(fbId, width);
    }

    public synchronized JSONObject user(String fbId) {
        for (JSONObject user : users.values()) {
            if (user.optString("fbId").equals(fbId)) {
                return user;
            }
        }
        return null;
    }

    /** The requests that the web service named service (or "picture") received, oldest first. */
    public synchronized List<JSONObject> requests(String service) {
        return new ArrayList<>(requests.getOrDefault(service, new ArrayList<JSONObject>()));
    }

    /** Every line that this user's app sent on the socket, oldest first. */
    public synchronized List<String> linesFrom(int userId) {
        return new ArrayList<>(sent.getOrDefault(userId, new ArrayList<String>()));
    }

    public synchronized String status(int userId) {
        return statuses.get(userId);
    }

    public synchronized boolean isConnected(int userId) {
        return connections.containsKey(userId);
    }

    private synchronized Connection connection(int userId) {
        List<Connection> open = connections.get(userId);
        return open == null ? null : open.get(open.size() - 1);
    }

    /** Sends any line to a connected user, on the newest connection; false when it has none. */
    public boolean push(int userId, String line) {
        Connection c = connection(userId);
        if (c == null) {
            return false;
        }
        c.println(line);
        return true;
    }

    /** Ends this user's connections from the server's side, as a server going away does. */
    public synchronized void disconnect(int userId) throws IOException {
        for (Connection c : connections.getOrDefault(userId, new ArrayList<Connection>())) {
            c.socket.shutdownOutput();
        }
    }

    /** The session as the app receives it. */
    public synchronized JSONObject session(int id) {
        return toClient(sessions.get(id));
    }

    public synchronized JSONObject state(int sessionId) {
        return sessions.get(sessionId).optJSONObject("state");
    }

    /** Supplies the moves that the side to play may make next, keyed by notation. */
    public synchronized void setValidMoves(int sessionId, JSONObject validMoves) throws Exception {
        JSONObject session = sessions.get(sessionId);
        session.getJSONObject("state").put("validMoves", validMoves);
        session.put("updateNumber", session.getInt("updateNumber") + 1);
        sendToPlayers(session, "/UpdateSession/", new JSONObject().put("session", toClient(session)));
    }

    /** Makes a session between two users, as a paired /LetsPlay does; a is white. */
    public synchronized JSONObject startSession(int a, int b) throws Exception {
        JSONObject session = newSession(a, b);
        sendToPlayers(session, "/StartGame/", new JSONObject().put("session", toClient(session)));
        sendToPlayers(session, "/NewSession/", new JSONObject().put("id", session.getInt("id")).put("creator", a));
        return toClient(session);
    }

    // ---- web service ----

    private void handleHttp(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json";
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.endsWith("/picture")) {
                String fbId = name.substring(0, name.length() - "/picture".length());
                synchronized (this) {
                    requests.computeIfAbsent("picture", k -> new ArrayList<JSONObject>()).add(new JSONObject().put("fbId", fbId));
                }
                body = picture(fbId);
                type = "image/png";
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject req = new JSONObject(text.isEmpty() ? "{}" : text);
                body = service(name, req).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            body = ("{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized JSONObject service(String name, JSONObject req) throws Exception {
        requests.computeIfAbsent(name, k -> new ArrayList<JSONObject>()).add(req);
        JSONObject res = new JSONObject().put("status", "ok");
        if ("Login".equals(name)) {
            String[] fb = facebookUsers.get(req.optString("fbId"));
            if (fb == null || !fb[1].equals(req.optString("fbToken"))) {
                return res.put("status", "denied");
            }
            JSONObject user = user(req.getString("fbId"));
            if (user == null) {
                int id = nextId++;
                user = new JSONObject().put("id", id).put("fbId", req.getString("fbId"))
                        .put("firstName", fb[0]).put("secret", java.util.UUID.randomUUID().toString());
                users.put(id, user);
            }
            return res.put("user", user);
        }
        if ("RegisterDevice".equals(name)) {
            return res;
        }
        JSONObject user = bySecret(req.optString("secret"));
        if (user == null) {
            return res.put("status", "denied");
        }
        int userId = user.getInt("id");
        if ("GetFriends".equals(name)) {
            JSONObject map = new JSONObject();
            JSONArray keySet = new JSONArray();
            for (JSONObject other : users.values()) {
                if (other.getInt("id") != userId) {
                    keySet.put(other.getString("id"));
                    map.put(other.getString("id"), new JSONObject().put("id", other.getInt("id"))
                            .put("fbId", other.getString("fbId")).put("firstName", other.getString("firstName")));
                }
            }
            return res.put("friends", new JSONObject().put("keySet", keySet).put("map", map));
        }
        if ("GetSessions".equals(name)) {
            JSONObject map = new JSONObject();
            JSONArray keySet = new JSONArray();
            for (JSONObject session : sessions.values()) {
                if (session.getJSONObject("players").has(String.valueOf(userId))) {
                    keySet.put(session.getString("id"));
                    map.put(session.getString("id"), toClient(session));
                }
            }
            return res.put("sessions", new JSONObject().put("keySet", keySet).put("map", map));
        }
        if ("JoinSession".equals(name)) {
            JSONObject session = sessions.get(req.getInt("sessionId"));
            if (session == null) {
                return res.put("status", "unknown session");
            }
            session.getJSONObject("players").put(String.valueOf(userId),
                    new JSONObject().put("name", user.getString("firstName")).put("user", userId));
            session.put("updateNumber", session.getInt("updateNumber") + 1);
            sendToPlayers(session, "/PlayerJoin/", new JSONObject().put("session", toClient(session)));
            return res;
        }
        return res.put("status", "unknown service");
    }

    private JSONObject bySecret(String secret) {
        for (JSONObject user : users.values()) {
            if (user.optString("secret").equals(secret)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Draws a solid-colour PNG 50 pixels high, 50 wide unless setPictureWidth gave another width,
     * coloured from the fbId's hash; Facebook's picture address serves the user's own profile
     * photo instead.
     */
    private synchronized byte[] picture(String fbId) throws IOException {
        int width = pictureWidths.getOrDefault(fbId, 50);
        BufferedImage image = new BufferedImage(width, 50, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(fbId.hashCode() & 0xffffff).getRGB();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- socket ----

    private class Connection {
        final Socket socket;
        final PrintWriter out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(socket.getOutputStream(), true);
        }

        synchronized void println(String line) {
            out.println(line);
        }
    }

    private synchronized List<Connection> connectionList() {
        List<Connection> all = new ArrayList<>();
        for (List<Connection> open : connections.values()) {
            all.addAll(open);
        }
        return all;
    }

    private void serve(Socket socket) {
        Integer userId = null;
        try {
            Connection connection = new Connection(socket);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (this) {
                    if (userId == null) {
                        userId = login(line, connection);
                        if (userId == null) {
                            break;
                        }
                        continue;
                    }
                    sent.computeIfAbsent(userId, k -> new ArrayList<String>()).add(line);
                    try {
                        received(userId, line);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            // the app went away
        } finally {
            synchronized (this) {
                List<Connection> open = userId == null ? null : connections.get(userId);
                if (open != null) {
                    open.removeIf(c -> c.socket == socket);
                    if (open.isEmpty()) {
                        connections.remove(userId);
                    }
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private Integer login(String line, Connection connection) throws IOException {
        try {
            if (!line.startsWith("/Login/")) {
                return null;
            }
            JSONObject req = new JSONObject(line.substring("/Login/".length()));
            JSONObject user = bySecret(req.optString("secret"));
            if (user == null) {
                return null;
            }
            int userId = user.getInt("id");
            connections.computeIfAbsent(userId, k -> new ArrayList<Connection>()).add(connection);
            sent.computeIfAbsent(userId, k -> new ArrayList<String>()).add(line);
            if (req.has("sessionId")) {
                JSONObject session = sessions.get(req.getInt("sessionId"));
                if (session != null) {
                    sendToPlayers(session, "/PlayerJoin/", new JSONObject().put("session", toClient(session)));
                }
            }
            return userId;
        } catch (Exception e) {
            return null;
        }
    }

    private void received(int userId, String line) throws Exception {
        if (!line.startsWith("/")) {
            statuses.put(userId, line);
            return;
        }
        int slash = line.indexOf('/', 1);
        String action = slash < 0 ? line : line.substring(0, slash);
        JSONObject req = new JSONObject(slash < 0 ? "{}" : line.substring(slash + 1));
        if ("/LetsPlay".equals(action)) {
            pair("LetsPlay", userId);
        } else if ("/Rematch".equals(action)) {
            pair(String.valueOf(req.getInt("sessionId")), userId);
        } else if ("/CreateChallenge".equals(action)) {
            statuses.put(userId, "T");
            int id = nextId++;
            JSONObject challenge = new JSONObject().put("id", id).put("challenger", userId)
                    .put("challenged", req.getInt("challenged"))
                    .put("challengerName", users.get(userId).getString("firstName"));
            challenges.put(id, challenge);
            JSONObject sent = new JSONObject().put("id", id).put("challengerName", challenge.getString("challengerName"));
            push(req.getInt("challenged"), "/Challenge/" + new JSONObject().put("challenge", sent));
        } else if ("/AcceptChallenge".equals(action)) {
            statuses.put(userId, "R");
            JSONObject challenge = challenges.remove(req.getInt("challengeId"));
            if (challenge != null && challenge.getInt("challenged") == userId) {
                startSession(challenge.getInt("challenger"), userId);
            }
        } else if ("/RejectChallenge".equals(action)) {
            statuses.put(userId, "I");
            challenges.remove(req.getInt("challengeId"));
        } else if ("/MakeMove".equals(action)) {
            statuses.put(userId, "P");
            makeMove(userId, req);
        }
    }

    /** The first user to ask under key waits; the next one starts a session with it (the first is white). */
    private void pair(String key, int userId) throws Exception {
        statuses.put(userId, "M");
        Integer other = waiting.get(key);
        if (other == null || other == userId) {
            waiting.put(key, userId);
        } else {
            waiting.remove(key);
            startSession(other, userId);
        }
    }

    // ---- sessions ----

    private JSONObject newSession(int whiteId, int blackId) throws Exception {
        JSONObject opening = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "opening-position.json")), StandardCharsets.UTF_8));
        JSONObject white = users.get(whiteId);
        JSONObject black = users.get(blackId);
        JSONObject state = new JSONObject()
                .put("pieces", opening.getJSONArray("pieces"))
                .put("validMoves", opening.getJSONObject("validMoves"))
                .put("nextPlayer", new JSONObject().put("fbId", white.getString("fbId")))
                .put("white", new JSONObject().put("fbId", white.getString("fbId")).put("name", white.getString("firstName")).put("user", whiteId))
                .put("black", new JSONObject().put("fbId", black.getString("fbId")).put("name", black.getString("firstName")).put("user", blackId))
                .put("whiteCount", 12).put("blackCount", 12)
                .put("movesHistory", new JSONArray())
                .put("whiteMillis", CLOCK_MILLIS).put("blackMillis", CLOCK_MILLIS)
                .put("deadlinePrintTime", System.currentTimeMillis());
        int id = nextId++;
        JSONObject players = new JSONObject()
                .put(String.valueOf(whiteId), new JSONObject().put("name", white.getString("firstName")).put("user", whiteId))
                .put(String.valueOf(blackId), new JSONObject().put("name", black.getString("firstName")).put("user", blackId));
        JSONObject session = new JSONObject().put("id", id).put("updateNumber", 1).put("creator", whiteId)
                .put("players", players).put("state", state);
        sessions.put(id, session);
        statuses.put(whiteId, "P");
        statuses.put(blackId, "P");
        return session;
    }

    /** The session as sent: its state serialised, seats ONLINE while connected, clocks now. */
    private JSONObject toClient(JSONObject session) {
        try {
            JSONObject state = new JSONObject(session.getJSONObject("state").toString());
            for (String seat : new String[]{"white", "black"}) {
                JSONObject player = state.getJSONObject(seat);
                player.put("status", connections.containsKey(player.getInt("user")) ? "ONLINE" : "OFFLINE");
            }
            boolean whiteToPlay = state.getJSONObject("nextPlayer").getString("fbId").equals(state.getJSONObject("white").getString("fbId"));
            long ticking = state.getLong(whiteToPlay ? "whiteMillis" : "blackMillis")
                    - (System.currentTimeMillis() - state.getLong("deadlinePrintTime"));
            state.put("tickingMillis", ticking).put("opponentMillis", state.getLong(whiteToPlay ? "blackMillis" : "whiteMillis"))
                    .put("deadlinePrintTime", System.currentTimeMillis());
            JSONObject out = new JSONObject(session.toString());
            out.remove("state");
            return out.put("jsonSerialisedState", state.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendToPlayers(JSONObject session, String prefix, JSONObject payload) throws Exception {
        Iterator<String> keys = session.getJSONObject("players").keys();
        while (keys.hasNext()) {
            push(Integer.parseInt(keys.next()), prefix + payload);
        }
    }

    private void makeMove(int userId, JSONObject req) throws Exception {
        JSONObject session = sessions.get(req.getInt("sessionId"));
        String notation = req.getString("move");
        JSONObject state = session == null ? null : session.getJSONObject("state");
        JSONObject move = state == null ? null : state.getJSONObject("validMoves").optJSONObject(notation);
        boolean white = state != null && state.getJSONObject("white").getInt("user") == userId;
        if (move == null || !state.getJSONObject("nextPlayer").getString("fbId").equals(users.get(userId).getString("fbId"))) {
            push(userId, "/MoveRejected/" + new JSONObject().put("move", notation));
            return;
        }
        List<JSONObject> hops = new ArrayList<>();
        hops.add(move);
        JSONArray chain = req.optJSONArray("chain");
        for (int i = 0; chain != null && i < chain.length(); i++) {
            JSONObject next = hops.get(i).optJSONObject("chainMoves") == null ? null
                    : hops.get(i).getJSONObject("chainMoves").optJSONObject(chain.getString(i));
            if (next == null) {
                push(userId, "/MoveRejected/" + new JSONObject().put("move", notation));
                return;
            }
            hops.add(next);
        }
        JSONArray pieces = state.getJSONArray("pieces");
        for (JSONObject hop : hops) {
            JSONArray pos = hop.getJSONArray("pos");
            JSONArray dest = hop.getJSONArray("dest");
            JSONObject piece = pieces.getJSONArray(pos.getInt(0)).getJSONObject(pos.getInt(1));
            pieces.getJSONArray(pos.getInt(0)).put(pos.getInt(1), JSONObject.NULL);
            if (hop.optBoolean("promotion")) {
                piece.put("promoted", true);
            }
            pieces.getJSONArray(dest.getInt(0)).put(dest.getInt(1), piece);
            if (hop.optBoolean("capturing")) {
                JSONArray capture = hop.getJSONArray("capture");
                pieces.getJSONArray(capture.getInt(0)).put(capture.getInt(1), JSONObject.NULL);
                String count = white ? "blackCount" : "whiteCount";
                state.put(count, state.getInt(count) - 1);
            }
            state.getJSONArray("movesHistory").put(hop.getString("notation"));
        }
        String mover = white ? "whiteMillis" : "blackMillis";
        state.put(mover, state.getLong(mover) - (System.currentTimeMillis() - state.getLong("deadlinePrintTime")));
        state.put("deadlinePrintTime", System.currentTimeMillis());
        state.put("nextPlayer", new JSONObject().put("fbId", state.getJSONObject(white ? "black" : "white").getString("fbId")));
        state.put("validMoves", new JSONObject());
        session.put("updateNumber", session.getInt("updateNumber") + 1);
        JSONObject payload = new JSONObject().put("move", move);
        if (chain != null) {
            payload.put("chain", chain);
        }
        boolean over = state.getInt(white ? "blackCount" : "whiteCount") == 0;
        if (over) {
            state.put("winner", new JSONObject().put("user", userId));
        }
        sendToPlayers(session, "/PlayerMove/", payload.put("session", toClient(session)));
        if (over) {
            sendToPlayers(session, "/GameOver/", new JSONObject().put("session", toClient(session)));
        }
    }
}
