/*
 * Stand-in for the update server https://updates.example/, which cannot be had here: not part of
 * the app. An HTTPS server on this machine (port 443) that serves the files of a folder, with the
 * certificate that scripts/link makes for updates.example. stubs/update-server/hosts points the
 * host name here and target/update-server/trust.p12 trusts the certificate (README).
 */
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "target/update-server/www"));
        System.out.println("serving https://updates.example/ on 127.0.0.1:443");
    }

    /** Serves folder's files at their paths below the root; the query is ignored. */
    public static HttpsServer start(File folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("updateserver.keys", "target/update-server/server.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
            exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length() : -1);
            if (found) try (OutputStream out = exchange.getResponseBody()) { Files.copy(file.toPath(), out); }
            exchange.close();
        });
        server.start();
        return server;
    }
}
