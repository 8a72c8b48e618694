/*
 * Stand-in for the update host https://updates.example/ that UpdateManager reads: a static HTTPS
 * host serving android-controller/latest.json and the APK it names. It serves the files under
 * ROOT on 127.0.0.1:443 (GET gives the file with its length, anything else 404), and publish()
 * lays out a release as the release step does: the APK under its SHA-256 name and latest.json
 * naming it. A test may rewrite latest.json or the APK to serve other content.
 * Runs reach it without changing the app's URL: the build (pom, execution update-server) makes its
 * key (server.p12), a trust store holding its certificate and a hosts file mapping updates.example
 * to 127.0.0.1, which the test JVM uses through javax.net.ssl.trustStore and jdk.net.hosts.file.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    /** What the build made: server.p12, truststore.p12, hosts, signer.der and the release APK. */
    public static final File DIR = new File(System.getProperty("update.server.dir", "target/update-server"));
    public static final File ROOT = new File(DIR, "www");
    public static final File RELEASES = new File(ROOT, "android-controller");
    public static final File MANIFEST = new File(RELEASES, "latest.json");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;

    /** Starts serving once; waits up to 30 s for port 443 if another run holds it. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        long deadline = System.currentTimeMillis() + 30_000;
        HttpsServer created;
        while (true) {
            try {
                created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                break;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > deadline) throw busy;
                Thread.sleep(200);
            }
        }
        created.setHttpsConfigurator(new HttpsConfigurator(tls));
        created.createContext("/", UpdateServer::serve);
        created.start();
        server = created;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            File file = new File(ROOT, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
                    || !file.getPath().startsWith(ROOT.getCanonicalPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json")
                ? "application/json" : "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** Empties the served folder and publishes the APK as the latest release; returns the served APK. */
    public static File publish(File apk, int versionCode, String versionName) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", b & 255));
        File[] old = RELEASES.listFiles();
        if (old != null) for (File file : old) Files.delete(file.toPath());
        RELEASES.mkdirs();
        File served = new File(RELEASES, "talravio-controller-" + sha256 + ".apk");
        Files.write(served.toPath(), bytes);
        writeManifest("{\"applicationId\":\"us.talravio.controller\",\"versionCode\":" + versionCode
            + ",\"versionName\":\"" + versionName + "\",\"sha256\":\"" + sha256
            + "\",\"apk\":\"https://updates.example/android-controller/" + served.getName() + "\"}");
        return served;
    }

    public static String manifest() throws IOException {
        return new String(Files.readAllBytes(MANIFEST.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeManifest(String json) throws IOException {
        Files.write(MANIFEST.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
