// Stand-in server for the web services the app calls (Strava, Runkeeper, the live-tracking site and its address file): it keeps what it receives and answers from it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");
    private final HttpServer server;
    /** Every request by path: its form or multipart fields (a JSON body as "body"), its Authorization and the "answer" given. */
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    /** Strava uploads by id. */
    private final Map<String, Map<String, String>> uploads = new HashMap<>();
    private long nextId = 1000;
    /** Athlete ids by the tokens they hold, numbered in the order their first token arrives. */
    private final Map<String, Integer> athletes = new HashMap<>();
    private int athleteCount;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as the tracking.server property. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What arrived at this path, oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> request = fields(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token passes, unlike Strava and Runkeeper, which check that the
        // token is valid.
        boolean authorized = auth != null && auth.startsWith("Bearer ") && auth.length() > "Bearer ".length();
        if (auth != null) {
            request.put("Authorization", auth);
        }
        int code = 200;
        String answer;
        if (path.equals("/uc")) {
            answer = base() + "/";
        } else if (path.equals("/set.php") || path.equals("/set2.php")) {
            answer = "{\"status\":\"ok\"}";
        } else if (path.equals("/oauth/token")) {
            // Only the refresh_token grant is served; Strava also exchanges authorization codes
            // here, and those get 400 from this server.
            if ("refresh_token".equals(request.get("grant_type")) && !"".equals(request.getOrDefault("refresh_token", ""))) {
                long n = nextId++;
                int athlete = athlete(request.get("refresh_token"));
                athletes.put("access-" + n, athlete);
                athletes.put("refresh-" + n, athlete);
                answer = "{\"token_type\":\"Bearer\",\"access_token\":\"access-" + n + "\",\"refresh_token\":\"refresh-" + n
                        + "\",\"expires_at\":" + (System.currentTimeMillis() / 1000 + 21600) + ",\"expires_in\":21600}";
            } else {
                code = 400;
                answer = "{\"message\":\"Bad Request\"}";
            }
        } else if ((path.startsWith("/api/v3/") || path.equals("/fitnessActivities")) && !authorized) {
            code = 401;
            answer = "{\"message\":\"Authorization Error\"}";
        } else if (path.equals("/api/v3/athlete")) {
            int athlete = athlete(auth.substring("Bearer ".length()));
            answer = "{\"id\":" + athlete + ",\"username\":\"runner" + athlete + "\"}";
        } else if (path.equals("/api/v3/uploads") && request.containsKey("file")) {
            String id = String.valueOf(nextId++);
            uploads.put(id, request);
            code = 201;
            answer = "{\"id\":" + id + ",\"error\":null,\"status\":\"Your activity is still being processed.\",\"activity_id\":null}";
        } else if (path.startsWith("/api/v3/activities/") && uploads.containsKey(path.substring(19))) {
            answer = "{\"id\":" + path.substring(19) + ",\"type\":\"" + uploads.get(path.substring(19)).get("activity_type") + "\"}";
        } else if (path.equals("/fitnessActivities")) {
            code = 201;
            answer = "";
            exchange.getResponseHeaders().set("Location", "/fitnessActivities/" + nextId++);
        } else {
            code = 404;
            answer = "{\"message\":\"Record Not Found\"}";
        }
        request.put("answer", answer);
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.equals("/uc") ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private int athlete(String token) {
        return athletes.computeIfAbsent(token, k -> ++athleteCount);
    }

    /** The request's form fields, multipart parts (a file part's text under its name) or JSON body ("body"). */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.isEmpty()) {
            return fields;
        }
        fields.put("Content-Type", type);
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
            for (String part : body.split(Pattern.quote(boundary))) {
                int start = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (start > 0 && name.find() && name.start() < start) {
                    fields.put(name.group(1), part.substring(start + 4, part.length() - 2));
                }
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        } else {
            fields.put("body", body);
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Stand-in server at " + server.base() + " (set -Dtracking.server=" + server.base() + ")");
    }
}
