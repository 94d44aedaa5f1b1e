/*
 * Stand-in for the app's API server (the bases in MainActivity.TTSBridge), which cannot be had here:
 * a small working replacement on 127.0.0.1 for the tests and the start, with only what the app calls.
 * Speech is made by espeak-ng and encoded to MP3 by lame (Debian's espeak-ng and lame).
 */
package com.teldebex.learn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class ApiServer {
    private static final String JSON = "application/json";

    private final HttpServer server;
    private final Map<String, List<String>> kept = new ConcurrentHashMap<>();
    private final AtomicInteger speeches = new AtomicInteger();

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/".length());
        try {
            if (ex.getRequestMethod().equals("POST")) {
                List<String> bodies = kept.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
                bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, JSON, "{\"ok\":true,\"name\":\"" + name + "\",\"count\":" + bodies.size() + "}");
            } else if (name.equals("tts")) {
                speak(ex);
            } else if (name.equals("stats")) {
                String counts = kept.entrySet().stream()
                        .map(e -> "\"" + e.getKey() + "\":" + e.getValue().size())
                        .collect(Collectors.joining(","));
                send(ex, 200, JSON, "{\"tts\":" + speeches.get() + ",\"kept\":{" + counts + "}}");
            } else if (kept.containsKey(name)) {
                send(ex, 200, JSON, "[" + String.join(",", kept.get(name)) + "]");
            } else {
                send(ex, 404, JSON, "{\"error\":\"nothing kept under " + name + "\"}");
            }
        } catch (Exception e) {
            send(ex, 500, JSON, "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
        }
    }

    private void speak(HttpExchange ex) throws Exception {
        String text = "";
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("text=")) text = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        if (text.isBlank()) {
            send(ex, 400, JSON, "{\"error\":\"text is required\"}");
            return;
        }
        List<Process> pipeline = ProcessBuilder.startPipeline(List.of(
                new ProcessBuilder("espeak-ng", "--stdout", text),
                new ProcessBuilder("lame", "--quiet", "-", "-")));
        Process lame = pipeline.get(1);
        byte[] mp3 = lame.getInputStream().readAllBytes();
        if (lame.waitFor() != 0 || mp3.length == 0) throw new IOException("espeak-ng | lame failed");
        speeches.incrementAndGet();
        send(ex, 200, "audio/mpeg", mp3);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
