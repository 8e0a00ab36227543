// Stands in for Google's servers that the Google Calendar sync talks to: the OAuth 2.0 token
// server (codes exchanged for tokens, tokens refreshed) and the Calendar API v3 calls the sync
// makes (calendars insert/get/update, calendarList get, events insert/patch/list with maxResults
// and updatedMin). One HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) keeps tokens,
// calendars and events in memory. GET /o/oauth2/auth stands for the consent page a person's browser
// opens: it redirects to redirect_uri with a new code. The public methods let a test act as a
// person in Google (consent, expire tokens, change an event, delete a calendar).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.codehaus.jackson.map.ObjectMapper;

public final class GoogleReplacement {
    /** The system properties GoogleCalendarSyncServiceImpl reads (unset: Google's own addresses). */
    public static final String TOKEN_SERVER_PROPERTY = "galravio.google.tokenServerUrl";
    public static final String ROOT_URL_PROPERTY = "galravio.google.rootUrl";
    private static final String API = "/calendar/v3";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern WITH_OFFSET = Pattern.compile(".*(Z|[+-]\\d\\d:\\d\\d)$");

    private final HttpServer server;
    private final Set<String> codes = new HashSet<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Map<String, Object>> calendars = new LinkedHashMap<>();
    private final Set<String> deletedCalendars = new HashSet<>();
    private final Map<String, Map<String, Map<String, Object>>> events = new HashMap<>();
    private long lastUpdated;

    private GoogleReplacement(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, error(500, e.toString()));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts the replacement on the port (0: any free one). */
    public static GoogleReplacement start(int port) throws IOException {
        return new GoogleReplacement(port);
    }

    /** Points the sync at this replacement, as the host's --google option and tests do. */
    public GoogleReplacement useForSync() {
        System.setProperty(TOKEN_SERVER_PROPERTY, getUrl() + "/token");
        System.setProperty(ROOT_URL_PROPERTY, getUrl() + "/");
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A person consents on Google's page: a new one-time authorization code. */
    public synchronized String consent() {
        String code = "code-" + UUID.randomUUID();
        codes.add(code);
        return code;
    }

    /** Every access token given so far stops working; refresh tokens still do. */
    public synchronized void expireTokens() {
        accessTokens.replaceAll((token, expiry) -> 0L);
    }

    public synchronized Map<String, Object> getCalendar(String calendarId) {
        return deletedCalendars.contains(calendarId) ? null : calendars.get(calendarId);
    }

    /** The calendar's events, as Google would list them. */
    public synchronized List<Map<String, Object>> getEvents(String calendarId) {
        return new ArrayList<>(events.getOrDefault(calendarId, new LinkedHashMap<>()).values());
    }

    /** A person changes an event in Google: the given fields replace the event's. */
    public synchronized void changeEvent(String calendarId, String eventId, Map<String, Object> fields) {
        Map<String, Object> event = events.get(calendarId).get(eventId);
        event.putAll(fields);
        event.put("updated", now());
    }

    /** A person deletes a calendar in Google; its calendar list entry stays, marked deleted. */
    public synchronized void deleteCalendar(String calendarId) {
        deletedCalendars.add(calendarId);
        events.remove(calendarId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        // Unlike Google's consent page, client_id, scope and response_type are not checked here,
        // and the redirect carries a new code at once, with no person involved.
        if (path.equals("/o/oauth2/auth") && method.equals("GET")) {
            String location = query.get("redirect_uri") + "?code=" + consent()
                    + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "");
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, null);
            return;
        }
        if (path.equals("/token") && method.equals("POST")) {
            token(exchange, form(new String(body(exchange), StandardCharsets.UTF_8)));
            return;
        }
        if (!path.startsWith(API + "/")) {
            send(exchange, 404, error(404, "Not Found"));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            send(exchange, 401, error(401, "Invalid Credentials"));
            return;
        }
        String[] parts = path.substring(API.length() + 1).split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        }
        Object answer;
        if (parts.length == 1 && parts[0].equals("calendars") && method.equals("POST")) {
            answer = insertCalendar(read(exchange));
        } else if (parts.length == 2 && parts[0].equals("calendars")) {
            answer = calendar(parts[1], method, method.equals("PUT") ? read(exchange) : null);
        } else if (parts.length == 4 && parts[0].equals("users") && parts[1].equals("me") && parts[2].equals("calendarList")
                && method.equals("GET")) {
            answer = calendarListEntry(parts[3]);
        } else if (parts.length >= 3 && parts[0].equals("calendars") && parts[2].equals("events") && getCalendar(parts[1]) != null) {
            Map<String, Map<String, Object>> calendarEvents = events.computeIfAbsent(parts[1], id -> new LinkedHashMap<>());
            answer = parts.length == 3 ? eventList(calendarEvents, method, query, exchange)
                    : parts.length == 4 ? event(calendarEvents, parts[3], method, exchange) : null;
        } else {
            answer = null;
        }
        if (answer instanceof Integer) {
            send(exchange, (Integer) answer, error((Integer) answer, (Integer) answer == 404 ? "Not Found" : "Bad Request"));
        } else if (answer == null) {
            send(exchange, 404, error(404, "Not Found"));
        } else {
            send(exchange, 200, answer);
        }
    }

    /** grant_type authorization_code takes a code given by consent once; refresh_token a known refresh token. */
    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String grant = form.get("grant_type");
        // The client_secret is never checked, redirect_uri only has to be present rather than
        // match the authorization request, and codes never expire, whereas Google checks all
        // three.
        boolean valid = form.get("client_id") != null
                && ("authorization_code".equals(grant) && form.get("redirect_uri") != null && codes.remove(form.get("code"))
                || "refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token")));
        if (!valid) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("error", form.get("client_id") == null ? "invalid_client" : "invalid_grant");
            answer.put("error_description", "Bad Request");
            send(exchange, 400, answer);
            return;
        }
        String accessToken = "access-" + UUID.randomUUID();
        accessTokens.put(accessToken, System.currentTimeMillis() + 3600_000L);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", accessToken);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 3600);
        if ("authorization_code".equals(grant)) {
            String refreshToken = "refresh-" + UUID.randomUUID();
            refreshTokens.add(refreshToken);
            answer.put("refresh_token", refreshToken);
        }
        send(exchange, 200, answer);
    }

    private Map<String, Object> insertCalendar(Map<String, Object> calendar) {
        if (calendar.get("summary") == null) {
            return null;
        }
        String id = UUID.randomUUID().toString().replace("-", "") + "@group.calendar.google.com";
        calendar.put("kind", "calendar#calendar");
        calendar.put("id", id);
        calendars.put(id, calendar);
        return calendar;
    }

    private Object calendar(String id, String method, Map<String, Object> body) {
        Map<String, Object> calendar = getCalendar(id);
        if (calendar == null) {
            return 404;
        }
        if (method.equals("PUT")) {
            if (body.get("summary") == null) {
                return 400;
            }
            calendar.clear();
            calendar.putAll(body);
            calendar.put("kind", "calendar#calendar");
            calendar.put("id", id);
        }
        // DELETE on a calendar answers 404 here, while Google's calendars.delete removes it; a
        // calendar is deleted only through deleteCalendar.
        return method.equals("GET") || method.equals("PUT") ? calendar : null;
    }

    private Map<String, Object> calendarListEntry(String id) {
        Map<String, Object> calendar = calendars.get(id);
        if (calendar == null) {
            return null;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("kind", "calendar#calendarListEntry");
        entry.put("id", id);
        entry.put("summary", calendar.get("summary"));
        entry.put("timeZone", calendar.get("timeZone"));
        entry.put("accessRole", "owner");
        if (deletedCalendars.contains(id)) {
            entry.put("deleted", true);
        }
        return entry;
    }

    /** GET lists (updatedMin: changed at or after it; at most maxResults), POST inserts. */
    private Object eventList(Map<String, Map<String, Object>> calendarEvents, String method, Map<String, String> query,
                             HttpExchange exchange) throws IOException {
        if (method.equals("POST")) {
            Map<String, Object> event = read(exchange);
            String id = (String) event.computeIfAbsent("id", key -> UUID.randomUUID().toString().replace("-", ""));
            if (calendarEvents.containsKey(id)) {
                return 409;
            }
            if (!id.matches("[a-v0-9]{5,1024}") || !validTimes(event)) {
                return 400;
            }
            // Only kind, status, created and updated are added, while Google also returns fields
            // such as etag, iCalUID, htmlLink and organizer.
            event.put("kind", "calendar#event");
            event.putIfAbsent("status", "confirmed");
            event.put("created", now());
            event.put("updated", event.get("created"));
            calendarEvents.put(id, event);
            return event;
        }
        if (!method.equals("GET")) {
            return null;
        }
        Instant updatedMin = query.containsKey("updatedMin") ? OffsetDateTime.parse(query.get("updatedMin")).toInstant() : null;
        int maxResults = Math.min(2500, Integer.parseInt(query.getOrDefault("maxResults", "250")));
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> event : calendarEvents.values()) {
            // Events past maxResults are dropped without the nextPageToken Google returns, so a
            // caller cannot page on to the rest.
            if (items.size() < maxResults
                    && (updatedMin == null || !Instant.parse((String) event.get("updated")).isBefore(updatedMin))) {
                items.add(event);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "calendar#events");
        answer.put("items", items);
        return answer;
    }

    /** PATCH: the given fields replace the stored ones. */
    private Object event(Map<String, Map<String, Object>> calendarEvents, String id, String method, HttpExchange exchange)
            throws IOException {
        Map<String, Object> event = calendarEvents.get(id);
        if (event == null || !method.equals("PATCH")) {
            // Only PATCH is served for a single event: GET, PUT and DELETE on an existing event
            // end as 404 here, whereas Google answers them.
            return event == null ? 404 : null;
        }
        Map<String, Object> changed = new LinkedHashMap<>(event);
        changed.putAll(read(exchange));
        if (!id.equals(changed.get("id")) || !validTimes(changed)) {
            return 400;
        }
        changed.put("updated", now());
        event.putAll(changed);
        return event;
    }

    /**
     * Start and end each carry a date or a date-time; a date-time without an offset needs a
     * timeZone. The range must not be empty: an all-day end (exclusive) after the start date, a
     * timed end not before the start.
     */
    @SuppressWarnings("unchecked")
    private static boolean validTimes(Map<String, Object> event) {
        Map<String, Object> start = (Map<String, Object>) event.get("start");
        Map<String, Object> end = (Map<String, Object>) event.get("end");
        for (Map<String, Object> time : List.of(start == null ? Map.<String, Object>of() : start, end == null ? Map.<String, Object>of() : end)) {
            Object dateTime = time.get("dateTime");
            if (time.get("date") == null && dateTime == null
                    || dateTime != null && !WITH_OFFSET.matcher(dateTime.toString()).matches() && time.get("timeZone") == null) {
                return false;
            }
        }
        if (start.get("date") != null && end.get("date") != null) {
            return LocalDate.parse((String) end.get("date")).isAfter(LocalDate.parse((String) start.get("date")));
        }
        if (start.get("dateTime") != null && end.get("dateTime") != null
                && WITH_OFFSET.matcher((String) start.get("dateTime")).matches() && WITH_OFFSET.matcher((String) end.get("dateTime")).matches()) {
            return !OffsetDateTime.parse((String) end.get("dateTime")).isBefore(OffsetDateTime.parse((String) start.get("dateTime")));
        }
        return true;
    }

    /** Modification times strictly increase, as list's updatedMin relies on. */
    private String now() {
        lastUpdated = Math.max(System.currentTimeMillis(), lastUpdated + 1);
        return Instant.ofEpochMilli(lastUpdated).toString();
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("code", code);
        details.put("message", message);
        details.put("errors", List.of(Map.of("domain", "global", "reason", message, "message", message)));
        return Map.of("error", details);
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(HttpExchange exchange) throws IOException {
        return JSON.readValue(body(exchange), LinkedHashMap.class);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
