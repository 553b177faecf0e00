/*
 * The constructor loads every stored metadata file into a map keyed by id, and start serves all
 * paths through handle, which checks the bearer token and dispatches on path and method. While
 * serving, the server's threads touch that map only under the instance lock.
 */
package localdrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive server: a small Drive v3 REST server on 127.0.0.1 (ephemeral
 * port) that keeps its files in a folder, each as {@code <id>.json} (metadata) and {@code <id>.bin}
 * (content). It serves the calls the app makes through the real Drive client: files.list (q with
 * {@code name = '..'} / {@code name contains '..'} joined by and, spaces, pageSize/pageToken,
 * fields), multipart files.create, files.get (metadata, alt=media with ranges), files.delete,
 * about.get (storageQuota from what it stores) and permissions.create. Requests need a bearer
 * token, as the real server does.
 *
 * The app's Drive client finds the server through its setting {@code DriveHelper.ROOT_URL_SETTING},
 * set to the URL that {@link #start} returns.
 */
public final class LocalDriveServer {
    /** Quota limit when none is given: 15 GiB, the size of a free account. */
    public static final long DEFAULT_LIMIT = 15L << 30;

    private final File folder;
    private final long limit;
    private final Map<String, JsonObject> files = new TreeMap<>();

    private LocalDriveServer(File folder, long limit) throws IOException {
        this.folder = folder;
        this.limit = limit;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File[] stored = folder.listFiles((dir, name) -> name.endsWith(".json"));
        for (File f : stored) {
            JsonObject meta = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            files.put(meta.get("id").getAsString(), meta);
        }
    }

    /** Starts a server over {@code folder} whose quota is {@code limit} bytes; returns its root URL. */
    public static String start(File folder, long limit) throws IOException {
        LocalDriveServer drive = new LocalDriveServer(folder, limit);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                drive.handle(exchange);
            } catch (RuntimeException | IOException e) {
                try {
                    drive.error(exchange, 500, String.valueOf(e));
                } catch (IOException | RuntimeException ignored) {
                    // the response was under way; the client sees a broken response
                }
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-drive");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token is accepted, whereas the real server also checks that the
        // token is valid and grants Drive access.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            error(ex, 401, "Request is missing required authentication credential.");
            return;
        }
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String[] parts = path.replaceFirst("^/(upload/)?drive/v3/", "").split("/");
        boolean upload = path.startsWith("/upload/");
        if (path.equals("/drive/v3/about") && method.equals("GET")) {
            sendJson(ex, 200, project(about(), query.get("fields")));
        } else if (parts[0].equals("files") && parts.length == 1 && method.equals("GET")) {
            list(ex, query);
        } else if (parts[0].equals("files") && parts.length == 1 && method.equals("POST")) {
            create(ex, query, upload);
        } else if (parts[0].equals("files") && parts.length == 2) {
            JsonObject meta = find(parts[1]);
            if (meta == null) {
                error(ex, 404, "File not found: " + parts[1] + ".");
            } else if (method.equals("DELETE")) {
                delete(parts[1]);
                send(ex, 204, null, new byte[0]);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                media(ex, parts[1], meta);
            } else if (method.equals("GET")) {
                sendJson(ex, 200, project(meta, query.get("fields")));
            } else {
                error(ex, 405, "Method not allowed");
            }
        } else if (parts[0].equals("files") && parts.length >= 3 && parts[2].equals("permissions")) {
            permissions(ex, parts, query);
        } else {
            error(ex, 404, "Not found: " + path);
        }
    }

    private synchronized JsonObject find(String id) {
        return files.get(id);
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        String spaces = query.getOrDefault("spaces", "drive");
        List<String[]> terms;
        try {
            terms = parseTerms(query.getOrDefault("q", ""));
        } catch (IllegalArgumentException e) {
            error(ex, 400, "Invalid Value: " + e.getMessage());
            return;
        }
        List<JsonObject> matches = new ArrayList<>();
        synchronized (this) {
            for (JsonObject meta : files.values()) {
                if (spaces.contains(space(meta)) && matches(meta.get("name").getAsString(), terms)) {
                    matches.add(meta);
                }
            }
        }
        // Query parameters other than q, spaces, pageSize, pageToken and fields are ignored, so an
        // orderBy that the real server honours has no effect, and results always come in
        // creation-time order.
        matches.sort((a, b) -> a.get("createdTime").getAsString().compareTo(b.get("createdTime").getAsString()));
        // The page token is the decimal offset of the next match, unlike the real server's opaque
        // tokens.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = Math.min(Math.max(Integer.parseInt(query.getOrDefault("pageSize", "100")), 1), 1000);
        int to = Math.min(from + size, matches.size());
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (to < matches.size()) {
            result.addProperty("nextPageToken", String.valueOf(to));
        }
        JsonArray page = new JsonArray();
        for (JsonObject meta : matches.subList(Math.min(from, to), to)) {
            page.add(meta);
        }
        result.add("files", page);
        sendJson(ex, 200, project(result, query.get("fields")));
    }

    /** q terms: {@code name = 'v'} or {@code name contains 'v'}, joined by and; each as {op, value}. */
    private static List<String[]> parseTerms(String q) {
        List<String[]> terms = new ArrayList<>();
        int i = 0;
        while (true) {
            i = skipSpaces(q, i);
            if (i >= q.length()) {
                return terms;
            }
            if (!terms.isEmpty()) {
                // Only name terms joined by and are understood. Queries that Drive accepts with
                // or, not, parentheses or other fields such as parents or trashed get a 400 here.
                if (!q.regionMatches(true, i, "and ", 0, 4)) {
                    throw new IllegalArgumentException(q);
                }
                i = skipSpaces(q, i + 4);
            }
            String op;
            if (q.startsWith("name", i) && q.startsWith("=", skipSpaces(q, i + 4))) {
                op = "=";
                i = skipSpaces(q, skipSpaces(q, i + 4) + 1);
            } else if (q.startsWith("name", i) && q.startsWith("contains", skipSpaces(q, i + 4))) {
                op = "contains";
                i = skipSpaces(q, skipSpaces(q, i + 4) + 8);
            } else {
                throw new IllegalArgumentException(q);
            }
            if (i >= q.length() || q.charAt(i) != '\'') {
                throw new IllegalArgumentException(q);
            }
            StringBuilder value = new StringBuilder();
            for (i++; i < q.length() && q.charAt(i) != '\''; i++) {
                if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                    i++;
                }
                value.append(q.charAt(i));
            }
            if (i >= q.length()) {
                throw new IllegalArgumentException(q);
            }
            terms.add(new String[]{op, value.toString()});
            i++;
        }
    }

    private static int skipSpaces(String s, int i) {
        while (i < s.length() && s.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    private static boolean matches(String name, List<String[]> terms) {
        for (String[] term : terms) {
            // Contains is a plain substring test here, while Drive matches name contains only as a
            // prefix.
            if (term[0].equals("=") ? !name.equals(term[1]) : !name.contains(term[1])) {
                return false;
            }
        }
        return true;
    }

    private static String space(JsonObject meta) {
        JsonArray parents = meta.getAsJsonArray("parents");
        return parents != null && parents.contains(new com.google.gson.JsonPrimitive("appDataFolder")) ? "appDataFolder" : "drive";
    }

    /** Multipart upload (metadata and media), the one form of files.create that the app sends. */
    private void create(HttpExchange ex, Map<String, String> query, boolean upload) throws IOException {
        // Drive also accepts media and resumable uploads and metadata-only creates; here every
        // such request gets a 400.
        if (!upload || !"multipart".equals(query.get("uploadType"))) {
            error(ex, 400, "Only multipart uploads are served");
            return;
        }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]*)\"?.*", "$1");
        List<byte[][]> parts = multipart(body(ex), boundary);
        if (parts.size() != 2) {
            error(ex, 400, "Expected metadata and media parts");
            return;
        }
        JsonObject meta = JsonParser.parseString(new String(parts.get(0)[1], StandardCharsets.UTF_8)).getAsJsonObject();
        String mimeType = new String(parts.get(1)[0], StandardCharsets.ISO_8859_1);
        byte[] content = parts.get(1)[1];
        String id = UUID.randomUUID().toString().replace("-", "");
        String now = rfc3339(new Date());
        meta.addProperty("kind", "drive#file");
        meta.addProperty("id", id);
        if (!meta.has("mimeType")) {
            meta.addProperty("mimeType", mimeType);
        }
        meta.addProperty("size", String.valueOf(content.length));
        meta.addProperty("createdTime", now);
        meta.addProperty("modifiedTime", now);
        synchronized (this) {
            Files.write(new File(folder, id + ".bin").toPath(), content);
            store(meta);
        }
        sendJson(ex, 200, project(meta, query.get("fields")));
    }

    /** The request body; the Drive client gzips the bodies it sends. */
    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    /** Splits a multipart body into parts of {content type, bytes}. */
    private static List<byte[][]> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (body.length >= headersStart + 2 && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            String type = headers.replaceFirst("(?is).*content-type:\\s*([^\\r\\n;]*).*", "$1").trim();
            byte[] data = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            parts.add(new byte[][]{type.getBytes(StandardCharsets.ISO_8859_1), data});
            start = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void media(HttpExchange ex, String id, JsonObject meta) throws IOException {
        File content = new File(folder, id + ".bin");
        long length = content.length();
        long first = 0;
        long last = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=\\d+-\\d*");
        if (partial) {
            String[] bounds = range.substring(6).split("-", -1);
            first = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                last = Math.min(last, Long.parseLong(bounds[1]));
            }
            if (first > last) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                error(ex, 416, "Requested range not satisfiable");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        byte[] bytes = new byte[(int) (last - first + 1)];
        try (RandomAccessFile in = new RandomAccessFile(content, "r")) {
            in.seek(first);
            in.readFully(bytes);
        }
        send(ex, partial ? 206 : 200, meta.get("mimeType").getAsString(), bytes);
    }

    private void permissions(HttpExchange ex, String[] parts, Map<String, String> query) throws IOException {
        JsonObject meta = find(parts[1]);
        String method = ex.getRequestMethod();
        if (meta == null) {
            error(ex, 404, "File not found: " + parts[1] + ".");
            return;
        }
        if (parts.length != 3 || !method.equals("POST")) {
            error(ex, 405, "Method not allowed");
            return;
        }
        synchronized (this) {
            JsonArray permissions = meta.has("permissions") ? meta.getAsJsonArray("permissions") : new JsonArray();
            JsonObject permission = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
            permission.addProperty("kind", "drive#permission");
            permission.addProperty("id", permission.get("type").getAsString().equals("anyone") ? "anyoneWithLink" : UUID.randomUUID().toString());
            permissions.add(permission);
            meta.add("permissions", permissions);
            store(meta);
            sendJson(ex, 200, project(permission, query.get("fields")));
        }
    }

    private void store(JsonObject meta) throws IOException {
        String id = meta.get("id").getAsString();
        Files.write(new File(folder, id + ".json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        files.put(id, meta);
    }

    private synchronized void delete(String id) {
        files.remove(id);
        new File(folder, id + ".json").delete();
        new File(folder, id + ".bin").delete();
    }

    private synchronized JsonObject about() {
        long usage = 0;
        for (JsonObject meta : files.values()) {
            usage += meta.get("size").getAsLong();
        }
        JsonObject quota = new JsonObject();
        quota.addProperty("limit", String.valueOf(limit));
        quota.addProperty("usage", String.valueOf(usage));
        quota.addProperty("usageInDrive", String.valueOf(usage));
        quota.addProperty("usageInDriveTrash", "0");
        JsonObject about = new JsonObject();
        about.addProperty("kind", "drive#about");
        about.add("storageQuota", quota);
        return about;
    }

    /** Keeps the members that a Drive {@code fields} selector names, e.g. {@code nextPageToken, files(id, name)}. */
    private static JsonElement project(JsonElement value, String fields) {
        // With no fields selector, the whole object is returned, whereas Drive v3 answers
        // files.get and files.list with only a default subset of fields. A selector of *, which
        // Drive reads as all fields, is taken here as a member named * and yields an empty object.
        if (fields == null || !value.isJsonObject()) {
            if (value.isJsonArray() && fields != null) {
                JsonArray items = new JsonArray();
                for (JsonElement item : value.getAsJsonArray()) {
                    items.add(project(item, fields));
                }
                return items;
            }
            return value;
        }
        JsonObject source = value.getAsJsonObject();
        JsonObject result = new JsonObject();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                start = i + 1;
                String sub = null;
                if (field.contains("(")) {
                    sub = field.substring(field.indexOf('(') + 1, field.lastIndexOf(')'));
                    field = field.substring(0, field.indexOf('(')).trim();
                }
                if (source.has(field)) {
                    result.add(field, project(source.get(field), sub));
                }
            }
        }
        return result;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String rfc3339(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject reason = new JsonObject();
        reason.addProperty("domain", "global");
        reason.addProperty("reason", code == 404 ? "notFound" : code == 401 ? "required" : "invalid");
        reason.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(reason);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(ex, code, body);
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
