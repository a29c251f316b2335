/*
 * Part of the backend stand-in (stubs/backend): what its app-API, forecast and geocoding handlers
 * share. A handler gets the request's parameters (query string and form body, repeated names kept
 * in order) and answers JSON; a Failure it throws answers {"error": "..."} with its status.
 */
package com.pellarel.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Http {

    interface Call {
        Object answer(HttpExchange ex, Map<String, List<String>> params) throws Exception;
    }

    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A handler for the given methods (e.g. "POST DELETE") that answers what the call returns. */
    static HttpHandler handler(String methods, Call call) {
        return ex -> {
            int status = 200;
            Object answer;
            try {
                Map<String, List<String>> params = params(ex);
                if (!Arrays.asList(methods.split(" ")).contains(ex.getRequestMethod())) {
                    throw new Failure(405, ex.getRequestMethod() + " not allowed");
                }
                answer = call.answer(ex, params);
            } catch (Failure f) {
                status = f.status;
                answer = Collections.singletonMap("error", f.getMessage());
            } catch (Exception e) {
                status = 500;
                answer = Collections.singletonMap("error", e.toString());
            }
            reply(ex, status, answer instanceof Map ? new JSONObject((Map<?, ?>) answer).toString() : answer.toString());
        };
    }

    static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String raw : new String[]{ex.getRequestURI().getRawQuery(), body}) {
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                params.computeIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The first value of a parameter, or null when it is missing or empty. */
    static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.get(0).isEmpty() ? null : values.get(0);
    }

    static String required(Map<String, List<String>> params, String name) {
        String value = first(params, name);
        if (value == null) throw new Failure(400, name + " missing");
        return value;
    }

    static double number(Map<String, List<String>> params, String name) {
        try {
            return Double.parseDouble(required(params, name));
        } catch (NumberFormatException e) {
            throw new Failure(400, name + " is not a number");
        }
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
