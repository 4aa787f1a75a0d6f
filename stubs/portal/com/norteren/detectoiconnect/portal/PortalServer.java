// Stands in for the web portal (a server that can't be had): a small HTTP server on this machine
// answering the app's JSON posts. Weight records and user fields live in memory per token; any
// non-empty token is a signed-in user.
package com.norteren.detectoiconnect.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PortalServer {
    private static final String[] WEIGHT_FIELDS = {"weight", "bodyWater", "boneMass", "fatMass", "muscle", "calories"};

    private final HttpServer server;
    private final Map<String, Map<String, JSONObject>> records = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private int nextId = 1;

    public PortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webportal/", this::handle);
    }

    public static PortalServer start(int port) throws IOException {
        PortalServer portal = new PortalServer(port);
        portal.server.start();
        return portal;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's "portal.address" setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Stores a weight record for the token, as /weight/create does; returns it with its id. */
    public synchronized JSONObject create(String token, JSONObject body) throws JSONException {
        JSONObject record = new JSONObject();
        for (String field : WEIGHT_FIELDS) {
            String value = body.optString(field, "");
            if (value.isEmpty()) throw new JSONException("Missing field: " + field);
            try {
                Float.parseFloat(value);
            } catch (NumberFormatException e) {
                throw new JSONException("Not a number: " + field);
            }
            record.put(field, value);
        }
        // the app sends and parses "dd-MMM-yyyy HH:mm:ss" in Locale.US
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
        try {
            record.put("date", format.format(format.parse(body.optString("date", ""))));
        } catch (ParseException e) {
            throw new JSONException("Bad date: " + body.optString("date", ""));
        }
        record.put("id", String.valueOf(nextId++));
        records.computeIfAbsent(token, t -> new LinkedHashMap<>()).put(record.getString("id"), record);
        return record;
    }

    /** The token's records, oldest first. */
    public synchronized JSONArray records(String token) {
        return new JSONArray(records.getOrDefault(token, new LinkedHashMap<>()).values());
    }

    /** The user fields last sent to /user/update for the token, or null. */
    public synchronized JSONObject user(String token) {
        return users.get(token);
    }

    private synchronized JSONObject answer(String path, JSONObject body) throws JSONException {
        String token = body.optString("token", "");
        if (token.isEmpty()) return error("NOT_SIGNED_IN", "Please sign in");
        JSONObject result = new JSONObject().put("code", "SUCCESS");
        switch (path) {
            case "/webportal/api/weight/create":
                return result.put("data", create(token, body));
            case "/webportal/api/weight/delete":
                String id = body.optString("id", "");
                Map<String, JSONObject> own = records.get(token);
                if (own == null || own.remove(id) == null) return error("NOT_FOUND", "Unknown id: " + id);
                return result;
            case "/webportal/api/weight/read":
                return result.put("data", records(token));
            case "/webportal/user/update":
                JSONObject user = new JSONObject(body.toString());
                user.remove("token");
                users.put(token, user);
                return result.put("data", user);
            default:
                return error("NOT_FOUND", "Unknown path: " + path);
        }
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new JSONException("POST only");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestURI().getPath(), new JSONObject(text)).toString();
        } catch (JSONException e) {
            reply = "{\"code\":\"BAD_REQUEST\",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Web portal stand-in at " + portal.getAddress());
    }
}
