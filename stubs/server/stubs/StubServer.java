package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the podcast host, the SHOUTcast station and the YouTube channel feed, on
 * 127.0.0.1:18765. It serves the files of stubs/www (feeds, episodes, thumbnails) with their
 * content type and length, audio at 32 KB/s like a distant host; the station's stream at /stream,
 * which plays stubs/www/stream.mp3 over and over at its bitrate after a first 32 KB; and the
 * station's status page at /7.html, computed from the connections to the stream.
 */
public final class StubServer {
    public static final int PORT = 18765;
    /** The station's name, and the song it plays. */
    static final String STATION = "Dub Apps live";
    /** The rate stubs/www/stream.mp3 is encoded at, in kbps. */
    static final int BITRATE = 32;
    static final int MAX_LISTENERS = 32;

    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peak = new AtomicInteger();
    private static final AtomicInteger streamsServed = new AtomicInteger();
    private static final File www = new File(System.getProperty("stubs.www", "stubs/www"));
    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the server once; a server on the port already, from another class loader, is kept. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start();
        System.out.println("Serving " + www.getAbsolutePath() + " on http://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("/7.html".equals(path)) {
                // current listeners, stream status, peak, maximum, listeners in all, bitrate, song
                String body = "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                        + streamsServed.get() + "," + BITRATE + "," + STATION + "</body></html>";
                send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if ("/stream".equals(path)) {
                stream(exchange);
            } else {
                File file = new File(www, path).getCanonicalFile();
                if (!file.getPath().startsWith(www.getCanonicalPath()) || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, type(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String type(String name) {
        return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".xml") ? "application/xml"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        if (type.startsWith("audio/")) {
            write(exchange.getResponseBody(), body, 0, 4096, 125);
        } else {
            exchange.getResponseBody().write(body);
        }
    }

    /** Writes the first bytes at once, then a chunk each period. */
    private static void write(OutputStream out, byte[] data, int burst, int chunk, long periodMillis) throws IOException {
        out.write(data, 0, Math.min(burst, data.length));
        for (int offset = burst; offset < data.length; offset += chunk) {
            out.flush();
            try {
                Thread.sleep(periodMillis);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(data, offset, Math.min(chunk, data.length - offset));
        }
    }

    /** Plays the stream file again and again, up to about a megabyte, while the listener stays. */
    private static void stream(HttpExchange exchange) throws IOException {
        byte[] file = Files.readAllBytes(new File(www, "stream.mp3").toPath());
        byte[] audio = new byte[file.length * ((1 << 20) / file.length)];
        for (int offset = 0; offset < audio.length; offset += file.length) {
            System.arraycopy(file, 0, audio, offset, file.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", STATION);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        streamsServed.incrementAndGet();
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try (OutputStream out = exchange.getResponseBody()) {
            write(out, audio, 32768, BITRATE * 125, 1000);
        } catch (IOException e) {
            // The listener has gone.
        } finally {
            listeners.decrementAndGet();
        }
    }
}
