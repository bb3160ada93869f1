/*
 * Stand-in, for tests and the local start, for the app's backend (the PHP at
 * http://backend.example/4shared/4shared_v1.2.php: logins from an account pool, signing of
 * file-service requests) and for the file-sharing service's API and file host, serving small
 * generated WAV files. On 127.0.0.1: an HTTP server (the backend, reached as the JVM's HTTP
 * proxy, and the file host) and an HTTPS server (the API) with a certificate made at start.
 */
package standin;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import org.json.*;

/**
 * A request runs through three parts. The backend answers with an apiUrl and an oauth value. The
 * HTTPS API checks that signature, lists files or redirects a download to the plain-HTTP file
 * host. The account maps and counters are shared by all handler threads.
 */
public final class StandInServer {
    /** Downloads allowed per account; tests may lower it. */
    public static volatile int downloadLimit = 100;

    /** The files on offer. The two "Ocean" files change places between sort orders. */
    public static final List<Item> FILES = List.of(
            new Item("f1", "Ocean Blue Song.wav", 330, "2026-10-01T10:00:00Z", 10, 90),
            new Item("f2", "Ocean Night Song.wav", 440, "2026-11-20T10:00:00Z", 50, 40),
            new Item("f3", "Desert Wind.wav", 550, "2026-09-05T10:00:00Z", 70, 20),
            new Item("f4", "City Lights.wav", 660, "2026-12-01T10:00:00Z", 5, 60));

    /**
     * Matches each name="value" pair of an OAuth header, and values cannot contain quotes;
     * oauth_token="token-1" gives oauth_token -> token-1.
     */
    private static final Pattern OAUTH_PART = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    /**
     * Captures the file id of a download path; an id cannot contain a slash.
     */
    private static final Pattern DOWNLOAD = Pattern.compile("/v1_2/files/([^/]+)/download");
    /**
     * Only the open-ended form bytes=N- is understood, and nine digits at most keeps parseInt from
     * overflowing. A bounded range such as bytes=0-99 does not match, so the whole file goes out
     * with status 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,9})-");
    private static StandInServer instance;

    public final int httpPort, httpsPort;
    /** Account pool, token -> secret, in login order. */
    public final Map<String, String> accounts = new LinkedHashMap<>();
    /** Downloads counted per account token. */
    public final Map<String, Integer> downloadCounts = new ConcurrentHashMap<>();
    /** Tokens reported over their limit. */
    public final Set<String> reported = ConcurrentHashMap.newKeySet();
    /**
     * Client socket factory whose trust store holds only this server's certificate. start() makes
     * it the HttpsURLConnection default, so connections made through it accept only that
     * certificate.
     */
    private final SSLSocketFactory trustingFactory;

    /** One generated audio file. */
    public static final class Item {
        public final String id, name, md5, mime = "audio/wav", uploadTime;
        public final byte[] bytes;
        /**
         * hz sets both the tone's pitch and the thumbnail colour. downloads and popularity are the
         * keys of the downloads and popular sort orders. uploadTime is ISO-8601 UTC text, so
         * string order is time order.
         */
        public final int hz, downloads, popularity;

        Item(String id, String name, int hz, String uploadTime, int downloads, int popularity) {
            this.id = id; this.name = name; this.hz = hz; this.uploadTime = uploadTime;
            this.downloads = downloads; this.popularity = popularity;
            this.bytes = wav(hz); this.md5 = md5(bytes);
        }

        /**
         * The same for every item: 44 header bytes plus 48000 one-byte samples, 48044 in all.
         */
        public int size() { return bytes.length; }
    }

    /** Starts the stand-in once per class loader and applies the JVM settings. */
    public static synchronized StandInServer start() {
        // Only the first successful call constructs. A failed construction leaves instance null,
        // so the next call tries again. Later calls reuse the instance but still set the JVM
        // properties and the default factory below.
        if (instance == null)
            try { instance = new StandInServer(); }
            catch (Exception e) { throw new IllegalStateException("stand-in server failed to start", e); }
        // These are JVM-wide, so every later plain-HTTP URLConnection that uses the proxy
        // properties is sent to httpPort.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.httpPort));
        // Affects HttpsURLConnection instances created from now on, which then accept the API's
        // self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(instance.trustingFactory);
        return instance;
    }

    private StandInServer() throws Exception {
        // Three accounts, token-1 to token-3, each with a 32-hex-character secret (a random UUID
        // without dashes). LinkedHashMap keeps them in the order login() walks.
        for (int i = 1; i <= 3; i++) {
            accounts.put("token-" + i, UUID.randomUUID().toString().replace("-", ""));
            downloadCounts.put("token-" + i, 0);
        }
        // TLS: the server uses the new key; clients in this JVM trust its certificate.
        char[] password = UUID.randomUUID().toString().toCharArray();
        // One key store serves both sides: its private key for the server and its certificate as
        // the clients' only trust anchor.
        KeyStore keyStore = makeKeyStore(password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext serverContext = SSLContext.getInstance("TLS"), clientContext = SSLContext.getInstance("TLS");
        // The server context gets key managers only and the client context trust managers only; a
        // null SecureRandom means the default source.
        serverContext.init(kmf.getKeyManagers(), null, null);
        clientContext.init(null, tmf.getTrustManagers(), null);
        trustingFactory = clientContext.getSocketFactory();

        // Port 0 lets the OS pick a free port for each server, so HTTP and HTTPS end up on
        // different loopback ports.
        InetSocketAddress local = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
        HttpServer http = HttpServer.create(local, 0);
        HttpsServer https = HttpsServer.create(local, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // Contexts match by path prefix, so /v1_2/files also receives /v1_2/files/{id}/download.
        // Only the API runs on HTTPS; the backend, downloads and thumbnails use plain HTTP.
        http.createContext("/4shared/4shared_v1.2.php", this::backend);
        http.createContext("/dl/", this::fileHost);
        http.createContext("/thumb/", this::thumbnail);
        https.createContext("/v1_2/files", this::api);
        // Cached pools can give each exchange its own thread, so a slow fileHost transfer doesn't
        // hold up API calls. The daemon threads don't keep the JVM alive.
        http.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
        https.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
        httpPort = http.getAddress().getPort();
        httpsPort = https.getAddress().getPort();
        // Start from a daemon thread: the servers' dispatcher threads inherit its daemon flag.
        Thread starter = daemon(() -> { http.start(); https.start(); });
        starter.start();
        // Waits until both start() calls have returned, so both servers are running before the
        // constructor finishes.
        starter.join();
    }

    // ---- backend: JSON in, JSON out, always HTTP 200 ----

    private void backend(HttpExchange ex) throws IOException {
        // Every backend reply is HTTP 200, errors included. A JSONException is wrapped because an
        // HttpHandler may only throw IOException.
        try { sendJson(ex, 200, backend(new String(ex.getRequestBody().readAllBytes(), UTF_8))); }
        catch (JSONException e) { throw new IOException(e); }
    }

    /**
     * Fields are read with opt*, so a missing field becomes an empty string or the default given.
     * For example, a search without offset or limit asks for offset 0 and limit 20.
     */
    private JSONObject backend(String body) throws JSONException {
        JSONObject in;
        try { in = new JSONObject(body); }
        catch (JSONException e) { return backendError("bad JSON request"); }
        String token = in.optString("oauth_token"), secret = in.optString("oauth_token_secret");
        return switch (in.optString("action")) {
            case "login" -> login();
            // Set.add returns false for a token already reported, giving "known". From then on
            // login() skips that account.
            case "reportLimit" -> new JSONObject().put("status", reported.add(token) ? "ok" : "known");
            // sortOrder is URL-encoded (time,desc becomes time%2Cdesc), while query goes in as
            // given. The signature covers exactly this string, and the API checks it against the
            // raw query it receives, so the client must send apiUrl unchanged.
            case "search" -> signed(token, secret, "/v1_2/files", "query=" + in.optString("query")
                    + "&sortOrder=" + URLEncoder.encode(in.optString("sortOrder"), UTF_8)
                    + "&offset=" + in.optInt("offset", 0) + "&limit=" + in.optInt("limit", 20));
            // A download URL has no query, so its signature covers only GET& plus the path.
            case "download" -> signed(token, secret, "/v1_2/files/" + in.optString("fileid") + "/download", null);
            default -> backendError("unknown action");
        };
    }

    /**
     * Gives out the first account in login order that has not been reported, so several callers
     * can get the same account. Once all three are reported, the reply is an error object with
     * code 503.
     */
    private JSONObject login() throws JSONException {
        for (Map.Entry<String, String> a : accounts.entrySet())
            if (!reported.contains(a.getKey()))
                return new JSONObject().put("oauth_token", a.getKey()).put("oauth_token_secret", a.getValue());
        return new JSONObject().put("error", true).put("msg", "no account available").put("code", 503);
    }

    /** apiUrl plus the OAuth header value; signed only when token and secret match an account. */
    private JSONObject signed(String token, String secret, String path, String query) throws JSONException {
        // An unknown token or a wrong secret still gets an oauth value, only without
        // oauth_signature, and the API answers such a request with 401. The value has no "OAuth "
        // prefix, which signedToken requires in the header.
        String oauth = "oauth_token=\"" + token + "\"";
        if (!token.isEmpty() && secret.equals(accounts.get(token)))
            oauth += ",oauth_signature=\"" + sign(secret, path, query) + "\"";
        return new JSONObject().put("oauth", oauth).put("xclient", "standin-1.2")
                .put("apiUrl", "https://127.0.0.1:" + httpsPort + path + (query == null ? "" : "?" + query));
    }

    private static JSONObject backendError(String msg) throws JSONException {
        return new JSONObject().put("error", true).put("msg", msg).put("code", 400);
    }

    /** Base64(HMAC-SHA1(secret, "GET&" + path [+ "?" + query])). */
    static String sign(String secret, String path, String query) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA1"));
            // Without a query the data is, for example, GET&/v1_2/files/f1/download; with one it
            // is GET&/v1_2/files?query=ocean&sortOrder=time%2Cdesc&offset=0&limit=20.
            String data = "GET&" + path + (query == null ? "" : "?" + query);
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    // ---- file API (HTTPS, signed requests only) ----

    private void api(HttpExchange ex) throws IOException {
        try { apiRequest(ex); }
        catch (JSONException e) { throw new IOException(e); }
    }

    private void apiRequest(HttpExchange ex) throws IOException, JSONException {
        // Raw, still percent-encoded forms are used so that they match the string the backend
        // signed.
        String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
        // The signature is checked first, so any unsigned or wrongly signed request gets 401, even
        // on an unknown path.
        String token = signedToken(ex.getRequestHeaders().getFirst("Authorization"), path, query);
        Matcher download = DOWNLOAD.matcher(path);
        if (token == null) sendJson(ex, 401, apiError("Unauthorized: request not signed", 401));
        else if (path.equals("/v1_2/files")) listFiles(ex, query);
        else if (download.matches()) download(ex, token, download.group(1));
        else sendJson(ex, 404, apiError("Not found", 404));
    }

    /** The token of a correctly signed request, else null. */
    private String signedToken(String header, String path, String query) {
        if (header == null || !header.startsWith("OAuth ")) return null;
        Map<String, String> parts = new HashMap<>();
        // A name given twice keeps its last value.
        for (Matcher m = OAUTH_PART.matcher(header); m.find(); ) parts.put(m.group(1), m.group(2));
        String token = parts.get("oauth_token"), signature = parts.get("oauth_signature");
        String secret = token == null ? null : accounts.get(token);
        // A missing signature is null and never equals the computed string, so the request is
        // rejected.
        return secret != null && sign(secret, path, query).equals(signature) ? token : null;
    }

    private void listFiles(HttpExchange ex, String rawQuery) throws IOException, JSONException {
        Map<String, String> p = new HashMap<>();
        // Pairs with no '=' or an empty name are dropped. Values are URL-decoded, so time%2Cdesc
        // becomes time,desc and + becomes a space.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        // Each comparator is ascending and is reversed below, so every order is descending. For
        // the "ocean" matches, time and downloads put Night before Blue, and popular puts Blue
        // (90) before Night (40).
        Comparator<Item> order = switch (p.getOrDefault("sortOrder", "")) {
            case "time,desc" -> Comparator.comparing((Item i) -> i.uploadTime);
            case "downloads,desc" -> Comparator.comparingInt((Item i) -> i.downloads);
            case "popular,desc" -> Comparator.comparingInt((Item i) -> i.popularity);
            default -> null;
        };
        // A missing or unknown sortOrder gets 400 before anything is listed.
        if (order == null) { sendJson(ex, 400, apiError("Unknown sortOrder", 400)); return; }
        // parseInt throws on non-numeric text, and a negative value makes skip or limit throw.
        int offset = Integer.parseInt(p.getOrDefault("offset", "0")), limit = Integer.parseInt(p.getOrDefault("limit", "20"));
        // Matching is a case-insensitive substring test on the name; an empty query matches all
        // four files.
        String q = p.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        JSONArray files = new JSONArray();
        // Filter, then sort, then page. For example, "ocean" with offset 1 and limit 20 returns
        // only the second of the two matches in the chosen order.
        for (Item i : FILES.stream().filter(i -> i.name.toLowerCase(Locale.ROOT).contains(q))
                .sorted(order.reversed()).skip(offset).limit(limit).toList())
            files.put(new JSONObject()
                    .put("id", i.id).put("name", i.name).put("size", i.size()).put("md5", i.md5)
                    .put("mimeType", i.mime).put("uploadTime", i.uploadTime)
                    .put("downloads", i.downloads).put("popularity", i.popularity)
                    .put("thumbnailUrl", "http://127.0.0.1:" + httpPort + "/thumb/" + i.id + ".png"));
        sendJson(ex, 200, new JSONObject().put("files", files));
    }

    private void download(HttpExchange ex, String token, String id) throws IOException, JSONException {
        // The id is checked before counting, so an unknown id gets 404 with no body and uses up
        // none of the account's downloads.
        if (find(id) == null) send(ex, 404, "application/json", new byte[0]);
        else if (!countDownload(token)) sendJson(ex, 403, apiError("Download limit exceeded for this account", 403));
        else {
            // Counting happens at the redirect, so a transfer from the file host that breaks off
            // or resumes with a Range is not counted again.
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + httpPort + "/dl/" + id);
            send(ex, 302, "text/plain", new byte[0]);
        }
    }

    /** Counts one download for the account unless that would exceed the limit. */
    private synchronized boolean countDownload(String token) {
        // Synchronized so two parallel downloads for one token can't read the same count.
        // downloadLimit is read on every call: with a limit of 100 and a count of 100, 101 > 100
        // refuses.
        int count = downloadCounts.getOrDefault(token, 0);
        if (count + 1 > downloadLimit) return false;
        downloadCounts.put(token, count + 1);
        return true;
    }

    private static JSONObject apiError(String message, int code) throws JSONException {
        return new JSONObject().put("message", message).put("code", code);
    }

    // ---- file host (plain HTTP, no auth) ----

    private void fileHost(HttpExchange ex) throws IOException {
        // Everything after /dl/ is the id, so /dl/f1 serves f1.
        Item item = find(ex.getRequestURI().getPath().substring("/dl/".length()));
        if (item == null) { notFound(ex); return; }
        int total = item.bytes.length, start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        boolean partial = m.matches();
        if (partial) {
            // A start past the end is clamped to total. For example, bytes=4096- on 48044 bytes
            // gives 206, Content-Range bytes 4096-48043/48044 and 43948 bytes.
            start = Math.min(Integer.parseInt(m.group(1)), total);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", item.mime);
        // When start equals total the length passed is 0, which HttpExchange takes as chunked
        // encoding, and the loop then writes nothing.
        ex.sendResponseHeaders(partial ? 206 : 200, total - start);
        // Slow, chunked sending, so that a client can pause midway.
        try (OutputStream out = ex.getResponseBody()) {
            // 4096-byte chunks 15 ms apart: a whole 48044-byte file is 12 chunks, about 180 ms.
            for (int pos = start; pos < total; pos += 4096) {
                out.write(item.bytes, pos, Math.min(4096, total - pos));
                out.flush();
                Thread.sleep(15);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away: stop quietly
        } finally {
            // Closed in finally so the exchange ends even after the client breaks off.
            ex.close();
        }
    }

    private void thumbnail(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/thumb/".length());
        // Only names ending in .png map to an item, e.g. f3.png to f3.
        Item item = name.endsWith(".png") ? find(name.substring(0, name.length() - 4)) : null;
        if (item == null) { notFound(ex); return; }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The colour depends only on hz, so each file gets its own solid 64x64 square.
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, item.hz * 0x9E37);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    // ---- helpers ----

    private static Item find(String id) {
        for (Item i : FILES) if (i.id.equals(id)) return i;
        return null;
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpExchange there is no body, since 0 would mean chunked.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    }

    /** A fresh self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private static KeyStore makeKeyStore(char[] password) throws Exception {
        // The key pair is made by the JDK's own keytool in a separate process. The file and its
        // directory are deleted after loading, so the key then exists only in this KeyStore.
        Path dir = Files.createTempDirectory("standin"), file = dir.resolve("standin.p12");
        String pass = new String(password);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", file.toString(),
                "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
        // The output is read before waitFor, so a full pipe can't block keytool; it is kept for
        // the error message.
        String output = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) { keyStore.load(in, password); }
        Files.delete(file);
        Files.delete(dir);
        return keyStore;
    }

    /** 8-bit unsigned mono PCM WAV, 16000 Hz, 3 seconds of a sine tone. */
    private static byte[] wav(int hz) {
        // n is 48000 samples, three seconds at 16000 per second.
        int rate = 16000, n = rate * 3;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: 36 + n = 44 + n - 8.
        b.put("RIFF".getBytes(US_ASCII)).putInt(36 + n).put("WAVE".getBytes(US_ASCII));
        b.put("fmt ".getBytes(US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1) // PCM, mono
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);      // 1 byte/sample
        b.put("data".getBytes(US_ASCII)).putInt(n);
        // Samples are centred on 128 with amplitude 100, so they stay within 28..228. hz 330
        // advances 330/16000 of a cycle per sample.
        for (int i = 0; i < n; i++) b.put((byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * hz * i / rate))));
        return b.array();
    }

    private static String md5(byte[] data) {
        // Lowercase hex, 32 characters.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)); }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }
}
