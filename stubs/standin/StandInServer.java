// Stands for: every remote server the app talks to (the four manga site families, the config
// server, the stories backend, the licence/backup server, world time and IP location), answered by
// one local server on 127.0.0.1, HTTPS on port 443 and HTTP on port 80, routed by the Host header.
// The JVM reaches it by the code's own URLs through -Djdk.net.hosts.file=stubs/hosts and trusts it
// through -Djavax.net.ssl.trustStore=target/standin/truststore.p12 (made by stubs/keystore.sh).
// StandInServer.start() / stop() for tests; `java standin.StandInServer` as a command;
// -Dstandin.log=true prints one line per request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import standin.Http.Req;
import standin.Http.Res;

public final class StandInServer {
    private StandInServer() {}

    static final String KEYSTORE = "target/standin/server.p12";
    private static final Map<String, Http.Site> HOSTS = new HashMap<>();
    private static HttpServer https, http;
    private static ExecutorService pool;

    static {
        Http.Site kakalot = new Kakalot(), nettruyen = new NetTruyen();
        for (String h : new String[]{"mangakakalot.com", "manganelo.com", "readmanganato.com"}) HOSTS.put(h, kakalot);
        for (String h : new String[]{"www.nettruyen.com", "nhattruyen.com", "truyenchon.com"}) HOSTS.put(h, nettruyen);
        HOSTS.put("manga1001.com", new Manga1001());
        HOSTS.put("loveheaven.net", new LoveHeaven());
        HOSTS.put("config-server.example", AppServices.CONFIG);
        HOSTS.put("manga.backend.example", AppServices.BACKEND);
        HOSTS.put("iab-server.example", AppServices.IAB);
        HOSTS.put("worldtimeapi.org", AppServices.WORLD_TIME);
        HOSTS.put("ip-api.com", AppServices.IP_LOCATION);
    }

    /** True for the manga site hosts (not the app's own services). */
    static boolean isSiteHost(String host) {
        Http.Site s = HOSTS.get(host);
        return s instanceof Kakalot || s instanceof NetTruyen || s instanceof Manga1001 || s instanceof LoveHeaven;
    }

    /** Starts both listeners; does nothing when they run. Runs stubs/keystore.sh first when the keystore is absent. */
    public static synchronized void start() throws Exception {
        if (https != null) return;
        if (!Files.isRegularFile(Paths.get(KEYSTORE)) && new ProcessBuilder("sh", "stubs/keystore.sh").inheritIO().start().waitFor() != 0) {
            throw new IOException("stubs/keystore.sh failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", tlsProvider());
        tls.init(kmf.getKeyManagers(), null, null);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (IOException e) {
            s.stop(0);
            throw e;
        }
        https = s;
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    /**
     * Conscrypt's TLS when Conscrypt is on the class path, else the JDK's. With Conscrypt first in the
     * provider list (Robolectric and HelperParser put it there) the JDK's TLS cannot start a session
     * (its NamedGroup table fails on Conscrypt's EC parameters), so a server in such a JVM must not use it.
     */
    private static Provider tlsProvider() {
        try {
            return (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return Security.getProvider("SunJSSE");
        }
    }

    public static synchronized void stop() {
        if (https == null) return;
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
        https = http = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        Res res;
        try {
            Map<String, String> headers = new HashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Http.Site site = HOSTS.get(host);
            res = site == null ? null : site.serve(new Req(host, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body, headers));
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.text(500, "text/plain", "stand-in failure: " + e);
        }
        if (res == null) res = Res.text(404, "text/html; charset=utf-8", "<html><body><h1>404 Not Found</h1></body></html>");
        if (Boolean.getBoolean("standin.log")) System.err.println("[stand-in] " + res.status + " " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    /** The start command: serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on 127.0.0.1:443 (HTTPS) and :80 (HTTP) for " + HOSTS.keySet());
        Thread.currentThread().join();
    }
}
