// Stand-in for the radio's servers (radio.example, radio-host.example and the streams on
// live.radio-host.example), which can't be had here. Run it with `java RadioServer.java [folder]`:
// it serves the folder by path, the query ignored, over HTTPS on 127.0.0.1:443, and streams the
// folder's MP3 on 8000 and 9000. The hosts file beside it maps the three names to 127.0.0.1.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RadioServer {
    public static void main(String[] args) throws Exception {
        File here = new File(RadioServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        File folder = new File(args.length > 0 ? args[0] : new File(here, "sample").getPath());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(here, "keystore.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer files = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        files.setHttpsConfigurator(new HttpsConfigurator(tls));
        files.createContext("/", exchange -> serveFile(folder, exchange));
        files.setExecutor(Executors.newCachedThreadPool());
        files.start();
        for (int port : new int[] {8000, 9000}) {
            HttpServer stream = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            stream.createContext("/", exchange -> serveStream(folder, exchange));
            // Each listener keeps its connection, so each gets a thread of its own.
            stream.setExecutor(Executors.newCachedThreadPool());
            stream.start();
        }
        System.out.println("Radio stand-in serving " + folder + " on 127.0.0.1:443, 8000 and 9000");
    }

    private static void serveFile(File folder, HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the folder's MP3 over and over, about as fast as it plays, until the listener leaves. */
    private static void serveStream(File folder, HttpExchange exchange) throws IOException {
        File[] mp3s = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (mp3s == null || mp3s.length == 0) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] audio = Files.readAllBytes(mp3s[0].toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(audio);
                out.flush();
                // 128 kbit/s is 16000 bytes a second.
                Thread.sleep(audio.length / 16);
            }
        } catch (IOException | InterruptedException gone) {
            exchange.close();
        }
    }
}
