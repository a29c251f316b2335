/*
 * Stand-in for the Eco-Popper backend (https://www.backend-service.example/_ah/api/): one HTTP
 * server on 127.0.0.1 with a handler per path. Today it serves what the library's
 * DataUploaderThread calls: user stats, an upload URL, the PUT of a report file to that URL, and
 * the processing of the uploaded report as a PopperDataEvent; AppApi adds the app's calls, Forecast
 * the weather forecast API and Geocoding Google's geocoding API. Point the code at it with
 * -Dpopper.backend.url=http://127.0.0.1:<port> (and popper.forecast.url, popper.geocoding.url).
 */
package com.pellarel.stubs.backend;

import com.pellarel.model.events.PopperDataEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    public static final int DEFAULT_PORT = 8090;
    private static final String API = "/_ah/api/";
    private static final String UPLOAD = "/upload/";

    private final HttpServer server;
    private final ObjectMapper json = new ObjectMapper();

    /** Latest user statistics by name. */
    public final Map<String, String> userStats = new ConcurrentHashMap<>();
    /** Report files by the backend's filename; empty until their PUT. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Processed reports by the backend's filename. */
    public final Map<String, PopperDataEvent> events = new ConcurrentHashMap<>();
    /** When set, the upload URL call answers this body instead, as a backend whose reply changed. */
    public volatile String uploadUrlReply;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API + "internal/v1/userStats", post(this::userStats));
        server.createContext(API + "users/v1/getuploadurl", post(this::uploadUrl));
        server.createContext(API + "events/v1/process", post(this::process));
        server.createContext(UPLOAD, this::upload);
        Forecast.register(server, AppApi.register(server, events).darkSkyKey);
        Geocoding.register(server);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in on " + backend.url() + " (run with -Dpopper.backend.url="
                + backend.url() + " -Dpopper.forecast.url=" + backend.url() + "/forecast/ -Dpopper.geocoding.url="
                + backend.url() + "); Ctrl-C ends it");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // POST …/internal/v1/userStats?name=&value=
    private void userStats(HttpExchange ex, Map<String, String> query) throws IOException {
        if (query.get("name") == null) {
            reply(ex, 400, "{\"error\":\"name missing\"}");
            return;
        }
        userStats.put(query.get("name"), query.getOrDefault("value", ""));
        reply(ex, 200, "{}");
    }

    // POST …/users/v1/getuploadurl?filename= answers the name the file is kept under and its PUT url
    private void uploadUrl(HttpExchange ex, Map<String, String> query) throws IOException {
        String name = query.get("filename");
        if (name == null || name.isEmpty()) {
            reply(ex, 400, "{\"error\":\"filename missing\"}");
            return;
        }
        if (uploadUrlReply != null) {
            reply(ex, 200, uploadUrlReply);
            return;
        }
        name = name + ".json";
        uploads.putIfAbsent(name, new byte[0]);
        Map<String, String> answer = new HashMap<>();
        answer.put("filename", name);
        answer.put("url", url() + UPLOAD + name);
        reply(ex, 200, json.writeValueAsString(answer));
    }

    // PUT /upload/<name> keeps the bytes of a file whose url was handed out
    private void upload(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(UPLOAD.length());
        if (!"PUT".equals(ex.getRequestMethod())) {
            reply(ex, 405, "");
        } else if (!uploads.containsKey(name)) {
            reply(ex, 404, "");
        } else {
            uploads.put(name, ex.getRequestBody().readAllBytes());
            reply(ex, 200, "");
        }
    }

    // POST …/events/v1/process?filename= parses the uploaded file and keeps the event
    private void process(HttpExchange ex, Map<String, String> query) throws IOException {
        String name = query.get("filename");
        byte[] file = name == null ? null : uploads.get(name);
        if (file == null) {
            reply(ex, 404, "{\"error\":\"unknown file\"}");
            return;
        }
        PopperDataEvent event;
        try {
            event = new PopperDataEvent().buildFromJson(new String(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            reply(ex, 400, "{\"error\":\"not a popper data event\"}");
            return;
        }
        events.put(name, event);
        int entries = event.getData() == null ? 0 : event.getData().size();
        reply(ex, 200, "{\"filename\":" + json.writeValueAsString(name) + ",\"entries\":" + entries + "}");
    }

    interface ApiHandler {
        void handle(HttpExchange ex, Map<String, String> query) throws IOException;
    }

    // API calls are POSTs carrying a bearer token
    private HttpHandler post(ApiHandler handler) {
        return ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "");
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                reply(ex, 401, "{\"error\":\"no bearer token\"}");
            } else {
                handler.handle(ex, query(ex));
            }
        };
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
