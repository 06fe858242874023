// Test-scope replacement for the analytics servers that io.selvedex.sdk.m.ServerUrls points at: a plain
// HTTP server on 127.0.0.1 that keeps what the SDK sends (bulk events, GDPR requests) and answers from
// the state it holds (deferred deeplinks, in-app campaigns and their images, action histories).
package io.selvedex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SelvedexServer {

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(body);
        }
    }

    private static final Pattern BULK = Pattern.compile("/api/v6/event/bulk/([^/]+)");
    private static final Pattern DEFERRED = Pattern.compile("/api/v6/deferred-deeplink/([^/]+)");
    private static final Pattern HISTORY_DELETE = Pattern.compile("/api/v6/actionhistory/([^/]+)/(device|user)/([^/]+)");

    private HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    /** Every event received, in order, each with the envelope's appkey and device_id added. */
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> gdprRequests = new ArrayList<>();
    private final Map<String, String> deferredDeeplinks = new LinkedHashMap<>();
    private final List<JSONObject> campaigns = new ArrayList<>();
    /** Files served by GET at their path (campaign images). */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Histories per "device_id:id" or "user_id:id". */
    private final Map<String, List<JSONObject>> histories = new LinkedHashMap<>();
    /** When non-zero, every route answers with this status (a server that is failing). */
    private volatile int failStatus;

    public SelvedexServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- state the tests set and read

    public synchronized void setDeferredDeeplink(String appkey, String deeplink) {
        deferredDeeplinks.put(appkey, deeplink);
    }

    /** Adds the campaign, or replaces the one with its campaign_id. */
    public synchronized void addCampaign(JSONObject campaign) {
        campaigns.removeIf(c -> c.optString("campaign_id").equals(campaign.optString("campaign_id")));
        campaigns.add(campaign);
    }

    public synchronized void addFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    public synchronized void addActionHistory(String idType, String id, JSONObject history) {
        histories.computeIfAbsent(idType + ":" + id, k -> new ArrayList<>()).add(history);
    }

    public synchronized int actionHistoryCount(String idType, String id) {
        List<JSONObject> list = histories.get(idType + ":" + id);
        return list == null ? 0 : list.size();
    }

    public void setFailStatus(int status) {
        failStatus = status;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JSONObject> gdprRequests() {
        return new ArrayList<>(gdprRequests);
    }

    // ---- routes

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = read(exchange.getRequestBody());
        int status;
        String answer;
        byte[] file;
        synchronized (this) {
            requests.add(new Request(method, path, query, body));
            file = failStatus == 0 && "GET".equals(method) ? files.get(path) : null;
            if (file != null) {
                status = 200;
                answer = "";
            } else if (failStatus != 0) {
                status = failStatus;
                answer = "{\"error\":\"server failure\"}";
            } else {
                try {
                    JSONObject reply = route(method, path, query, body);
                    status = reply == null ? 404 : reply.optInt("_status", 200);
                    if (reply != null) {
                        reply.remove("_status");
                    }
                    answer = reply == null ? "{\"error\":\"not found\"}" : reply.toString();
                } catch (JSONException e) {
                    status = 400;
                    answer = JSONObject.quote(String.valueOf(e));
                }
            }
        }
        byte[] bytes = file != null ? file : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", file != null ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, String query, String body) throws JSONException {
        Matcher m;
        if ("POST".equals(method) && (m = BULK.matcher(path)).matches()) {
            JSONObject envelope = new JSONObject(body);
            if (!m.group(1).equals(envelope.optString("appkey"))) {
                return new JSONObject().put("_status", 400).put("error", "appkey mismatch");
            }
            JSONArray received = envelope.getJSONArray("events");
            for (int i = 0; i < received.length(); i++) {
                events.add(received.getJSONObject(i).put("appkey", m.group(1)).put("device_id", envelope.opt("device_id")));
            }
            return new JSONObject().put("accepted", received.length());
        }
        if ("GET".equals(method) && (m = DEFERRED.matcher(path)).matches()) {
            if (query == null || !query.contains("device_id=")) {
                return new JSONObject().put("_status", 400).put("error", "device_id missing");
            }
            String deeplink = deferredDeeplinks.get(m.group(1));
            return new JSONObject().put("deeplink", deeplink == null ? "" : deeplink);
        }
        if ("POST".equals(method) && path.equals("/api/v6/inappmessage/campaigns/get")) {
            JSONObject request = new JSONObject(body);
            if ("user_id".equals(request.optString("fetch_mode")) && request.optString("user_id").isEmpty()) {
                return new JSONObject().put("_status", 400).put("error", "user_id missing");
            }
            return new JSONObject().put("campaigns", new JSONArray(campaigns));
        }
        if ("POST".equals(method) && path.equals("/api/v6/ActionHistory/List")) {
            JSONObject request = new JSONObject(body);
            List<String> types = new ArrayList<>();
            JSONArray requested = request.optJSONArray("action_types");
            for (int i = 0; requested != null && i < requested.length(); i++) {
                types.add(requested.getString(i));
            }
            JSONArray found = new JSONArray();
            List<JSONObject> list = histories.get(request.getString("id_type") + ":" + request.getString("id"));
            for (JSONObject history : list == null ? new ArrayList<JSONObject>() : list) {
                if (types.isEmpty() || types.contains(history.optString("action_type"))) {
                    found.put(history);
                }
            }
            return new JSONObject().put("histories", found);
        }
        if ("DELETE".equals(method) && (m = HISTORY_DELETE.matcher(path)).matches()) {
            List<JSONObject> removed = histories.remove(m.group(2) + "_id:" + m.group(3));
            return new JSONObject().put("deleted", removed == null ? 0 : removed.size());
        }
        if ("POST".equals(method) && path.equals("/api/opengdpr_requests")) {
            JSONObject request = new JSONObject(body);
            if (!"erasure".equals(request.optString("request_type"))) {
                return new JSONObject().put("_status", 400).put("error", "unsupported request_type");
            }
            gdprRequests.add(request);
            String requestId = request.optString("request_id", UUID.randomUUID().toString());
            return new JSONObject().put("_status", 201).put("request_id", requestId).put("status", "received");
        }
        return null;
    }

    /** Events received with this name, in order. */
    public synchronized List<JSONObject> events(String category, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) {
            if (category.equals(event.optString("category")) && name.equals(event.optString("name"))) {
                found.add(event);
            }
        }
        return found;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
