/*
 * A stand-in for the GitHub Downloads API and for the S3 upload that follows each create call, for
 * local runs and the tests. It serves only the calls the program makes and keeps the downloads in
 * memory and the uploaded files under DIR. Start it with:
 *     java -cp target/ghdlmgr.jar stubs/GithubDownloadsStub.java PORT TOKEN DIR
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the downloads of any number of repositories on the GitHub side and takes their files on
 * the S3 side, at /s3/ of the same server.
 */
public class GithubDownloadsStub implements HttpHandler {
    private static final Pattern DOWNLOADS = Pattern.compile("/repos/([^/]+)/([^/]+)/downloads(?:/(\\d+))?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    /** The fields a download shows in a listing; the S3 credentials stay private. */
    private static final String[] LISTED = {"id", "name", "description", "size", "content_type"};

    private final HttpServer server;
    private final String token;
    private final Path dir;
    /** Every download by id, as the create call returned it. */
    private final Map<Integer, JSONObject> downloads = new LinkedHashMap<Integer, JSONObject>();
    private int lastId = 0;

    /**
     * Starts serving on localhost; port 0 takes a free port.
     */
    public GithubDownloadsStub(int port, String token, Path dir) throws IOException {
        this.token = token.trim();
        this.dir = dir;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    /** The port the stand-in listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving. */
    public void stop() {
        server.stop(0);
    }

    /**
     * Lists the downloads of one repository as the GitHub side shows them.
     */
    public synchronized JSONArray list(String owner, String repo) {
        JSONArray out = new JSONArray();
        for (JSONObject d : downloads.values()) {
            if (inRepo(d, owner, repo)) {
                out.put(new JSONObject(d, LISTED));
            }
        }
        return out;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (ex.getRequestURI().getPath().equals("/s3/") && method.equals("POST")) {
                upload(ex);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("token ") || !auth.substring(6).trim().equals(token)) {
                send(ex, 401, new JSONObject().put("message", "Bad credentials"));
                return;
            }
            Matcher m = DOWNLOADS.matcher(ex.getRequestURI().getPath());
            if (!m.matches()) {
                send(ex, 404, new JSONObject().put("message", "Not Found"));
            } else if (m.group(3) == null && method.equals("GET")) {
                send(ex, 200, list(m.group(1), m.group(2)));
            } else if (m.group(3) == null && method.equals("POST")) {
                create(ex, m.group(1), m.group(2));
            } else if (m.group(3) != null && method.equals("DELETE")) {
                delete(ex, m.group(1), m.group(2), Integer.parseInt(m.group(3)));
            } else {
                send(ex, 404, new JSONObject().put("message", "Not Found"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, new JSONObject().put("message", "Problems parsing request: " + e.getMessage()));
        }
    }

    /**
     * Creates a download from a JSON body {name, size, description?} and hands back the fields
     * that the S3 post must carry.
     */
    private void create(HttpExchange ex, String owner, String repo) throws IOException {
        JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = in.optString("name");
        if (name.isEmpty()) {
            send(ex, 422, new JSONObject().put("message", "Validation Failed"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        type = type == null ? "application/octet-stream" : type;
        JSONObject d = new JSONObject()
            .put("id", ++lastId)
            .put("name", name)
            .put("size", in.optLong("size"))
            .put("description", in.optString("description", null))
            .put("content_type", type)
            .put("mime_type", type)
            .put("s3_url", String.format("http://localhost:%d/s3/", port()))
            .put("path", path(owner, repo, name))
            .put("acl", "public-read")
            .put("accesskeyid", UUID.randomUUID().toString())
            .put("policy", UUID.randomUUID().toString())
            .put("signature", UUID.randomUUID().toString());
        downloads.put(lastId, d);
        send(ex, 201, d);
    }

    /**
     * Deletes one download of a repository and its stored file.
     */
    private void delete(HttpExchange ex, String owner, String repo, int id) throws IOException {
        JSONObject d = downloads.get(id);
        if (d == null || !inRepo(d, owner, repo)) {
            send(ex, 404, new JSONObject().put("message", "Not Found"));
            return;
        }
        downloads.remove(id);
        Files.deleteIfExists(dir.resolve(d.getString("path")));
        send(ex, 204, null);
    }

    /**
     * Takes a multipart form post to S3: the fields before the file part must name a created
     * download with its credentials, and the file is stored under DIR at the key.
     */
    private void upload(HttpExchange ex) throws IOException {
        Matcher bm = BOUNDARY.matcher(ex.getRequestHeaders().getFirst("Content-Type"));
        bm.find();
        byte[] boundary = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<String, String>();
        byte[] file = null;
        // Each part runs from the line after a boundary to the CRLF before the next one; as on S3,
        // the parts after the file are ignored.
        int start = indexOf(body, boundary, 0);
        int next;
        while (file == null && (next = indexOf(body, boundary, start + boundary.length)) >= 0) {
            int headEnd = indexOf(body, blank, start);
            Matcher nm = PART_NAME.matcher(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1));
            nm.find();
            byte[] content = Arrays.copyOfRange(body, headEnd + blank.length, next - 2);
            if (nm.group(1).equals("file")) {
                file = content;
            } else {
                fields.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        String key = fields.get("key");
        for (JSONObject d : downloads.values()) {
            // Only compares the fields with those the create call handed out; S3 instead checks
            // the signature against the policy and its conditions, such as expiry.
            if (file != null && d.getString("path").equals(key)
                    && d.getString("accesskeyid").equals(fields.get("AWSAccessKeyId"))
                    && d.getString("policy").equals(fields.get("Policy"))
                    && d.getString("signature").equals(fields.get("Signature"))) {
                Path target = dir.resolve(key);
                Files.createDirectories(target.getParent());
                Files.write(target, file);
                // S3 also honours 200, and for 201 sends an XML body; this stub sends 204 for
                // anything but 201, always with no body.
                send(ex, "201".equals(fields.get("success_action_status")) ? 201 : 204, null);
                return;
            }
        }
        // S3 sends an XML error body with a refusal; this stub sends none.
        send(ex, 403, null);
    }

    private static String path(String owner, String repo, String name) {
        return String.format("downloads/%s/%s/%s", owner, repo, name);
    }

    private static boolean inRepo(JSONObject d, String owner, String repo) {
        return d.getString("path").equals(path(owner, repo, d.getString("name")));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends a JSON reply, or an empty one when json is null.
     */
    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] out = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        GithubDownloadsStub stub = new GithubDownloadsStub(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println(String.format("GitHub Downloads API and S3 stand-in on http://localhost:%d", stub.port()));
    }
}
