/*
 * Stand-in for the obretor push server (push.server.example): TCP 8100 for the SDK's push socket and
 * HTTP 80 for the install/referrer reports and the IP lookup the SDK asks ip.taobao.com for.
 * Packet: int length (big-endian, bytes after it) + short command + UTF-8 JSON body; every request is
 * answered with a frame of the same command, pushed messages go out as command 20.
 * Apps are read from stubs/apps.txt (appId,appKey,appSecret). Plain Java: no Android, no org.json.
 * Run alone: java -cp target/test-classes pushserver.PushServer (pushes are typed on stdin).
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class PushServer {
    static final String[] NAMES = {"command0", "register", "login", "add_tag", "delete_tag", "bind_alias",
            "unbind_alias", "unregister", "click", "stat", "heartbeat"};
    static final short PUSH_MESSAGE = 20;
    // address prefix -> country, region, city (中国/浙江/杭州, 美国/加利福尼亚/山景城, 中国/上海/上海)
    static final String[][] IP_TABLE = {
            {"1.2.", "\u4e2d\u56fd", "\u6d59\u6c5f", "\u676d\u5dde"},
            {"8.8.", "\u7f8e\u56fd", "\u52a0\u5229\u798f\u5c3c\u4e9a", "\u5c71\u666f\u57ce"},
            {"202.96.", "\u4e2d\u56fd", "\u4e0a\u6d77", "\u4e0a\u6d77"}};

    private static PushServer running;

    private final Map<Integer, String[]> apps = new HashMap<>();       // appId -> {appKey, appSecret}
    private final Map<String, Device> devices = new LinkedHashMap<>(); // clientId -> device
    private final Set<Connection> connections = Collections.synchronizedSet(new HashSet<>());
    private final List<String> clicks = new CopyOnWriteArrayList<>(), stats = new CopyOnWriteArrayList<>(),
            reports = new CopyOnWriteArrayList<>(), requests = new CopyOnWriteArrayList<>();
    private final AtomicLong lastMsgId = new AtomicLong(System.currentTimeMillis());
    private volatile boolean askLocation;
    private ServerSocket serverSocket;
    private HttpServer http;

    /** A device the server knows: its registered apps (each with its tags) and its aliases. */
    static class Device {
        final String clientId;
        final String deviceToken;
        final Map<Integer, Set<Short>> tags = new HashMap<>();
        final Map<Integer, String> aliases = new HashMap<>();
        Connection connection;

        Device(String clientId, String deviceToken) { this.clientId = clientId; this.deviceToken = deviceToken; }
    }

    /** Starts the server (TCP 8100, HTTP 80), or returns the one already running. */
    public static synchronized PushServer start() {
        if (running == null) {
            PushServer server = new PushServer();
            try {
                server.open();
            } catch (IOException e) {
                server.stop();
                throw new UncheckedIOException(e);
            }
            running = server;
        }
        return running;
    }

    public void stop() {
        synchronized (PushServer.class) {
            if (running == this) running = null;
        }
        closeQuietly(serverSocket);
        if (http != null) http.stop(0);
        for (Connection c : new ArrayList<>(connections)) c.close();
    }

    private void open() throws IOException {
        File file = new File(System.getProperty("pushserver.apps", "stubs/apps.txt"));
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s*,\\s*");
                if (parts.length == 3 && !line.startsWith("#")) apps.put(Integer.parseInt(parts[0]), new String[] {parts[1], parts[2]});
            }
        } else {
            System.out.println("[server] no apps file " + file + ": every app is unknown");
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(8100));
        daemon(this::acceptLoop, "pushserver-accept");
        try {
            http = HttpServer.create(new InetSocketAddress(80), 0);
            http.createContext("/report/install", this::report);
            http.createContext("/report/referrer", this::report);
            http.createContext("/service/getIpInfo.php", this::ipInfo);
            http.start();
        } catch (IOException e) {
            http = null;
            System.out.println("[server] HTTP port 80 not available: " + e.getMessage());
        }
        System.out.println("[server] listening on 8100 (push) and 80 (http), " + apps.size() + " apps known");
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Connection c = new Connection(serverSocket.accept());
                connections.add(c);
                daemon(c, "pushserver-connection");
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** One device connection: reads request frames and answers each with a frame of the same command. */
    class Connection implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        volatile Device device;
        volatile boolean loggedIn;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    int length = in.readInt();
                    short command = in.readShort();
                    byte[] body = new byte[length - 2];
                    in.readFully(body);
                    send(command, handle(this, command, new String(body, StandardCharsets.UTF_8)));
                }
            } catch (IOException | RuntimeException e) {
                // device gone (or sent garbage)
            } finally {
                close();
            }
        }

        synchronized void send(short command, String json) throws IOException {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            out.writeInt(2 + bytes.length);
            out.writeShort(command);
            out.write(bytes);
            out.flush();
        }

        void close() {
            connections.remove(this);
            synchronized (PushServer.this) {
                if (device != null && device.connection == this) device.connection = null;
            }
            closeQuietly(socket);
        }
    }

    private synchronized String handle(Connection conn, short command, String text) {
        String name = command > 0 && command < NAMES.length ? NAMES[command] : "command" + command;
        requests.add(name + " " + text);
        Map<String, Object> body = map(Json.parse(text));
        Map<String, Object> reply = new LinkedHashMap<>();
        if (command == 1) {
            register(conn, body, reply);
        } else if (command == 2) {
            login(conn, body, reply);
        } else {
            request(conn, command, body, text);
            reply.put("code", 0);
        }
        System.out.println("[server] " + name + " from " + (conn.device == null ? "unknown device" : conn.device.clientId) + ": " + text);
        return Json.write(reply);
    }

    private void register(Connection conn, Map<String, Object> body, Map<String, Object> reply) {
        String deviceKey = str(body.get("deviceId"));
        if (body.get("simulatedDeviceId") != null) deviceKey += "/" + str(body.get("simulatedDeviceId"));
        if (deviceKey.isEmpty()) deviceKey = str(body.get("macAddress"));
        Device device = deviceOf(clientIdOf(deviceKey), null);
        attach(conn, device);
        Map<String, Object> codes = new LinkedHashMap<>();
        for (Object o : list(body.get("apps"))) {
            Map<String, Object> app = map(o);
            int code = check(app);
            if (code == 0) device.tags.putIfAbsent(num(app.get("appId")), new HashSet<>());
            codes.put(str(num(app.get("appId"))), code);
        }
        reply.putAll(obj("clientId", device.clientId, "deviceToken", device.deviceToken, "codes", codes));
    }

    private void login(Connection conn, Map<String, Object> body, Map<String, Object> reply) {
        String clientId = str(body.get("clientId"));
        if (!clientId.isEmpty()) {
            // a device not seen before (e.g. after a server restart) is taken at its word for its apps and tags
            Device device = deviceOf(clientId, str(body.get("deviceToken")));
            attach(conn, device);
            for (Object o : list(body.get("apps"))) {
                Map<String, Object> app = map(o);
                if (check(app) == 0 && !device.tags.containsKey(num(app.get("appId")))) {
                    Set<Short> tags = new HashSet<>();
                    for (Object t : list(app.get("tags"))) tags.add((short) num(t));
                    device.tags.put(num(app.get("appId")), tags);
                }
            }
            conn.loggedIn = true;
        }
        reply.put("sessionId", randomHex(16));
        if (askLocation) reply.put("location", "gps");
    }

    private void request(Connection conn, short command, Map<String, Object> body, String text) {
        if (command == 8) clicks.add(text);
        if (command == 9) stats.add(text);
        Device device = conn.device;
        if (device == null) return;
        int appId = num(body.get("appId"));
        Set<Short> tags = device.tags.get(appId);
        if ((command == 3 || command == 4) && tags != null) {
            for (Object t : list(body.get("tags"))) {
                if (command == 3) tags.add((short) num(t));
                else tags.remove((short) num(t));
            }
        } else if (command == 5) {
            device.aliases.put(appId, str(body.get("alias")));
        } else if (command == 6) {
            device.aliases.remove(appId, str(body.get("alias")));
        } else if (command == 7) {
            device.tags.remove(appId);
            device.aliases.remove(appId);
        }
    }

    private Device deviceOf(String clientId, String deviceToken) {
        return devices.computeIfAbsent(clientId,
                id -> new Device(id, deviceToken == null || deviceToken.isEmpty() ? randomHex(32) : deviceToken));
    }

    private void attach(Connection conn, Device device) {
        if (conn.device != null && conn.device != device && conn.device.connection == conn) conn.device.connection = null;
        conn.device = device;
        device.connection = conn;
    }

    /** 0: known app with matching key and secret, 1: unknown appId, 2: wrong key or secret. */
    private int check(Map<String, Object> app) {
        String[] keys = apps.get(num(app.get("appId")));
        if (keys == null) return 1;
        return keys[0].equals(str(app.get("appKey"))) && keys[1].equals(str(app.get("appSecret"))) ? 0 : 2;
    }

    // ---- pushes: command 20 to every connected device that has the app (and the tag or alias) ----

    public int pushToApp(int appId, int msgType, String jsonText) {
        return push(appId, msgType, jsonText, d -> true, "app " + appId);
    }

    public int pushToTag(int appId, short tag, int msgType, String jsonText) {
        return push(appId, msgType, jsonText, d -> d.tags.get(appId).contains(tag), "tag " + tag + " of app " + appId);
    }

    public int pushToAlias(int appId, String alias, int msgType, String jsonText) {
        return push(appId, msgType, jsonText, d -> alias.equals(d.aliases.get(appId)), "alias " + alias + " of app " + appId);
    }

    private int push(int appId, int msgType, String jsonText, Predicate<Device> match, String what) {
        List<Connection> targets = new ArrayList<>();
        synchronized (this) {
            for (Device d : devices.values()) {
                if (d.connection != null && d.tags.containsKey(appId) && match.test(d)) targets.add(d.connection);
            }
        }
        String frame = Json.write(obj("appId", appId, "msgId", lastMsgId.incrementAndGet(), "msgType", msgType,
                "displayType", 0, "badgeNumber", 0, "showBadge", false, "json", Json.parse(jsonText)));
        int sent = 0;
        for (Connection c : targets) {
            try {
                c.send(PUSH_MESSAGE, frame);
                sent++;
            } catch (IOException e) {
                c.close();
            }
        }
        System.out.println("[server] push to " + what + " sent to " + sent + " device(s): " + frame);
        return sent;
    }

    public void askLocation(boolean ask) { askLocation = ask; }

    /** Forgets every device, connection and record, as a freshly started server (for the tests and the example). */
    public synchronized void reset() {
        for (Connection c : new ArrayList<>(connections)) c.close();
        devices.clear();
        askLocation = false;
        clicks.clear();
        stats.clear();
        reports.clear();
        requests.clear();
    }

    // ---- what the tests read ----

    /** The app's tags on any device. */
    public synchronized Set<Short> tagsOf(int appId) {
        Set<Short> tags = new HashSet<>();
        for (Device d : devices.values()) tags.addAll(d.tags.getOrDefault(appId, Collections.emptySet()));
        return tags;
    }

    public synchronized String aliasOf(int appId) {
        return devices.values().stream().map(d -> d.aliases.get(appId)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public synchronized boolean isRegistered(int appId) {
        return devices.values().stream().anyMatch(d -> d.tags.containsKey(appId));
    }

    /** Some connected device has logged in. */
    public boolean loggedIn() {
        synchronized (connections) {
            return connections.stream().anyMatch(c -> c.loggedIn);
        }
    }

    public List<String> clicks() { return new ArrayList<>(clicks); }
    public List<String> stats() { return new ArrayList<>(stats); }
    public List<String> reports() { return new ArrayList<>(reports); }
    public List<String> requests() { return new ArrayList<>(requests); }

    // ---- HTTP ----

    private void report(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder(ex.getRequestURI().getPath());
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) line.append(' ').append(pair, 0, eq).append('=').append(decode(pair.substring(eq + 1)));
        }
        reports.add(line.toString());
        System.out.println("[server] http " + line);
        answer(ex, "{\"code\":0}");
    }

    private void ipInfo(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String ip = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("ip=")) ip = decode(pair.substring(3));
        }
        Map<String, Object> reply = obj("code", 1);
        for (String[] row : IP_TABLE) {
            if (ip.startsWith(row[0])) reply = obj("code", 0, "data", obj("country", row[1], "region", row[2], "city", row[3]));
        }
        reports.add("/service/getIpInfo.php ip=" + ip);
        System.out.println("[server] http ip lookup " + ip + ": code " + reply.get("code"));
        answer(ex, Json.write(reply));
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // the SDK does not encode its form values
        }
    }

    // ---- small helpers ----

    /** The same device key always gives the same clientId. */
    static String clientIdOf(String deviceKey) {
        return UUID.nameUUIDFromBytes(deviceKey.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16);
    }

    /** An ordered JSON object from key, value pairs. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String randomHex(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, Math.min(length, 32));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new HashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays (List), strings, numbers (Long/Double), booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        /** Parses a JSON text; a text that is not JSON comes back as the plain string. */
        static Object parse(String text) {
            try {
                Json p = new Json(text);
                Object value = p.value();
                if (p.skip() == text.length()) return value;
            } catch (RuntimeException e) {
                // not JSON
            }
            return text;
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private char next() {
            skip();
            return s.charAt(i++);
        }

        private Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                char end = c == '{' ? '}' : ']', sep = s.charAt(skip());
                if (sep == end) i++;
                while (sep != end) {
                    Object v = value();
                    if (c == '[') l.add(v);
                    else if (v instanceof String && next() == ':') m.put((String) v, value());
                    else throw new IllegalArgumentException("key expected at " + i);
                    sep = next();
                    if (sep != ',' && sep != end) throw new IllegalArgumentException(end + " expected at " + i);
                }
                return c == '{' ? m : l;
            }
            if (c == '"') return string();
            i--;
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        /** Writes a value as JSON; characters outside ASCII are \\u escaped, so any reader charset works. */
        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v instanceof Map || v instanceof Collection) {
                boolean isMap = v instanceof Map;
                sb.append(isMap ? '{' : '[');
                String sep = "";
                for (Object o : isMap ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v) {
                    sb.append(sep);
                    sep = ",";
                    if (isMap) {
                        write(String.valueOf(((Map.Entry<?, ?>) o).getKey()), sb);
                        sb.append(':');
                        o = ((Map.Entry<?, ?>) o).getValue();
                    }
                    write(o, sb);
                }
                sb.append(isMap ? '}' : ']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(v); // numbers, booleans, null
            }
        }
    }

    // ---- run alone: pushes typed on stdin ----

    public static void main(String[] args) throws Exception {
        PushServer server = start();
        System.out.println("[server] stdin: app <appId> <text> | tag <appId> <tag> <text> | alias <appId> <alias> <text>"
                + " | notify <appId> <title> | location on|off | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] w = line.trim().split("\\s+", 4);
            try {
                if (w[0].equals("location") && w.length == 2) {
                    server.askLocation(w[1].equals("on"));
                    System.out.println("[server] location requests " + (w[1].equals("on") ? "on" : "off"));
                } else if (w[0].equals("app") && w.length >= 3) {
                    server.pushToApp(Integer.parseInt(w[1]), 0, text(line, 2));
                } else if (w[0].equals("tag") && w.length == 4) {
                    server.pushToTag(Integer.parseInt(w[1]), Short.parseShort(w[2]), 0, text(line, 3));
                } else if (w[0].equals("alias") && w.length == 4) {
                    server.pushToAlias(Integer.parseInt(w[1]), w[2], 0, text(line, 3));
                } else if (w[0].equals("notify") && w.length >= 3) {
                    String title = line.trim().split("\\s+", 3)[2];
                    server.pushToApp(Integer.parseInt(w[1]), 1, Json.write(obj("type", "push", "defaultTitle", title, "title", title)));
                } else if (!w[0].isEmpty()) {
                    System.out.println("[server] unknown command: " + line);
                }
            } catch (NumberFormatException e) {
                System.out.println("[server] bad number in: " + line);
            }
        }
        if (line == null) {
            System.out.println("[server] stdin closed, serving until killed");
            Thread.currentThread().join();
        }
        server.stop();
    }

    /** {"text": the rest of the line after its first n words}. */
    private static String text(String line, int words) {
        return Json.write(obj("text", line.trim().split("\\s+", words + 1)[words]));
    }
}
