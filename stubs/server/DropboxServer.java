// Stand-in for the Dropbox API servers (api/content hosts), which cannot be reached from here.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the Dropbox API v2 routes the app's Dropbox SDK calls use, with the JSON the SDK
 * expects: /2/files/upload (overwrite: a new revision), /2/files/download (by path and rev, the
 * metadata in the Dropbox-API-Result header), /2/files/list_revisions (newest first, up to
 * "limit"), /2/files/search (file name contains the query), /2/files/get_metadata and
 * /2/users/get_current_account. Files and their revisions live in memory.
 * Any non-empty bearer token is accepted except those passed to {@link #revokeToken}, which get
 * the 401 invalid_access_token answer. The app reaches it through the preference
 * "dropbox_server" = "http://127.0.0.1:PORT" (AppSettings.getDropboxServer).
 */
public class DropboxServer {

    public static final String DISPLAY_NAME = "Stand-in User";

    private static class Revision {
        String rev;
        byte[] content;
        Date time;
    }

    private HttpServer server;
    /** path_lower -> its revisions, newest first */
    private final Map<String, List<Revision>> files = new LinkedHashMap<>();
    private final Map<String, String> displayPaths = new LinkedHashMap<>();
    private final Set<String> revokedTokens = new HashSet<>();
    private long revCounter = 0x100000000L;

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", ("" + e).getBytes(StandardCharsets.UTF_8), null);
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:PORT", the value for the app's "dropbox_server" preference. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void revokeToken(String token) {
        revokedTokens.add(token);
    }

    /** Number of stored revisions of a path (for checks). */
    public synchronized int getRevisionCount(String path) {
        List<Revision> list = files.get(path.toLowerCase(Locale.ROOT));
        return list == null ? 0 : list.size();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        synchronized (this) {
            if (token.isEmpty() || revokedTokens.contains(token)) {
                sendJson(exchange, 401, "{\"error_summary\": \"invalid_access_token/..\", \"error\": {\".tag\": \"invalid_access_token\"}}");
                return;
            }
            String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String json = new String(body, StandardCharsets.UTF_8);
            switch (path) {
                case "/2/files/upload":
                    upload(exchange, arg, body);
                    break;
                case "/2/files/download":
                    download(exchange, arg);
                    break;
                case "/2/files/list_revisions":
                    listRevisions(exchange, json);
                    break;
                case "/2/files/search":
                    search(exchange, json);
                    break;
                case "/2/files/get_metadata":
                    getMetadata(exchange, json);
                    break;
                case "/2/users/get_current_account":
                    sendJson(exchange, 200, currentAccount());
                    break;
                default:
                    send(exchange, 404, "text/plain", ("no route " + path).getBytes(StandardCharsets.UTF_8), null);
            }
        }
    }

    private void upload(HttpExchange exchange, String arg, byte[] content) throws IOException {
        String path = field(arg, "path");
        String lower = path.toLowerCase(Locale.ROOT);
        List<Revision> list = files.get(lower);
        if (list == null) {
            list = new ArrayList<>();
            files.put(lower, list);
        }
        displayPaths.put(lower, path);
        Revision r = new Revision();
        r.rev = Long.toHexString(revCounter++);
        r.content = content;
        r.time = new Date();
        list.add(0, r);
        sendJson(exchange, 200, metadata(lower, r, false));
    }

    private void download(HttpExchange exchange, String arg) throws IOException {
        String lower = field(arg, "path").toLowerCase(Locale.ROOT);
        String rev = field(arg, "rev");
        Revision r = find(lower, rev);
        if (r == null) {
            sendJson(exchange, 409, notFound());
            return;
        }
        send(exchange, 200, "application/octet-stream", r.content, metadata(lower, r, false));
    }

    private void listRevisions(HttpExchange exchange, String json) throws IOException {
        String lower = field(json, "path").toLowerCase(Locale.ROOT);
        List<Revision> list = files.get(lower);
        if (list == null) {
            sendJson(exchange, 409, notFound());
            return;
        }
        String limitText = number(json, "limit");
        int limit = limitText == null ? 10 : Integer.parseInt(limitText);
        StringBuilder sb = new StringBuilder("{\"is_deleted\": false, \"entries\": [");
        for (int i = 0; i < list.size() && i < limit; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(metadata(lower, list.get(i), false));
        }
        sb.append("]}");
        sendJson(exchange, 200, sb.toString());
    }

    private void search(HttpExchange exchange, String json) throws IOException {
        String query = field(json, "query").toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder("{\"matches\": [");
        int n = 0;
        for (Map.Entry<String, List<Revision>> e : files.entrySet()) {
            String name = e.getKey().substring(e.getKey().lastIndexOf('/') + 1);
            if (name.contains(query) && !e.getValue().isEmpty()) {
                if (n++ > 0) {
                    sb.append(", ");
                }
                sb.append("{\"match_type\": {\".tag\": \"filename\"}, \"metadata\": ")
                        .append(metadata(e.getKey(), e.getValue().get(0), true)).append("}");
            }
        }
        sb.append("], \"more\": false, \"start\": ").append(n).append("}");
        sendJson(exchange, 200, sb.toString());
    }

    private void getMetadata(HttpExchange exchange, String json) throws IOException {
        String lower = field(json, "path").toLowerCase(Locale.ROOT);
        Revision r = find(lower, null);
        if (r == null) {
            sendJson(exchange, 409, notFound());
            return;
        }
        sendJson(exchange, 200, metadata(lower, r, true));
    }

    private Revision find(String lower, String rev) {
        List<Revision> list = files.get(lower);
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (rev == null) {
            return list.get(0);
        }
        for (Revision r : list) {
            if (r.rev.equals(rev)) {
                return r;
            }
        }
        return null;
    }

    private String metadata(String lower, Revision r, boolean tagged) {
        String display = displayPaths.get(lower);
        String name = display.substring(display.lastIndexOf('/') + 1);
        String time = iso(r.time);
        return "{" + (tagged ? "\".tag\": \"file\", " : "")
                + "\"name\": " + quote(name)
                + ", \"id\": " + quote("id:" + Integer.toHexString(lower.hashCode()))
                + ", \"client_modified\": " + quote(time)
                + ", \"server_modified\": " + quote(time)
                + ", \"rev\": " + quote(r.rev)
                + ", \"size\": " + r.content.length
                + ", \"path_lower\": " + quote(lower)
                + ", \"path_display\": " + quote(display)
                + "}";
    }

    private static String notFound() {
        return "{\"error_summary\": \"path/not_found/..\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}";
    }

    private static String currentAccount() {
        return "{\"account_id\": \"dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\""
                + ", \"name\": {\"given_name\": \"Stand-in\", \"surname\": \"User\", \"familiar_name\": \"Stand-in\""
                + ", \"display_name\": " + quote(DISPLAY_NAME) + ", \"abbreviated_name\": \"SU\"}"
                + ", \"email\": \"user@example.com\", \"email_verified\": true, \"disabled\": false"
                + ", \"locale\": \"en\", \"referral_link\": \"https://db.example/referrals/x\", \"is_paired\": false"
                + ", \"account_type\": {\".tag\": \"basic\"}"
                + ", \"root_info\": {\".tag\": \"user\", \"root_namespace_id\": \"1\", \"home_namespace_id\": \"1\"}"
                + ", \"country\": \"US\"}";
    }

    private static String iso(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** The string value of a top-level "key" in a small JSON object, or null. */
    private static String field(String json, String key) {
        if (json == null) {
            return null;
        }
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, String apiResult) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (apiResult != null) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", apiResult);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        DropboxServer s = new DropboxServer();
        s.start(port);
        System.out.println("Dropbox stand-in at " + s.getUrl());
    }
}
