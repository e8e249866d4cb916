// Stand-in for the GPS tracking server that the app (com.privalio.gpstracking) is a client of; no such server
// is served by any package registry. It does the real work for the calls the app makes (session, devices,
// positions, reports, commands, users, WebSocket updates) and takes position reports from devices, over real
// HTTP/WebSocket on 127.0.0.1, using OkHttp's MockWebServer with a Dispatcher that computes every answer.
package stubserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ServerSocketFactory;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class TrackingServer {
    static final ObjectMapper M = new ObjectMapper();
    static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    static final long MIN = 60_000;
    static final Set<String> FIXED = Set.of("id", "lat", "lon", "timestamp", "speed", "bearing", "address");
    static { LOG.setLevel(Level.WARNING); }

    public static class Dev { public long id, userId; public String name, uniqueId, category, phone, model; Pos last; long lastUpdate; }
    record Pos(long id, long deviceId, long fix, long server, double lat, double lon, double speed, double course,
               String address, Map<String, Object> attrs) {}
    static class Err extends RuntimeException { final int code; Err(int c, String m) { super(m); code = c; } }

    final JsonNode data;
    final List<Map<String, Object>> users;
    final List<Dev> devices;
    final Set<String> types = new LinkedHashSet<>();
    final List<Pos> positions = new ArrayList<>();
    final Map<Long, List<Map<String, Object>>> commands = new HashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<WebSocket, Long> sockets = new HashMap<>();
    final Set<Socket> conns = ConcurrentHashMap.newKeySet();
    long nextPos = 1, nextCmd = 1;
    MockWebServer server;
    int port;

    public TrackingServer(Path dataFile) throws IOException {
        data = M.readTree(dataFile.toFile());
        users = M.convertValue(data.get("users"), new TypeReference<List<Map<String, Object>>>() {});
        devices = M.convertValue(data.get("devices"), new TypeReference<List<Dev>>() {});
        data.get("commandTypes").forEach(t -> types.add(t.asText()));
    }

    public synchronized void seed() {
        long now = now();
        for (JsonNode p : data.path("positions")) {
            long t = now - p.get("minutes").asLong() * MIN;
            add(find(p.get("deviceId").asLong()), t, t, p.get("latitude").asDouble(), p.get("longitude").asDouble(),
                p.path("speed").asDouble(), p.path("course").asDouble(), p.path("address").textValue(), map(p.get("attributes")));
        }
    }

    public void start(int port) throws IOException {
        MockWebServer s = new MockWebServer();
        // always SO_REUSEADDR (so a restart can bind the same port again) and keep the connections to close on shutdown
        s.setServerSocketFactory(new ServerSocketFactory() {
            @Override public ServerSocket createServerSocket() throws IOException {
                return new ServerSocket() {
                    @Override public void setReuseAddress(boolean on) throws java.net.SocketException { super.setReuseAddress(true); }
                    @Override public Socket accept() throws IOException {
                        Socket c = super.accept();
                        conns.removeIf(Socket::isClosed);
                        conns.add(c);
                        return c;
                    }
                };
            }
            @Override public ServerSocket createServerSocket(int p) { throw new UnsupportedOperationException(); }
            @Override public ServerSocket createServerSocket(int p, int b) { throw new UnsupportedOperationException(); }
            @Override public ServerSocket createServerSocket(int p, int b, InetAddress a) { throw new UnsupportedOperationException(); }
        });
        s.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return handle(r); }
        });
        s.start(InetAddress.getByName("127.0.0.1"), port == 0 ? this.port : port);
        server = s;
        this.port = s.getPort();
    }

    public int port() { return port; }

    public String url() { return "http://127.0.0.1:" + port; }

    public void shutdown() throws IOException {
        synchronized (this) { sockets.clear(); }
        try {
            if (server != null) server.shutdown();
        } finally {
            server = null;
            for (Socket c : conns) c.close();
            conns.clear();
        }
    }

    public synchronized List<Map<String, Object>> commands(long deviceId) {
        return new ArrayList<>(commands.getOrDefault(deviceId, List.of()));
    }

    public synchronized Map<String, Object> user(long id) {
        Map<String, Object> u = findUser(id);
        return u == null ? null : new LinkedHashMap<>(u);
    }

    public static void main(String[] args) throws Exception {
        TrackingServer s = new TrackingServer(Path.of(System.getProperty("stub.data", "stubs/server/data.json")));
        s.seed();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8082));
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    synchronized MockResponse handle(RecordedRequest r) {
        try {
            String raw = r.getPath(), meth = r.getMethod(), body = r.getBody().readUtf8().trim();
            int q = raw.indexOf('?');
            String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/");
            HttpUrl u = HttpUrl.get("http://h" + path + (q < 0 ? "" : raw.substring(q)));
            if (!path.startsWith("/api/") && !path.equals("/api")) {
                Map<String, String> p = params(u);
                if (meth.equals("POST") && !body.isEmpty()) p.putAll(params(HttpUrl.get("http://h/?" + body)));
                return incoming(p);
            }
            if (path.equals("/api/session") && meth.equals("POST")) {
                Map<String, String> f = body.isEmpty() ? Map.of() : params(HttpUrl.get("http://h/?" + body));
                Map<String, Object> me = login(f.get("email"), f.get("password"));
                if (me == null) throw new Err(401, "Email ou senha inválidos");
                String tok = UUID.randomUUID().toString().replace("-", "");
                sessions.put(tok, id(me));
                return json(pub(me)).addHeader("Set-Cookie", "JSESSIONID=" + tok + "; Path=/");
            }
            Map<String, Object> me = auth(r);
            if (me == null) throw new Err(401, "Sessão inválida ou expirada");
            long uid = id(me);
            switch (meth + " " + path) {
                case "GET /api/server": return json(data.get("server"));
                case "GET /api/devices": return json(mine(uid).stream().map(this::dj).toList());
                case "GET /api/positions": {
                    List<String> ids = u.queryParameterValues("id");
                    List<Object> out = new ArrayList<>();
                    for (Dev d : devs(u, uid)) {
                        if (ids.isEmpty()) { if (d.last != null) out.add(pj(d.last)); }
                        else for (Pos p : positions) if (p.deviceId == d.id && ids.contains(String.valueOf(p.id))) out.add(pj(p));
                    }
                    return json(out);
                }
                case "GET /api/commands/types":
                    dev(uid, Long.parseLong(u.queryParameter("deviceId")));
                    return json(types.stream().map(t -> m("type", t)).toList());
                case "POST /api/commands/send": {
                    JsonNode b = M.readTree(body);
                    String type = b.path("type").asText();
                    if (!types.contains(type)) throw new Err(400, "Tipo de comando não suportado: " + type);
                    Dev d = dev(uid, b.path("deviceId").asLong());
                    Map<String, Object> c = m("id", nextCmd++, "deviceId", d.id, "type", type, "attributes", map(b.get("attributes")), "time", t(now()));
                    commands.computeIfAbsent(d.id, k -> new ArrayList<>()).add(c);
                    return json(c);
                }
                case "GET /api/socket": return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response res) { opened(ws, uid); }
                    @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); drop(ws); }
                    @Override public void onClosed(WebSocket ws, int code, String reason) { drop(ws); }
                    @Override public void onFailure(WebSocket ws, Throwable t, Response res) { drop(ws); }
                });
            }
            if (meth.equals("GET") && path.startsWith("/api/reports/")) return json(report(path.substring(13), u, uid));
            if (meth.equals("PUT") && path.startsWith("/api/users/")) {
                long id = Long.parseLong(path.substring(11));
                if (id != uid && !Boolean.TRUE.equals(me.get("administrator"))) throw new Err(403, "Sem permissão");
                Map<String, Object> t = findUser(id);
                if (t == null) throw new Err(404, "Usuário não encontrado");
                map(M.readTree(body)).forEach((k, v) -> {
                    if (!k.equals("password")) { if (!k.equals("id")) t.put(k, v); }
                    else if (v != null && !v.toString().isEmpty()) t.put(k, v.toString());
                });
                return json(pub(t));
            }
            throw new Err(404, "Não encontrado");
        } catch (Err e) {
            return text(e.code, e.getMessage());
        } catch (Exception e) {
            return text(400, "Requisição inválida: " + e);
        }
    }

    // A position report from a device (OsmAnd-style parameters).
    MockResponse incoming(Map<String, String> q) {
        String uniqueId = q.get("id");
        Dev d = devices.stream().filter(x -> x.uniqueId.equals(uniqueId)).findFirst()
            .orElseThrow(() -> new Err(404, "Dispositivo desconhecido: " + uniqueId));
        String ts = q.get("timestamp");
        Map<String, Object> a = new LinkedHashMap<>();
        q.forEach((k, v) -> { if (v != null && !FIXED.contains(k)) a.put(k, typed(k, v)); });
        Pos p = add(d, ts == null || ts.isEmpty() ? now() : time(ts), now(), Double.parseDouble(q.get("lat")),
            Double.parseDouble(q.get("lon")), num(q.get("speed")), num(q.get("bearing")), q.get("address"), a);
        return json(m("id", p.id));
    }

    synchronized Pos add(Dev d, long fix, long srv, double lat, double lon, double speed, double course, String addr, Map<String, Object> a) {
        Pos p = new Pos(nextPos++, d.id, fix, srv, lat, lon, speed, course, addr, a);
        positions.add(p);
        if (d.last == null || fix >= d.last.fix) d.last = p;
        d.lastUpdate = Math.max(d.lastUpdate, srv);
        String msg = js(m("devices", List.of(dj(d)), "positions", List.of(pj(p))));
        sockets.forEach((ws, u) -> { if (u == d.userId) ws.send(msg); });
        return p;
    }

    synchronized void opened(WebSocket ws, long uid) {
        sockets.put(ws, uid);
        List<Object> ps = new ArrayList<>();
        for (Dev d : mine(uid)) if (d.last != null) ps.add(pj(d.last));
        ws.send(js(m("devices", mine(uid).stream().map(this::dj).toList(), "positions", ps)));
    }

    synchronized void drop(WebSocket ws) { sockets.remove(ws); }

    List<Object> report(String kind, HttpUrl u, long uid) {
        String f = u.queryParameter("from"), tt = u.queryParameter("to");
        long from = f == null ? Long.MIN_VALUE : time(f), to = tt == null ? Long.MAX_VALUE : time(tt);
        List<Object> out = new ArrayList<>();
        int ev = 0;
        for (Dev d : devs(u, uid)) {
            List<Pos> ps = positions.stream().filter(p -> p.deviceId == d.id && p.fix >= from && p.fix <= to)
                .sorted(Comparator.comparingLong(Pos::fix)).toList();
            int n = ps.size();
            List<int[]> stops = new ArrayList<>();
            for (int i = 0; i < n; ) {
                if (ps.get(i).speed >= 1) { i++; continue; }
                int j = i;
                while (j + 1 < n && ps.get(j + 1).speed < 1) j++;
                if (ps.get(j).fix - ps.get(i).fix >= 5 * MIN) stops.add(new int[] {i, j});
                i = j + 1;
            }
            switch (kind) {
                case "route" -> ps.forEach(p -> out.add(pj(p)));
                case "stops" -> stops.forEach(s -> {
                    Pos a = ps.get(s[0]), b = ps.get(s[1]);
                    out.add(m("deviceId", d.id, "deviceName", d.name, "positionId", a.id, "startTime", t(a.fix), "endTime", t(b.fix),
                        "duration", b.fix - a.fix, "address", a.address, "latitude", a.lat, "longitude", a.lon));
                });
                case "trips" -> {
                    for (int k = 0, start = 0; k <= stops.size(); k++) {
                        int end = k < stops.size() ? stops.get(k)[0] : n - 1;
                        double[] st = end > start ? stats(ps.subList(start, end + 1)) : null;
                        if (st != null && st[2] >= 1) {
                            Pos a = ps.get(start), b = ps.get(end);
                            out.add(m("deviceId", d.id, "deviceName", d.name, "startTime", t(a.fix), "endTime", t(b.fix),
                                "startAddress", a.address, "endAddress", b.address, "startPositionId", a.id, "endPositionId", b.id,
                                "distance", st[0], "averageSpeed", st[1], "maxSpeed", st[2], "duration", b.fix - a.fix));
                        }
                        if (k < stops.size()) start = stops.get(k)[1];
                    }
                }
                case "summary" -> {
                    double[] st = stats(ps);
                    long eh = 0;
                    for (int i = 1; i < n; i++) if (Boolean.TRUE.equals(ps.get(i - 1).attrs.get("ignition"))) eh += ps.get(i).fix - ps.get(i - 1).fix;
                    out.add(m("deviceId", d.id, "deviceName", d.name, "distance", st[0], "averageSpeed", st[1], "maxSpeed", st[2],
                        "engineHours", eh, "startTime", n == 0 ? null : t(ps.get(0).fix), "endTime", n == 0 ? null : t(ps.get(n - 1).fix)));
                }
                case "events" -> {
                    for (int i = 0; i < n; i++) {
                        Pos p = ps.get(i);
                        Object ig = p.attrs.get("ignition"), pr = i > 0 ? ps.get(i - 1).attrs.get("ignition") : null;
                        if (ig != null && pr != null && !ig.equals(pr))
                            out.add(m("id", ++ev, "deviceId", d.id, "positionId", p.id, "type", Boolean.TRUE.equals(ig) ? "ignitionOn" : "ignitionOff",
                                "eventTime", t(p.fix), "attributes", Map.of()));
                        if (p.attrs.containsKey("alarm"))
                            out.add(m("id", ++ev, "deviceId", d.id, "positionId", p.id, "type", "alarm", "eventTime", t(p.fix),
                                "attributes", m("alarm", p.attrs.get("alarm"))));
                    }
                }
                default -> throw new Err(404, "Relatório desconhecido: " + kind);
            }
        }
        return out;
    }

    // {distance (m), mean speed, max speed} of consecutive positions
    static double[] stats(List<Pos> s) {
        double dist = 0, sum = 0, max = 0;
        for (int i = 0; i < s.size(); i++) {
            Pos p = s.get(i);
            sum += p.speed;
            max = Math.max(max, p.speed);
            if (i > 0) {
                Pos o = s.get(i - 1);
                double f1 = Math.toRadians(o.lat), f2 = Math.toRadians(p.lat), dl = Math.toRadians(p.lon - o.lon);
                double h = Math.pow(Math.sin((f2 - f1) / 2), 2) + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(dl / 2), 2);
                dist += 2 * 6371008.8 * Math.asin(Math.sqrt(Math.min(1, h)));
            }
        }
        return new double[] {dist, s.isEmpty() ? 0 : sum / s.size(), max};
    }

    Map<String, Object> auth(RecordedRequest r) {
        Long id = sessions.get(cookie(r));
        if (id != null) return findUser(id);
        String a = r.getHeader("Authorization");
        if (a == null || !a.startsWith("Basic ")) return null;
        String s = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
        int i = s.indexOf(':');
        return i < 0 ? null : login(s.substring(0, i), s.substring(i + 1));
    }

    static String cookie(RecordedRequest r) {
        String c = r.getHeader("Cookie");
        if (c != null) for (String p : c.split(";\\s*")) if (p.startsWith("JSESSIONID=")) return p.substring(11);
        return null;
    }

    Map<String, Object> login(String email, String password) {
        for (Map<String, Object> u : users)
            if (String.valueOf(u.get("email")).equalsIgnoreCase(email) && String.valueOf(u.get("password")).equals(password)) return u;
        return null;
    }

    Map<String, Object> findUser(long id) {
        for (Map<String, Object> u : users) if (id(u) == id) return u;
        return null;
    }

    Dev find(long id) { return devices.stream().filter(d -> d.id == id).findFirst().orElseThrow(); }

    Dev dev(long uid, long id) {
        for (Dev d : devices) if (d.id == id && d.userId == uid) return d;
        throw new Err(404, "Dispositivo não encontrado");
    }

    List<Dev> mine(long uid) { return devices.stream().filter(d -> d.userId == uid).toList(); }

    // the devices named by deviceId parameters (all of the user's when none)
    List<Dev> devs(HttpUrl u, long uid) {
        List<String> ids = u.queryParameterValues("deviceId");
        if (ids.isEmpty()) return mine(uid);
        List<Dev> r = new ArrayList<>();
        for (String s : ids) r.add(dev(uid, Long.parseLong(s)));
        return r;
    }

    Map<String, Object> dj(Dev d) {
        return m("id", d.id, "name", d.name, "uniqueId", d.uniqueId, "category", d.category, "phone", d.phone, "model", d.model,
            "status", d.last == null ? "unknown" : now() - d.lastUpdate < 10 * MIN ? "online" : "offline",
            "lastUpdate", d.last == null ? null : t(d.lastUpdate), "positionId", d.last == null ? 0 : d.last.id, "attributes", Map.of());
    }

    static Map<String, Object> pj(Pos p) {
        return m("id", p.id, "deviceId", p.deviceId, "fixTime", t(p.fix), "deviceTime", t(p.fix), "serverTime", t(p.server),
            "latitude", p.lat, "longitude", p.lon, "speed", p.speed, "course", p.course, "address", p.address, "valid", true,
            "attributes", p.attrs);
    }

    static Map<String, Object> pub(Map<String, Object> u) {
        Map<String, Object> c = new LinkedHashMap<>(u);
        c.remove("password");
        return c;
    }

    static Object typed(String k, String v) {
        if (k.equals("distance") || k.equals("totalDistance")) return Double.valueOf(v);
        if (v.equals("true") || v.equals("false")) return Boolean.valueOf(v);
        if (v.matches("-?\\d{1,18}")) { long l = Long.parseLong(v); return l == (int) l ? (Object) (int) l : (Object) l; }
        return v.matches("-?\\d*\\.\\d+") ? (Object) Double.valueOf(v) : v;
    }

    static double num(String s) { return s == null || s.isEmpty() ? 0 : Double.parseDouble(s); }

    // epoch seconds, or ISO date-time (Z, +hh:mm, +hhmm or none = UTC; a '+' decoded to a space is restored)
    static long time(String s) {
        s = s.trim().replace(' ', '+');
        if (s.matches("-?\\d+(\\.\\d+)?")) return (long) (Double.parseDouble(s) * 1000);
        s = s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        return OffsetDateTime.parse(s.matches(".*(Z|[+-]\\d\\d:\\d\\d)$") ? s : s + "Z").toInstant().toEpochMilli();
    }

    static String t(long ms) { return Instant.ofEpochSecond(Math.floorDiv(ms, 1000)).toString(); }

    static long now() { return System.currentTimeMillis() / 1000 * 1000; }

    static long id(Map<String, Object> u) { return ((Number) u.get("id")).longValue(); }

    static Map<String, String> params(HttpUrl u) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String n : u.queryParameterNames()) r.put(n, u.queryParameter(n));
        return r;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(JsonNode n) {
        return n == null || !n.isObject() ? new LinkedHashMap<>() : M.convertValue(n, LinkedHashMap.class);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String js(Object o) {
        try { return M.writeValueAsString(o); } catch (IOException e) { throw new RuntimeException(e); }
    }

    static MockResponse json(Object o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(js(o));
    }

    static MockResponse text(int code, String msg) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(msg);
    }
}
