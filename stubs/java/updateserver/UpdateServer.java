package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server https://updates.example: a static HTTPS file server on
 * 127.0.0.1:443 that serves the files under stubs/www with the certificate in stubs/server.p12.
 * Start it alone (as root, for port 443) with: java stubs/java/updateserver/UpdateServer.java stubs
 */
public final class UpdateServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static HttpsServer server;

    /** Starts the server once; stubs is the folder holding server.p12 and www/. */
    public static synchronized void start(Path stubs) throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(stubs.resolve("server.p12"))) { keys.load(in, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        Path www = stubs.resolve("www").toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = www.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(www) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            } else exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs"));
        System.out.println("Serving https://updates.example on 127.0.0.1:443");
    }
}
