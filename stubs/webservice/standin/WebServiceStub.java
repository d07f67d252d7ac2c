/*
 * Stand-in for the central control web service, for tests and the start command. It serves
 * ToroAPI's calls under /api/ on 127.0.0.1 from a site file and keeps what it is sent in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WebServiceStub {

    private static final Set<String> CALLS = Set.of("GET /api/SatelliteType", "HEAD /api/Ping",
            "GET /api/Courses", "GET /api/Groups/{id}", "GET /api/Satellites/{id}", "GET /api/Stations",
            "GET /api/FindDecoder/{id}", "POST /api/SendDecoders", "POST /api/ReplaceDecoder",
            "POST /api/HhriCmd");

    private final HttpServer server;
    private final JsonArray accounts;
    private final JsonArray courses;
    private final JsonArray stations;
    private final Map<Long, JsonArray> groups = new HashMap<>();
    private final Map<Long, JsonArray> satellites = new HashMap<>();
    // Keyed by Address, in the order stored (a stored decoder is moved to the end).
    private final Map<Long, JsonObject> decoders = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<String> commands = new ArrayList<>();
    private int satelliteType;
    private int requestCount;

    private WebServiceStub(JsonObject site) throws IOException {
        accounts = site.getAsJsonArray("accounts");
        satelliteType = site.get("satelliteType").getAsInt();
        courses = site.getAsJsonArray("courses");
        for (JsonElement course : courses) {
            JsonArray courseGroups = course.getAsJsonObject().remove("groups").getAsJsonArray();
            groups.put(num(course, "CourseID"), courseGroups);
            for (JsonElement group : courseGroups) {
                JsonArray groupSatellites = group.getAsJsonObject().remove("satellites").getAsJsonArray();
                satellites.put(num(group, "GroupID"), groupSatellites);
            }
        }
        stations = site.getAsJsonArray("stations");
        for (JsonElement decoder : site.getAsJsonArray("decoders")) {
            store(decoder.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static WebServiceStub start(File siteJson) throws IOException {
        String site = Files.readString(siteJson.toPath());
        WebServiceStub stub = new WebServiceStub(JsonParser.parseString(site).getAsJsonObject());
        stub.server.start();
        return stub;
    }

    public String rootUrl() {return "http://127.0.0.1:" + server.getAddress().getPort() + "/";}

    public synchronized void setSatelliteType(int type) {satelliteType = type;}

    public void stop() {server.stop(0);}

    public synchronized List<String> commands() {return new ArrayList<>(commands);}

    public synchronized int requestCount() {return requestCount;}

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        String path = exchange.getRequestURI().getPath();
        String call = exchange.getRequestMethod() + " " + path.replaceFirst("/\\d+$", "/{id}");
        long id = call.endsWith("{id}") ? Long.parseLong(path.substring(path.lastIndexOf('/') + 1)) : 0;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (call.equals("POST /api/token")) {
            String token = login(body);
            send(exchange, token == null ? 401 : 200, token == null ? null : new JsonPrimitive(token));
            return;
        }
        if (!CALLS.contains(call)) {
            send(exchange, 404, null);
            return;
        }
        if (!tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, null);
            return;
        }

        Object answer = null;
        JsonArray found = new JsonArray();
        switch (call) {
            case "GET /api/SatelliteType": answer = satelliteType; break;
            case "GET /api/Courses": answer = courses; break;
            case "GET /api/Groups/{id}": answer = groups.getOrDefault(id, found); break;
            case "GET /api/Satellites/{id}": answer = satellites.getOrDefault(id, found); break;
            case "GET /api/Stations": answer = stations(); break;
            case "GET /api/FindDecoder/{id}":
                if (decoders.containsKey(id)) {
                    found.add(decoders.get(id));
                }
                answer = found;
                break;
            case "POST /api/SendDecoders": answer = sendDecoders(body); break;
            case "POST /api/ReplaceDecoder": answer = replaceDecoder(body); break;
            case "POST /api/HhriCmd": answer = hhriCmd(body); break;
        }
        send(exchange, 200, answer);
    }

    /**
     * Returns a new token for a known account, or null. Credentials is Base64 of "user:password";
     * the MIME decoder skips the line breaks that Android's Base64.DEFAULT adds.
     */
    private String login(String body) {
        String userPassword = null;
        try {
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair[0].equals("Credentials")) {
                    String credentials = URLDecoder.decode(pair[1], StandardCharsets.UTF_8).trim();
                    byte[] decoded = Base64.getMimeDecoder().decode(credentials);
                    userPassword = new String(decoded, StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        for (JsonElement account : accounts) {
            JsonObject a = account.getAsJsonObject();
            String known = a.get("user").getAsString() + ":" + a.get("password").getAsString();
            if (known.equals(userPassword)) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return token;
            }
        }
        return null;
    }

    /**
     * Each station's decoder link is worked out from the stored decoders; the last stored wins.
     */
    private JsonArray stations() {
        for (JsonElement element : stations) {
            JsonObject station = element.getAsJsonObject();
            long address = 0;
            long offset = 0;
            for (JsonObject decoder : decoders.values()) {
                if (num(decoder, "Gateway") == num(station, "GroupNum")
                        && num(decoder, "StationGroup") == num(station, "SatelliteNum")) {
                    for (JsonElement pair : decoder.getAsJsonArray("Offsets")) {
                        if (num(pair, "Station") == num(station, "StationNum")) {
                            address = num(decoder, "Address");
                            offset = num(pair, "Offset");
                        }
                    }
                }
            }
            station.addProperty("DecoderAddress", address);
            station.addProperty("DecoderStationOffset", offset);
        }
        return stations;
    }

    private int sendDecoders(String body) {
        List<JsonObject> sent = new ArrayList<>();
        try {
            for (JsonElement decoder : JsonParser.parseString(body).getAsJsonArray()) {
                pairs(decoder);
                sent.add(decoder.getAsJsonObject());
            }
        } catch (RuntimeException e) {
            return 0;
        }
        for (JsonObject decoder : sent) {
            store(decoder);
        }
        return 1;
    }

    /**
     * The stored decoder on the same gateway, station group and (offset, station) pairs takes the
     * new address.
     */
    private int replaceDecoder(String body) {
        try {
            JsonElement replacement = JsonParser.parseString(body);
            Set<String> pairs = pairs(replacement);
            JsonObject match = null;
            for (JsonObject decoder : decoders.values()) {
                if (num(decoder, "Gateway") == num(replacement, "Gateway")
                        && num(decoder, "StationGroup") == num(replacement, "StationGroup")
                        && pairs(decoder).equals(pairs)) {
                    match = decoder;
                }
            }
            if (match == null) {
                return 0;
            }
            decoders.remove(num(match, "Address"));
            match.addProperty("Address", num(replacement, "Address"));
            store(match);
            return 1;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private int hhriCmd(String body) {
        try {
            String command = JsonParser.parseString(body).getAsJsonObject().get("Ids").getAsString();
            if (!command.matches("^\\*85[34][0-9A-Fa-f]+#$")) {
                return 0;
            }
            commands.add(command);
            return 1;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Reads every field the stand-in uses, so a decoder it cannot read throws here.
     */
    private static Set<String> pairs(JsonElement decoder) {
        num(decoder, "Address");
        num(decoder, "Gateway");
        num(decoder, "StationGroup");
        Set<String> pairs = new HashSet<>();
        for (JsonElement pair : decoder.getAsJsonObject().getAsJsonArray("Offsets")) {
            pairs.add(num(pair, "Offset") + ":" + num(pair, "Station"));
        }
        return pairs;
    }

    private static long num(JsonElement object, String key) {
        return object.getAsJsonObject().get(key).getAsLong();
    }

    private void store(JsonObject decoder) {
        long address = num(decoder, "Address");
        decoders.remove(address);
        decoders.put(address, decoder);
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] out = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
