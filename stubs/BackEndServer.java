/*
 * Stand-in for the back-end servers that the library talks to, which can't be had here. It runs
 * with the JDK alone and does the real work from what the client sends:
 *
 *   java stubs/BackEndServer.java <port> <folder> <user name> <password> [auth token] [kt]
 *
 * It listens on 127.0.0.1 at <port>, stores uploaded files in <folder> and knows one account.
 * A POST's fields come from a urlencoded form, a multipart form (fields and file parts) or a flat
 * JSON object.
 *
 * Nonce mode (the default), for FileApi:
 *   requesttype=getNonce          -> {"nonce":"..."}, a new nonce valid for NONCE_MINUTES
 *   unknown or expired nonce      -> {"status":106,"nonce":"<a new one>"}
 *   password != MD5(nonce + user name + password) -> {"status":109}
 * Kt mode (the word "kt"), for KtFileApi: no nonces; password = MD5("" + user name + password),
 *   a wrong one gives {"status":"false"}.
 * A request whose X-Auth-Token header equals the auth token is authenticated in both modes.
 *
 * Upload (a multipart form with file parts): each file saved under its file name; the reply is
 *   {"status":0,...} ({"status":"true",...} in kt mode) with the stored names and sizes.
 * Download (a "filename" field and no file parts): the file's bytes as application/octet-stream
 *   (in kt mode its Base64 as text/plain); no such file: a text/html {"status":404} reply.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackEndServer {
    private static final long NONCE_MINUTES = 5;
    private static final Pattern JSON_PAIR = Pattern.compile(
            "\"((?:\\\\.|[^\"\\\\])*)\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^,}\\s]+))");

    private final File folder;
    private final String userName;
    private final String password;
    private final String authToken;
    private final boolean ktMode;
    private final Map<String, Long> nonceExpiries = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    BackEndServer(File folder, String userName, String password, String authToken, boolean ktMode) {
        this.folder = folder;
        this.userName = userName;
        this.password = password;
        this.authToken = authToken;
        this.ktMode = ktMode;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java stubs/BackEndServer.java <port> <folder> <user name> <password> [auth token] [kt]");
            System.exit(2);
        }
        String token = null;
        boolean kt = false;
        for (int i = 4; i < args.length; i++) {
            if (args[i].equals("kt")) kt = true;
            else token = args[i];
        }
        File folder = new File(args[1]);
        folder.mkdirs();
        BackEndServer backEnd = new BackEndServer(folder, args[2], args[3], token, kt);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", backEnd::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("BackEndServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (" + (kt ? "kt" : "nonce") + " mode), files in " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            readFields(exchange, fields, files);
            log(exchange.getRequestURI() + " fields " + fields.keySet() + " files " + files.keySet());

            if ("getNonce".equals(fields.get("requesttype"))) {
                reply(exchange, 200, "application/json", "{\"nonce\":\"" + newNonce() + "\"}");
                return;
            }
            String refusal = authenticate(exchange, fields);
            if (refusal != null) {
                reply(exchange, 200, ktMode ? "application/json" : "text/html", refusal);
                return;
            }
            if (!files.isEmpty()) {
                StringBuilder stored = new StringBuilder();
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    String name = new File(file.getKey()).getName();
                    Files.write(new File(folder, name).toPath(), file.getValue());
                    stored.append(stored.length() == 0 ? "" : ",").append("{\"name\":\"").append(escape(name))
                            .append("\",\"size\":").append(file.getValue().length).append('}');
                }
                reply(exchange, 200, "application/json",
                        "{\"status\":" + (ktMode ? "\"true\"" : "0") + ",\"files\":[" + stored + "]}");
            } else if (fields.containsKey("filename")) {
                File file = new File(folder, new File(fields.get("filename")).getName());
                if (!file.isFile()) {
                    reply(exchange, 404, ktMode ? "application/json" : "text/html",
                            ktMode ? "{\"status\":\"false\"}" : "{\"status\":404}");
                } else if (ktMode) {
                    reply(exchange, 200, "text/plain", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
                } else {
                    reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else {
                reply(exchange, 400, "application/json", "{\"status\":400}");
            }
        } catch (Exception e) {
            log("error: " + e);
            reply(exchange, 500, "application/json", "{\"status\":500}");
        } finally {
            exchange.close();
        }
    }

    /** Null when the request is authenticated, else the reply that refuses it. */
    private String authenticate(HttpExchange exchange, Map<String, String> fields) throws Exception {
        if (authToken != null && authToken.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
            return null;
        }
        if (ktMode) {
            return md5Hex(userName + password).equals(fields.get("password")) ? null : "{\"status\":\"false\"}";
        }
        String nonce = fields.get("nonce");
        Long expiry = nonce == null ? null : nonceExpiries.get(nonce);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return "{\"status\":106,\"nonce\":\"" + newNonce() + "\"}";
        }
        return md5Hex(nonce + userName + password).equals(fields.get("password")) ? null : "{\"status\":109}";
    }

    private String newNonce() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        nonceExpiries.put(nonce, System.currentTimeMillis() + NONCE_MINUTES * 60_000);
        return nonce;
    }

    private static void readFields(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        // ISO-8859-1 maps each byte to one char, so file parts keep their bytes.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split(Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
                String name = headerValue(headers, "name");
                String fileName = headerValue(headers, "filename");
                if (fileName != null) {
                    files.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
                } else if (name != null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            return;
        }
        String text = new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
        if (contentType.startsWith("application/json") || text.startsWith("{")) {
            Matcher pair = JSON_PAIR.matcher(text);
            while (pair.find()) {
                fields.put(unescape(pair.group(1)), pair.group(2) != null ? unescape(pair.group(2)) : pair.group(3));
            }
        } else {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static String headerValue(String headers, String key) {
        Matcher matcher = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String unescape(String value) {
        return value.replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        reply(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String message) {
        System.out.println("BackEndServer: " + message);
        System.out.flush();
    }
}
