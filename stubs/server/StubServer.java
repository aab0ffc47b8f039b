// Stands in for the notary server the app calls (all its host names, mapped to 127.0.0.1 by the
// hosts file): http on port 80 and https on 443 of the address the hosts file gives those names,
// started in-process, with calls for tests.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** The seed file, relative to the project root (the working directory of tests and the start). */
    public static final String SEED_FILE = "stubs/server/seed.json";
    private static final String KEEPER_NAME = "server.StubServer keeper";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;
    private static Thread keeper;
    private static Notary notary;

    private StubServer() {
    }

    /** Starts the server on port 80 (and 443 when the trust store names the keystore); does nothing if running. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        stopOlderCopies();
        try {
            notary = new Notary(Notary.loadSeed(new File(System.getProperty("user.dir"), SEED_FILE)));
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "server.StubServer");
                thread.setDaemon(true);
                return thread;
            });
            HttpHandler handler = StubServer::serve;
            // The address the hosts file (-Djdk.net.hosts.file) maps the app's host names to.
            InetAddress address = InetAddress.getByName("api.notary.example");
            http = HttpServer.create(new InetSocketAddress(address, 80), 50);
            http.createContext("/", handler);
            http.setExecutor(executor);
            http.start();
            String store = System.getProperty("javax.net.ssl.trustStore");
            if (store != null && new File(store).isFile()) {
                https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(store)));
                https.createContext("/", handler);
                https.setExecutor(executor);
                https.start();
            }
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("notary server stand-in did not start", e);
        }
        keeper = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                stopFromKeeper();
            }
        }, KEEPER_NAME);
        keeper.setDaemon(true);
        keeper.start();
    }

    /** Stops the server and drops its state. */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        Thread oldKeeper = keeper;
        keeper = null;
        notary = null;
        if (oldKeeper != null && oldKeeper != Thread.currentThread()) {
            oldKeeper.interrupt();
        }
    }

    /** Run by the keeper thread when another copy asks it to stop: only the current keeper stops the server. */
    private static synchronized void stopFromKeeper() {
        if (keeper == Thread.currentThread()) {
            stop();
        }
    }

    /**
     * A test sandbox may load this class again through another class loader: a copy started by an
     * earlier loader still holds the ports, so it is told to stop through its keeper thread.
     */
    private static void stopOlderCopies() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (KEEPER_NAME.equals(thread.getName())) {
                thread.interrupt();
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static SSLContext sslContext(String store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            Notary.Request request = read(exchange);
            Notary.Answer answer;
            synchronized (StubServer.class) {
                answer = notary == null ? null : notary.handle(request);
            }
            if (answer == null) {
                answer = new Notary.Answer(404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            if ("HEAD".equals(request.method)) {
                exchange.sendResponseHeaders(answer.status, -1);
            } else {
                exchange.sendResponseHeaders(answer.status, answer.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static Notary.Request read(HttpExchange exchange) throws IOException {
        Notary.Request request = new Notary.Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.secure = exchange instanceof HttpsExchange;
        String host = exchange.getRequestHeaders().getFirst("Host");
        request.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        parseForm(exchange.getRequestURI().getRawQuery(), request.query);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String text = body.toString(StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            request.json = JSON.parseObject(text);
        } else {
            parseForm(text, request.form);
            String info = request.form.get("info");
            if (info != null && !info.isEmpty()) {
                request.info = JSON.parseObject(info);
            }
        }
        return request;
    }

    private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** The apk the update service offers: the app package the build makes beside the keystore. */
    static Notary.Answer apk() throws IOException {
        String store = System.getProperty("javax.net.ssl.trustStore");
        File file = store == null ? null : new File(new File(store).getParentFile(), "resources.ap_");
        if (file == null || !file.isFile()) {
            return null;
        }
        return new Notary.Answer(200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
    }

    private static Notary running() {
        if (notary == null) {
            throw new IllegalStateException("notary server stand-in is not running");
        }
        return notary;
    }

    // ---- calls for tests ----

    /** Drops everything the app created and loads the seed again. */
    public static synchronized void reset() {
        try {
            notary = new Notary(Notary.loadSeed(new File(System.getProperty("user.dir"), SEED_FILE)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The captcha code drawn last, or null. */
    public static synchronized String latestCaptchaCode() {
        return running().latestCaptcha;
    }

    /** Whether a request for this path came over plain http (not https) since the last reset. */
    public static synchronized boolean askedOverHttp(String path) {
        return running().plainPaths.contains(path);
    }

    /** The SMS code last sent to a mobile number (as the phone would receive it), or null. */
    public static synchronized String smsCode(String mobile) {
        return running().smsCodes.get(mobile);
    }

    /** Signs an account in on a device as a password login and device binding would: {guid, token}, or null. */
    public static synchronized String[] signIn(String loginId, String imei) {
        return running().signIn(loginId, imei);
    }

    /** The device (imei) bound to an account, or null. */
    public static synchronized String boundDevice(String loginId) {
        return running().boundDevice(loginId);
    }

    /** The signature (Base64 image) uploaded for a verification sn, or null. */
    public static synchronized String signature(String sn) {
        return running().signature(sn);
    }

    /** Sets a function switch that getVerifyFun answers (fun_rp, fun_img, fun_addblack, ...), "1" or "0". */
    public static synchronized void setSwitch(String name, String value) {
        running().switches.put(name, value);
    }

    /** Sets the version the update service offers. */
    public static synchronized void setUpdate(int verCode, String verName, boolean force, String updateInfo) {
        JSONObject update = running().update;
        update.put("verCode", verCode);
        update.put("verName", verName);
        update.put("force", force);
        update.put("updateInfo", updateInfo);
    }

    /** The registry's portrait of a citizen as a Base64 JPEG (the same picture each time). */
    public static String citizenPhoto(String idnum) {
        System.setProperty("java.awt.headless", "true");
        return Pictures.jpegBase64(Pictures.portrait(idnum));
    }

    /**
     * A document picture (Base64 JPEG) as this server and the OCR stand-in read it: a QR code
     * holding the given text ("key=value" lines as com.idcard.CardQrCode parses them, e.g.
     * "name=...\nnumber=...\ncountry=..." for a passport) and the portrait (Base64, may be null)
     * in the photo area (CardQrCode.photoArea).
     */
    public static String documentImage(String codeText, String portraitBase64) {
        System.setProperty("java.awt.headless", "true");
        return Pictures.jpegBase64(Pictures.document(codeText, Pictures.decode(portraitBase64)));
    }
}
