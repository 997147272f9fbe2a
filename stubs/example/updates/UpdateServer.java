// Stand-in for the app's update server (https://updates.example/): serves the files of one folder
// over HTTPS on 127.0.0.1:443, with the key pair make-keys.sh makes.
package example.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    private UpdateServer(HttpsServer server) {
        this.server = server;
    }

    // Starts serving folder: GET /name answers 200 with the file's bytes, or 404 if there is no
    // such file. The key store is the PKCS12 file named by the system property updates.keystore.
    public static UpdateServer start(File folder) throws IOException {
        Path root = folder.toPath();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        return new UpdateServer(server);
    }

    // Stops at once and frees the port.
    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws IOException {
        String keystore = System.getProperty("updates.keystore");
        if (keystore == null) {
            throw new IOException("system property updates.keystore is not set");
        }
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load " + keystore, e);
        }
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
