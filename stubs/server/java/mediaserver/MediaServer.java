package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in media server (stubs/): replaces the remote servers the sample playlist points at, which
 * cannot be had here. It serves a folder of audio files (/audio/NAME), an RSS podcast feed with one
 * item per file (/feed.xml), a live stream that sends audio bytes while counting the listeners
 * connected to it (/stream), and the stream's Shoutcast status page (/7.html), whose body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class MediaServer {
    static final int MAX_LISTENERS = 100;
    static final long SONG_MILLIS = 60000L;
    /**
     * Each /stream response ends after STREAM_LIMIT_MILLIS even while the listener stays
     * connected, unlike a real live stream, which keeps sending until the listener leaves.
     */
    static final long STREAM_LIMIT_MILLIS = 600000L;

    private final File folder;
    private final HttpServer server;
    private final long startedAt = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    public MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/audio/", this::serveFile);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    File[] files() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static String titleOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The song the station plays now: the folder's files in turn, SONG_MILLIS each. */
    public File currentSong() {
        File[] files = files();
        return files[(int) ((System.currentTimeMillis() - startedAt) / SONG_MILLIS % files.length)];
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/audio/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>Sample Podcast</title>");
        for (File file : files()) {
            rss.append("<item><title>").append(titleOf(file)).append("</title>")
                    .append("<description>Episode ").append(titleOf(file)).append("</description>")
                    .append("<enclosure url=\"").append(base).append("/audio/").append(file.getName())
                    .append("\" length=\"").append(file.length()).append("\" type=\"audio/wav\"/></item>");
        }
        send(exchange, 200, "application/rss+xml", rss.append("</channel></rss>").toString());
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // The stream is sent as plain audio/wav with no ICY headers and no in-stream metadata,
        // unlike a Shoutcast stream.
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + STREAM_LIMIT_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            // Sends the current song's bytes until the listener goes away or the server stops.
            while (running && System.currentTimeMillis() < end) {
                byte[] bytes = Files.readAllBytes(currentSong().toPath());
                for (int offset = 0; offset < bytes.length && running; offset += 4096) {
                    out.write(bytes, offset, Math.min(4096, bytes.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener disconnected.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        File song = currentSong();
        byte[] header = Files.readAllBytes(song.toPath());
        // A WAV header holds the byte rate at offset 28.
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        String body;
        synchronized (this) {
            // The second field is always 1 here, whereas a Shoutcast server reports 0 in it when
            // no source feeds the stream.
            body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                    + byteRate * 8 / 1000 + "," + titleOf(song);
        }
        send(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
