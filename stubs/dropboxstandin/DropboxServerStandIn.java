/*
 * Stand-in for the Dropbox API v2 server (api.dropboxapi.com and content.dropboxapi.com), which
 * cannot be had here. It keeps one account's files in memory and serves, on 127.0.0.1 with the
 * JDK's HTTP server, only the endpoints the game reaches through the real Dropbox SDK, with the
 * JSON that the SDK's own deserializers require. start() installs, once per JVM, an https URL
 * handler that sends those two hosts to the running stand-in over plain HTTP (the SDK warns and
 * goes on) and leaves every other host to the JDK's own https handler.
 */
package dropboxstandin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers Dropbox API v2 calls against in-memory files: handle checks the bearer token and reads
 * the JSON argument from the Dropbox-API-Arg header or the body. Holding the instance lock it
 * shares with putFile and read, it passes that argument to route, which dispatches on the URL path
 * and looks the file up by lower-cased path. Replies are built as maps with obj, tag and error and
 * written as JSON by json and write. start must run before the SDK calls in, since HttpsRouter
 * finds the port through a system property, and stop clears that property only while it still
 * names this server's port.
 */
public class DropboxServerStandIn {
    /** System properties, seen by every class loader: the handler's install flag and the port. */
    private static final String INSTALLED = "dropboxstandin.https.installed";
    private static final String PORT = "dropboxstandin.port";
    private static final Set<String> ROUTED_HOSTS = Set.of("api.dropboxapi.com", "content.dropboxapi.com");
    private static final JsonFactory JSON = new JsonFactory();

    /** The one account: its access token and name (settings). */
    private final String accessToken;
    private final String givenName;
    private final String surname;
    /** Most entries that one list_folder or list_folder/continue answer holds (a setting). */
    public int pageSize = 25;

    /** Files by lower-cased path; links by lower-cased path; cursors to the entries still to send. */
    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final Map<String, String> links = new HashMap<>();
    private final Map<String, List<Object>> cursors = new HashMap<>();
    private long counter = 0;

    private HttpServer server;
    private ExecutorService executor;

    public DropboxServerStandIn(String accessToken, String givenName, String surname) {
        this.accessToken = accessToken;
        this.givenName = givenName;
        this.surname = surname;
    }

    /** Starts serving on a free loopback port and points the Dropbox hosts at it. */
    public void start() throws IOException {
        installHttpsRouter();
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "DropboxStandIn");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        System.setProperty(PORT, Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        if (server == null) {
            return;
        }
        if (Integer.toString(server.getAddress().getPort()).equals(System.getProperty(PORT))) {
            System.clearProperty(PORT);
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** Stores a file as an upload would, with the given server time. */
    public synchronized void putFile(String path, byte[] data, Date serverModified) {
        files.put(lower(path), new Entry(path, data, serverModified, serverModified, "id:" + (++counter), rev()));
    }

    /** The bytes stored at a path, or null. */
    public synchronized byte[] read(String path) {
        Entry entry = files.get(lower(path));
        return entry == null ? null : entry.data.clone();
    }

    /**
     * URL.setURLStreamHandlerFactory may be called once per JVM, and test sandboxes load this
     * class in several class loaders: a System property marks the install, and the handler reads
     * the port from another one.
     */
    private static void installHttpsRouter() throws IOException {
        synchronized (System.getProperties()) {
            if (System.getProperty(INSTALLED) != null) {
                return;
            }
            // Made before the factory exists, so it carries the JDK's own https handler.
            URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsRouter(jdkHttps) : null);
            System.setProperty(INSTALLED, "true");
        }
    }

    private static final class HttpsRouter extends URLStreamHandler {
        private final URL jdkHttps;

        HttpsRouter(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            if (!ROUTED_HOSTS.contains(url.getHost().toLowerCase(Locale.ROOT))) {
                // Same protocol as the context URL: the new URL takes the JDK's handler from it.
                URL other = new URL(jdkHttps, url.toExternalForm());
                return proxy == null ? other.openConnection() : other.openConnection(proxy);
            }
            String port = System.getProperty(PORT);
            if (port == null) {
                throw new ConnectException("The Dropbox API stand-in is not running");
            }
            return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                sendJson(exchange, 401, error("invalid_access_token/", tag("invalid_access_token")));
                return;
            }
            // Content endpoints take their argument in a header, RPC endpoints in the body.
            String argText = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            Object parsed = parse(argText != null ? argText : new String(body, StandardCharsets.UTF_8));
            Map<?, ?> arg = parsed instanceof Map ? (Map<?, ?>) parsed : Map.of();
            synchronized (this) {
                route(exchange, exchange.getRequestURI().getPath(), arg, body);
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 400, "text/plain", ("Error in call: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String route, Map<?, ?> arg, byte[] body) throws IOException {
        String path = (String) arg.get("path");
        Entry entry = path == null ? null : files.get(lower(path));
        switch (route) {
            case "/2/users/get_current_account":
                sendJson(exchange, 200, account());
                return;
            case "/2/files/get_metadata":
                if (entry == null) {
                    sendJson(exchange, 409, notFound());
                } else {
                    sendJson(exchange, 200, metadata(entry));
                }
                return;
            case "/2/files/list_folder": {
                List<Object> entries = new ArrayList<>();
                for (Entry file : files.values()) {
                    // Lists only files whose parent folder is exactly path, and never folder
                    // entries, since only files are stored; Dropbox's own list_folder also returns
                    // subfolders and follows the recursive flag, which this code ignores.
                    if (lower(file.path).substring(0, lower(file.path).lastIndexOf('/')).equals(lower(path))) {
                        entries.add(metadata(file));
                    }
                }
                // An empty folder cannot exist here, so any non-root path with no files directly
                // under it answers not_found, where Dropbox returns an empty page for an existing
                // empty folder; the root path "" always gets a page.
                if (entries.isEmpty() && !path.isEmpty()) {
                    sendJson(exchange, 409, notFound());
                } else {
                    sendJson(exchange, 200, page(entries));
                }
                return;
            }
            case "/2/files/list_folder/continue": {
                // Each cursor is removed once it is continued, so a second call with the same
                // cursor gets the reset error, whereas Dropbox cursors stay usable for later calls
                // that report changes.
                List<Object> rest = cursors.remove((String) arg.get("cursor"));
                if (rest == null) {
                    sendJson(exchange, 409, error("reset/", tag("reset")));
                } else {
                    sendJson(exchange, 200, page(rest));
                }
                return;
            }
            case "/2/files/download":
                if (entry == null) {
                    sendJson(exchange, 409, notFound());
                } else {
                    exchange.getResponseHeaders().set("Dropbox-API-Result", json(metadata(entry)));
                    send(exchange, 200, "application/octet-stream", entry.data);
                }
                return;
            case "/2/files/upload":
                upload(exchange, arg, body);
                return;
            case "/2/sharing/create_shared_link_with_settings":
                if (entry == null) {
                    sendJson(exchange, 409, notFound());
                } else if (links.containsKey(lower(path))) {
                    sendJson(exchange, 409, error("shared_link_already_exists/", tag("shared_link_already_exists")));
                } else {
                    String name = entry.path.substring(entry.path.lastIndexOf('/') + 1);
                    // The link URL is a random made-up address that serves nothing, unlike a real
                    // Dropbox shared link.
                    String url = "https://www.dropbox.com/s/" + UUID.randomUUID().toString().substring(24) + "/" + name + "?dl=0";
                    links.put(lower(path), url);
                    Map<String, Object> link = obj(".tag", "file", "url", url, "name", name,
                            "link_permissions", obj("can_revoke", true));
                    Map<String, Object> file = metadata(entry);
                    for (String key : new String[] {"client_modified", "server_modified", "rev", "size", "id", "path_lower"}) {
                        link.put(key, file.get(key));
                    }
                    sendJson(exchange, 200, link);
                }
                return;
            default:
                send(exchange, 404, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes the body in the asked mode: "overwrite" replaces, "add" conflicts with different
     * bytes and "update" with another revision; a conflict renames to "name (n).ext" when
     * autorename is set and fails otherwise. The client time is kept as sent.
     */
    private void upload(HttpExchange exchange, Map<?, ?> arg, byte[] body) throws IOException {
        String path = (String) arg.get("path");
        Object mode = arg.get("mode") == null ? "add" : arg.get("mode");
        String modeTag = mode instanceof Map ? (String) ((Map<?, ?>) mode).get(".tag") : (String) mode;
        Entry old = files.get(lower(path));
        boolean conflict = old != null && ("add".equals(modeTag) && !Arrays.equals(old.data, body)
                || "update".equals(modeTag) && !old.rev.equals(((Map<?, ?>) mode).get("update")));
        if (old != null && "add".equals(modeTag) && !conflict) {
            sendJson(exchange, 200, metadata(old));
            return;
        }
        if (conflict && !Boolean.TRUE.equals(arg.get("autorename"))) {
            sendJson(exchange, 409, error("path/conflict/file/", obj(".tag", "path",
                    "reason", obj(".tag", "conflict", "conflict", tag("file")), "upload_session_id", "")));
            return;
        }
        if (conflict) {
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            String renamed = path;
            for (int n = 1; files.containsKey(lower(renamed)); n++) {
                renamed = path.substring(0, dot) + " (" + n + ")" + path.substring(dot);
            }
            path = renamed;
        }
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        Date clientModified = arg.get("client_modified") == null ? now : parseStamp((String) arg.get("client_modified"));
        Entry entry = new Entry(path, body, clientModified, now, "id:" + (++counter), rev());
        files.put(lower(path), entry);
        sendJson(exchange, 200, metadata(entry));
    }

    private Map<String, Object> page(List<Object> entries) {
        int end = Math.min(pageSize, entries.size());
        String cursor = "cursor-" + (++counter);
        cursors.put(cursor, new ArrayList<>(entries.subList(end, entries.size())));
        return obj("entries", new ArrayList<>(entries.subList(0, end)), "cursor", cursor, "has_more", end < entries.size());
    }

    private Map<String, Object> account() {
        String displayName = givenName + " " + surname;
        // Every account value other than the two names is fixed or derived from them, such as the
        // email at example.com, unlike the stored profile Dropbox returns.
        return obj("account_id", "dbid:" + "standin".repeat(5),
                "name", obj("given_name", givenName, "surname", surname, "familiar_name", givenName,
                        "display_name", displayName, "abbreviated_name", givenName.substring(0, 1) + surname.substring(0, 1)),
                "email", givenName.toLowerCase(Locale.ROOT) + "@example.com", "email_verified", true, "disabled", false,
                "locale", "en", "referral_link", "https://www.dropbox.com/referrals/standin", "is_paired", false,
                "account_type", tag("basic"),
                "root_info", obj(".tag", "user", "root_namespace_id", "1", "home_namespace_id", "1"), "country", "US");
    }

    private static Map<String, Object> metadata(Entry entry) {
        return obj(".tag", "file", "name", entry.path.substring(entry.path.lastIndexOf('/') + 1), "id", entry.id,
                "client_modified", stamp(entry.clientModified), "server_modified", stamp(entry.serverModified),
                "rev", entry.rev, "size", (long) entry.data.length, "path_lower", lower(entry.path),
                "path_display", entry.path, "is_downloadable", true);
    }

    private String rev() {
        return String.format("%09x", ++counter);
    }

    private static String lower(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    private static Map<String, Object> notFound() {
        return error("path/not_found/", obj(".tag", "path", "path", tag("not_found")));
    }

    private static Map<String, Object> error(String summary, Map<String, Object> error) {
        return obj("error_summary", summary, "error", error);
    }

    private static Map<String, Object> tag(String tag) {
        return obj(".tag", tag);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static SimpleDateFormat stampFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String stamp(Date date) {
        return stampFormat().format(date);
    }

    private static Date parseStamp(String text) {
        try {
            return stampFormat().parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad timestamp: " + text);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        send(exchange, code, "application/json", json(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** JSON text with non-ASCII escaped, so that it also fits in a header. */
    private static String json(Object value) throws IOException {
        StringWriter out = new StringWriter();
        try (JsonGenerator generator = JSON.createGenerator(out)) {
            generator.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
            write(generator, value);
        }
        return out.toString();
    }

    private static void write(JsonGenerator generator, Object value) throws IOException {
        if (value instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
                generator.writeFieldName((String) field.getKey());
                write(generator, field.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof List) {
            generator.writeStartArray();
            for (Object item : (List<?>) value) {
                write(generator, item);
            }
            generator.writeEndArray();
        } else if (value instanceof String) {
            generator.writeString((String) value);
        } else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        } else if (value instanceof Long) {
            generator.writeNumber((Long) value);
        } else {
            generator.writeNull();
        }
    }

    private static Object parse(String text) throws IOException {
        try (JsonParser parser = JSON.createParser(text)) {
            parser.nextToken();
            return read(parser);
        }
    }

    private static Object read(JsonParser parser) throws IOException {
        JsonToken token = parser.getCurrentToken();
        if (token == JsonToken.START_OBJECT) {
            Map<String, Object> map = new LinkedHashMap<>();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                map.put(name, read(parser));
            }
            return map;
        }
        if (token == JsonToken.START_ARRAY) {
            List<Object> list = new ArrayList<>();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                list.add(read(parser));
            }
            return list;
        }
        if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
            return token == JsonToken.VALUE_TRUE;
        }
        if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
            return parser.getNumberValue();
        }
        return token == JsonToken.VALUE_STRING ? parser.getText() : null;
    }

    /** One stored file. */
    private static final class Entry {
        final String path;
        final byte[] data;
        final Date clientModified;
        final Date serverModified;
        final String id;
        final String rev;

        Entry(String path, byte[] data, Date clientModified, Date serverModified, String id, String rev) {
            this.path = path;
            this.data = data.clone();
            this.clientModified = clientModified;
            this.serverModified = serverModified;
            this.id = id;
            this.rev = rev;
        }
    }
}
