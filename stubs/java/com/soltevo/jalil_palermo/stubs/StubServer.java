/*
 * Stand-in for the internet servers the app talks to (remote audio files, a podcast feed and a
 * Shoutcast v1 radio server), used by the tests and the start command. It serves the files under
 * stubs/www, a live mp3 stream at /stream with a Shoutcast v1 status page at /7.html computed from
 * its own listeners, and on port()+1 an ordinary web page for every path (not a status page).
 */
package com.soltevo.jalil_palermo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 32;
    /**
     * The stream ends after ten seconds, unlike a real radio stream, which runs until the listener
     * disconnects.
     */
    static final long STREAM_MILLIS = 10000;
    static final long SONG_MILLIS = 30000;
    static final String[] SONGS = {"Stub Radio - First Song", "Stub Radio - Second Song", "Stub Radio - Third Song"};

    private final HttpServer server;
    private final HttpServer otherServer;
    private final ExecutorService executor;
    private final File www;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    /** The one port setting: system property stub.port, else DEFAULT_PORT. */
    public static int port() {
        return Integer.getInteger("stub.port", DEFAULT_PORT);
    }

    private StubServer(int port) throws IOException {
        www = new File(System.getProperty("stub.www", "stubs/www"));
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.createContext("/audio/page.mp3", exchange ->
                send(exchange, 200, "text/html", "<html><body><h1>Not audio</h1><p>This is a web page.</p></body></html>"));
        otherServer = HttpServer.create(new InetSocketAddress(port + 1), 0);
        otherServer.setExecutor(executor);
        otherServer.createContext("/", exchange ->
                send(exchange, 200, "text/html", "<html><body><h1>Welcome</h1></body></html>"));
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        stub.otherServer.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        otherServer.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = port();
        start(port);
        System.out.println("Stub server on http://localhost:" + port + "/ (plain web page on port " + (port + 1) + ")");
        Thread.currentThread().join();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(www, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** Sends the remote mp3's frames in a loop, at about the bitrate, for at most STREAM_MILLIS. */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] mp3 = withoutId3v2(Files.readAllBytes(new File(www, "audio/remote1.mp3").toPath()));
        listenerOpened(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = BITRATE * 1000 / 8 / 4;
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            int position = 0;
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < chunk; i++) {
                    out.write(mp3[position]);
                    position = (position + 1) % mp3.length;
                }
                out.flush();
                Thread.sleep(250);
            }
            out.close();
        } catch (InterruptedException e) {
            // stop() ends the stream
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            listenerClosed();
            exchange.close();
        }
    }

    /** The Shoutcast v1 status page: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    private void serveStatus(HttpExchange exchange) throws IOException {
        // The title rotates through SONGS every 30 seconds by the wall clock, rather than
        // following what is actually being sent on /stream.
        String song = SONGS[(int) (System.currentTimeMillis() / SONG_MILLIS % SONGS.length)];
        String figures;
        synchronized (this) {
            figures = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + song;
        }
        send(exchange, 200, "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + figures + "</body></html>");
    }

    private synchronized void listenerOpened(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
    }

    private synchronized void listenerClosed() {
        currentListeners--;
    }

    private static byte[] withoutId3v2(byte[] bytes) {
        if (bytes.length < 10 || bytes[0] != 'I' || bytes[1] != 'D' || bytes[2] != '3') {
            return bytes;
        }
        int size = (bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f);
        byte[] rest = new byte[bytes.length - 10 - size];
        System.arraycopy(bytes, 10 + size, rest, 0, rest.length);
        return rest;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
