// Test-scope replacement for the NNG servers (NNG_API, NNG_WEB, JACKPOT, NNG_ANALYTICS_API) on 127.0.0.1 over TLS:
// a MockWebServer whose Dispatcher answers every request from ServerState (nothing is enqueued). It checks the
// client id/secret headers and the URL signature (msgpad/md, made with the local test key) on /nng_main_sdk/**,
// wraps success bodies in "content" and answers errors as {"errorCode","errorMessage"} with the HTTP status.
package nng.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import nng.api.ApiServer;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import nng.server.ServerState.Board;
import nng.server.ServerState.Feed;
import nng.server.ServerState.Lounge;
import nng.server.ServerState.Photo;
import nng.server.ServerState.User;

public final class NngServer {

    private static final Pattern SIGNED = Pattern.compile("^(.*)[?&]msgpad=(\\d+)&md=([^&]*)$");
    private static final String API = "/nng_main_sdk/nng_(main|naver)_sdk";
    private static final int MAX_PHOTO = 10 * 1024 * 1024;
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());   // held: a level lives on the logger

    /** The running MockWebServer (tests may read its request count or take the recorded requests). */
    public final MockWebServer web = new MockWebServer();
    /** "localhost:port": what each ApiServer constant is configured with. */
    public final String hostPort;
    public final String baseUrl;
    public final ServerState state = new ServerState();

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Mac mac;

    private NngServer() throws Exception {
        QUIET.setLevel(Level.WARNING);
        web.useHttps(LocalTls.serverSocketFactory(), false);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        hostPort = "localhost:" + web.getPort();
        baseUrl = "https://" + hostPort;
        mac = loadKey();
    }

    /** Starts a server with an empty state on 127.0.0.1 over TLS; the test JVM trusts its certificate. */
    public static NngServer start() throws Exception {
        return new NngServer();
    }

    /** Points every nng.api.ApiServer constant (NNG_API, NNG_WEB, JACKPOT, NNG_ANALYTICS_API) at this server. */
    public NngServer pointApiServers() {
        for (ApiServer server : ApiServer.values()) server.configure(hostPort);
        return this;
    }

    public void shutdown() throws IOException {
        web.shutdown();
    }

    private static Mac loadKey() throws Exception {
        Properties key = new Properties();
        try (InputStream in = NngServer.class.getResourceAsStream("/NHNAPIGatewayKey.properties")) {
            if (in == null) return null;   // no key: every signed route answers 403
            key.load(in);
        }
        String algorithm = key.getProperty("algorithm", "HmacSHA1");
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(key.getProperty("key").trim()), algorithm));
        return mac;
    }

    private static final class ApiError extends RuntimeException {
        final int status, code;
        ApiError(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    private MockResponse answer(RecordedRequest r) {
        try {
            HttpUrl url = HttpUrl.get("https://localhost" + r.getPath());
            String path = "/" + String.join("/", url.pathSegments());
            String method = r.getMethod();
            Matcher m;
            if (path.startsWith("/nng_main_sdk/")) return api(r, method, path, url);
            if ("POST".equals(method) && (m = Pattern.compile("/jackpotlog([^/]*)/v1/logs").matcher(path)).matches()) {
                return jackpot(m.group(1), r.getBody().readUtf8());
            }
            if ("POST".equals(method) && path.equals("/g/v1/nng")) {
                JsonObject body = object(r.getBody().readUtf8());
                if (body == null) throw new ApiError(400, 40000, "body is not a JSON object");
                synchronized (state) { state.analyticsBodies.add(body); }
                return json(200, new JsonObject());
            }
            if ("GET".equals(method)) {
                if (path.equals("/sdkDetail")) return sdkDetailPage();
                if ((m = Pattern.compile("/sdk_lounge/([^/]+)/board/detail/(\\d+)").matcher(path)).matches()) {
                    return feedPage(m.group(1), Integer.parseInt(m.group(2)));
                }
                if ((m = Pattern.compile("/photos/(\\d+)").matcher(path)).matches()) {
                    Photo photo;
                    synchronized (state) { photo = state.photos.get(Long.parseLong(m.group(1))); }
                    if (photo == null) throw new ApiError(404, 40400, "no photo " + m.group(1));
                    return new MockResponse().setHeader("Content-Type", photo.mime).setBody(new Buffer().write(photo.bytes));
                }
            }
            throw new ApiError(404, 40400, "no route " + method + " " + path);
        } catch (ApiError e) {
            return error(e.status, e.code, e.getMessage());
        } catch (Exception e) {
            return error(500, 90000, e.toString());
        }
    }

    // ---- NNG_API ----

    private MockResponse api(RecordedRequest r, String method, String path, HttpUrl url) throws Exception {
        if (!state.clientId.equals(r.getHeader("X-Naver-Client-Id")) || !state.clientSecret.equals(r.getHeader("X-Naver-Client-Secret"))) {
            throw new ApiError(403, 40303, "unknown client");
        }
        verifySignature(r);
        synchronized (state) {
            Object[] failure = state.failures.poll();
            if (failure != null) throw new ApiError((Integer) failure[0], (Integer) failure[1], (String) failure[2]);
        }
        User user = null;
        String auth = r.getHeader("Authorization");
        if (auth != null) {
            String token = auth.replaceFirst("^Bearer ", "");
            synchronized (state) {
                if (token.isEmpty() || state.expiredTokens.contains(token)) throw new ApiError(401, 40100, "token expired");
                user = state.userOf(token);   // a token not seen before is a signed-in user registered on first sight
            }
        }
        Matcher m;
        if ((m = route(path, "/sdk/v1/lounges/([^/]+)/boards")) != null && method.equals("GET")) {
            return ok(boards(lounge(m), signedIn(m, user)));
        }
        if ((m = route(path, "/sdk/v1/lounges/([^/]+)/feeds")) != null) {
            if (method.equals("GET")) return feeds(lounge(m), signedIn(m, user), url);
            if (method.equals("POST") && naver(m)) return writeFeed(lounge(m), signedIn(m, user), object(r.getBody().readUtf8()));
        }
        if ((m = route(path, "/sdk/v1/lounges/([^/]+)/feeds/(\\d+)/board-authority")) != null && method.equals("GET")) {
            Lounge lounge = lounge(m);
            synchronized (state) {
                Feed feed = state.feeds.get(Integer.parseInt(m.group(3)));
                if (feed == null || !feed.loungeId.equals(lounge.loungeId)) throw new ApiError(404, 40400, "no feed " + m.group(3));
                Board board = lounge.boards.get(feed.boardId);
                JsonObject authority = new JsonObject();
                authority.addProperty("boardId", board.boardId);
                authority.addProperty("readable", !board.memberOnly || member(lounge, user));
                authority.addProperty("writable", writable(lounge, board, user));
                return ok(authority);
            }
        }
        if ((m = route(path, "/nng_main/v1/community/lounge/([^/]+)/tempFeed/(\\d+)/feedId")) != null && method.equals("GET")) {
            Lounge lounge = lounge(m);
            synchronized (state) {
                Integer feedId = state.tempFeedIds.get(Long.parseLong(m.group(3)));
                if (feedId == null || !state.feeds.get(feedId).loungeId.equals(lounge.loungeId)) {
                    throw new ApiError(404, 40400, "no temp feed " + m.group(3));
                }
                JsonObject content = new JsonObject();
                content.addProperty("feedId", (long) feedId);
                return ok(content);
            }
        }
        if ((m = route(path, "/nng_main/v1/remote/photo/upload")) != null && method.equals("POST") && naver(m)) {
            return uploadPhoto(signedIn(m, user), r.getHeader("Content-Type"), r.getBody().readByteArray());
        }
        if ((m = route(path, "/sdk/v1/member/lounges/([^/]+)/me")) != null && naver(m)) {
            Lounge lounge = lounge(m);
            User me = signedIn(m, user);
            synchronized (state) {
                if (method.equals("GET")) return ok(simpleUser(lounge, me));
                if (method.equals("POST")) {
                    lounge.members.add(me.token);
                    JsonObject content = new JsonObject();
                    content.addProperty("loungeId", lounge.loungeId);
                    content.addProperty("loungeName", lounge.name);
                    content.addProperty("memberCount", lounge.members.size());
                    content.addProperty("joined", true);
                    return ok(content);
                }
            }
        }
        if ((m = route(path, "/sdk/v1/lounges/([^/]+)/gameUsers")) != null && method.equals("POST") && naver(m)) {
            Lounge lounge = lounge(m);
            User me = signedIn(m, user);
            JsonObject param = object(r.getBody().readUtf8());
            if (param == null || !param.has("gameId") || !lounge.gameId.equals(param.get("gameId").getAsString())) {
                throw new ApiError(400, 40000, "gameId does not match the lounge's game");
            }
            synchronized (state) { lounge.gameUsers.add(me.token); }
            return ok(JsonNull.INSTANCE);
        }
        if ((m = route(path, "/sdk/v2/lounges/([^/]+)/banners")) != null && method.equals("GET") && !naver(m)) {
            return ok(banners(lounge(m)));
        }
        if ((m = route(path, "/sdk/v2/lounges/([^/]+)/downtime")) != null && method.equals("GET") && !naver(m)) {
            return ok(downtime(lounge(m)));
        }
        throw new ApiError(404, 40400, "no route " + method + " " + path);
    }

    /** The request's full URL as the client signed it, checked against msgpad/md with the test key. */
    private void verifySignature(RecordedRequest r) throws Exception {
        String authority = r.getHeader("Host") != null ? r.getHeader("Host") : r.getHeader(":authority");
        Matcher m = SIGNED.matcher("https://" + authority + r.getPath());
        if (mac == null || !m.matches()) throw new ApiError(403, 40303, "request is not signed");
        if (Math.abs(System.currentTimeMillis() - Long.parseLong(m.group(2))) > 10 * 60 * 1000) {
            throw new ApiError(403, 40303, "signature expired");
        }
        String signed = m.group(1).substring(0, Math.min(255, m.group(1).length())) + m.group(2);
        byte[] expected;
        synchronized (mac) { expected = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)); }
        byte[] given;
        try {
            given = Base64.getDecoder().decode(URLDecoder.decode(m.group(3), "UTF-8"));
        } catch (IllegalArgumentException e) {
            given = new byte[0];
        }
        if (!MessageDigest.isEqual(expected, given)) throw new ApiError(403, 40303, "bad signature");
    }

    private static Matcher route(String path, String rest) {
        Matcher m = Pattern.compile(API + rest).matcher(path);
        return m.matches() ? m : null;
    }

    private static boolean naver(Matcher m) {
        return m.group(1).equals("naver");
    }

    /** The user, required on the signed-in (nng_naver_sdk) paths. */
    private static User signedIn(Matcher m, User user) {
        if (naver(m) && user == null) throw new ApiError(401, 40100, "sign-in required");
        return user;
    }

    private Lounge lounge(Matcher m) {
        synchronized (state) {
            Lounge lounge = state.lounges.get(m.group(2));
            if (lounge == null) throw new ApiError(404, 40400, "no lounge " + m.group(2));
            return lounge;
        }
    }

    private static boolean member(Lounge lounge, User user) {
        return user != null && lounge.members.contains(user.token);
    }

    private static boolean restricted(Lounge lounge, User user) {
        if (user == null || !user.restrictions.containsKey(lounge.loungeId)) return false;
        String release = user.restrictions.get(lounge.loungeId);
        try {
            return release == null || new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(release).after(new Date());
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean writable(Lounge lounge, Board board, User user) {
        return member(lounge, user) && !restricted(lounge, user) && board.writable;
    }

    private JsonObject boards(Lounge lounge, User user) {
        synchronized (state) {
            JsonArray boards = new JsonArray();
            for (Board board : lounge.boards.values()) {
                if (board.memberOnly && !member(lounge, user)) continue;
                JsonObject b = new JsonObject();
                b.addProperty("boardId", board.boardId);
                b.addProperty("boardName", board.boardName);
                b.addProperty("writable", writable(lounge, board, user));
                boards.add(b);
            }
            JsonObject content = new JsonObject();
            content.add("boards", boards);
            return content;
        }
    }

    private MockResponse feeds(Lounge lounge, User user, HttpUrl url) {
        String boardId = url.queryParameter("boardId"), order = url.queryParameter("orderType");
        int offset = intParam(url, "offset", 0), limit = Math.min(intParam(url, "limit", 20), 100);
        Comparator<Feed> newest = Comparator.comparingInt((Feed f) -> f.feedId).reversed();
        Comparator<Feed> sort;
        if ("NEW".equals(order)) sort = newest;
        else if ("POPULAR".equals(order)) sort = Comparator.comparingInt((Feed f) -> f.buff).reversed().thenComparing(newest);
        else throw new ApiError(400, 40000, "unknown orderType " + order);
        synchronized (state) {
            Board board = boardId == null ? null : lounge.boards.get(Integer.parseInt(boardId));
            if (board == null) throw new ApiError(404, 40400, "no board " + boardId);
            if (board.memberOnly && !member(lounge, user)) throw new ApiError(403, 40301, "members only");
            List<Feed> feeds = new ArrayList<>();
            for (Feed feed : state.feeds.values()) {
                if (feed.loungeId.equals(lounge.loungeId) && feed.boardId == board.boardId) feeds.add(feed);
            }
            feeds.sort(sort);
            JsonArray page = new JsonArray();
            for (Feed feed : feeds.subList(Math.min(offset, feeds.size()), Math.min(offset + limit, feeds.size()))) {
                page.add(simpleFeed(lounge, feed));
            }
            JsonObject paging = new JsonObject();
            paging.addProperty("offset", offset);
            paging.addProperty("limit", limit);
            paging.addProperty("totalCount", feeds.size());
            JsonObject body = new JsonObject();
            body.add("content", page);
            body.add("paging", paging);
            return json(200, body);
        }
    }

    private static int intParam(HttpUrl url, String name, int fallback) {
        String value = url.queryParameter(name);
        try {
            return value == null ? fallback : Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            throw new ApiError(400, 40000, "bad " + name);
        }
    }

    private JsonObject simpleFeed(Lounge lounge, Feed feed) {
        JsonObject simple = new JsonObject();
        simple.addProperty("isBlocked", feed.blocked);
        if (feed.blocked) {
            simple.add("user", JsonNull.INSTANCE);
            simple.add("content", JsonNull.INSTANCE);
            return simple;
        }
        simple.add("user", simpleUser(lounge, state.userOf(feed.authorToken)));
        JsonObject content = new JsonObject();
        content.addProperty("feedId", feed.feedId);
        content.addProperty("originalLoungeId", feed.loungeId);
        content.addProperty("loungeId", feed.loungeId);
        content.addProperty("title", feed.title);
        content.addProperty("buff", feed.buff);
        content.addProperty("commentCount", feed.commentCount);
        content.addProperty("readCount", feed.readCount);
        content.addProperty("createdDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(feed.createdDate));
        if (!feed.imageUrls.isEmpty()) {
            JsonObject represent = new JsonObject();
            represent.addProperty("type", "IMAGE");
            represent.addProperty("imageUrl", feed.imageUrls.get(0));
            represent.addProperty("count", feed.imageUrls.size());
            content.add("representContent", represent);
        }
        simple.add("content", content);
        return simple;
    }

    private static JsonObject simpleUser(Lounge lounge, User user) {
        JsonObject status = new JsonObject();
        boolean restricted = restricted(lounge, user);
        status.addProperty("restrict", restricted);
        status.addProperty("releaseDate", restricted ? user.restrictions.get(lounge.loungeId) : null);
        JsonObject simple = new JsonObject();
        simple.addProperty("nickname", user.nickname);
        simple.add("restrictStatus", status);
        return simple;
    }

    private MockResponse writeFeed(Lounge lounge, User user, JsonObject param) {
        if (param == null) throw new ApiError(400, 40000, "body is not a JSON object");
        synchronized (state) {
            if (!member(lounge, user)) throw new ApiError(403, 40301, "not a member of " + lounge.loungeId);
            if (restricted(lounge, user)) throw new ApiError(403, 40302, "activity restricted until " + user.restrictions.get(lounge.loungeId));
            Board board = param.has("boardId") ? lounge.boards.get(param.get("boardId").getAsInt()) : null;
            if (board == null) throw new ApiError(404, 40400, "no board " + param.get("boardId"));
            if (!board.writable) throw new ApiError(403, 40300, "board " + board.boardId + " is not writable");
            String title = string(param, "title"), contents = string(param, "contents");
            if (title.trim().isEmpty() || contents.trim().isEmpty()) throw new ApiError(400, 40000, "title and contents are required");
            List<String> imageUrls = new ArrayList<>();
            if (param.has("imageUrls") && param.get("imageUrls").isJsonArray()) {
                for (JsonElement e : param.getAsJsonArray("imageUrls")) imageUrls.add(e.getAsString());
            }
            for (String imageUrl : imageUrls) {
                boolean own = false;
                for (Photo photo : state.photos.values()) own |= photo.url.equals(imageUrl) && photo.uploaderToken.equals(user.token);
                if (!own) throw new ApiError(400, 40000, "not an uploaded photo: " + imageUrl);
            }
            Feed feed = state.newFeed(lounge.loungeId, board.boardId, user.token, title, contents, imageUrls);
            JsonObject content = new JsonObject();
            content.addProperty("tempFeedId", feed.tempFeedId);
            return ok(content);
        }
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** Stores the first multipart part that carries a filename; its type is sniffed from its bytes. */
    private MockResponse uploadPhoto(User user, String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new ApiError(400, 40000, "not a multipart body");
        String text = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte, so indexes match
        String delimiter = "--" + b.group(1);
        for (int at = text.indexOf(delimiter); at >= 0; ) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            int next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) break;
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(at, headersEnd));
            if (name.find()) {
                byte[] bytes = Arrays.copyOfRange(body, headersEnd + 4, next);
                if (bytes.length > MAX_PHOTO) throw new ApiError(413, 41300, "photo is larger than 10 MiB");
                String mime = sniff(bytes);
                if (mime == null) throw new ApiError(400, 40000, "not an image");
                int width = 0, height = 0;
                try {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                    if (image != null) { width = image.getWidth(); height = image.getHeight(); }
                } catch (Throwable ignored) {
                    // size stays unknown (0)
                }
                Photo photo = state.newPhoto(bytes, mime, name.group(1), width, height, user.token, baseUrl);
                JsonObject response = new JsonObject();
                response.addProperty("url", photo.url);
                response.addProperty("width", photo.width);
                response.addProperty("height", photo.height);
                response.addProperty("fileSize", (long) bytes.length);
                response.addProperty("fileName", photo.fileName);
                JsonArray content = new JsonArray();
                content.add(response);
                return ok(content);
            }
            at = next + 2;
        }
        throw new ApiError(400, 40000, "no file part");
    }

    private static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF) return "image/jpeg";
        String head = new String(b, 0, Math.min(12, b.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("GIF8")) return "image/gif";
        if (head.startsWith("RIFF") && head.length() == 12 && head.endsWith("WEBP")) return "image/webp";
        return null;
    }

    /** The lounge's banner groups, their items built from its feeds; gone or blocked feeds are left out. */
    private JsonObject banners(Lounge lounge) {
        synchronized (state) {
            JsonArray groups = new JsonArray();
            for (Object[] group : lounge.bannerGroups) {
                JsonArray items = new JsonArray();
                for (int feedId : (int[]) group[1]) {
                    Feed feed = state.feeds.get(feedId);
                    if (feed == null || feed.blocked) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("feedId", (long) feed.feedId);
                    item.addProperty("imageUrl", feed.imageUrls.isEmpty() ? null : feed.imageUrls.get(0));
                    item.addProperty("title", feed.title);
                    items.add(item);
                }
                groups.add(bannerGroup((String) group[0], items));
            }
            JsonObject content = new JsonObject();
            content.add("bannerGroups", groups);
            return content;
        }
    }

    /** One DOWNTIME group while now is inside the lounge's downtime window, else no group. */
    private JsonObject downtime(Lounge lounge) {
        synchronized (state) {
            JsonArray groups = new JsonArray();
            Date now = new Date();
            if (lounge.downtime != null && !now.before(lounge.downtimeStart) && now.before(lounge.downtimeEnd)) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                JsonObject item = new JsonObject();
                item.addProperty("title", lounge.downtime[0]);
                item.addProperty("message", lounge.downtime[1]);
                item.addProperty("startDate", format.format(lounge.downtimeStart));
                item.addProperty("endDate", format.format(lounge.downtimeEnd));
                JsonArray items = new JsonArray();
                items.add(item);
                groups.add(bannerGroup("DOWNTIME", items));
            }
            JsonObject content = new JsonObject();
            content.add("bannerGroups", groups);
            return content;
        }
    }

    private static JsonObject bannerGroup(String type, JsonArray items) {
        JsonObject group = new JsonObject();
        group.addProperty("bannerType", type);
        group.add("bannerItems", items);
        return group;
    }

    // ---- JACKPOT ----

    private MockResponse jackpot(String apiMode, String text) {
        JsonObject body = object(text);
        JsonObject response = new JsonObject();
        synchronized (state) {
            Integer next = body == null ? Integer.valueOf(2) : state.jackpotCodes.poll();
            int code = next == null ? 1 : next;
            if (code == 1) state.jackpotLogs.computeIfAbsent(apiMode, k -> new ArrayList<>()).add(body);
            response.addProperty("code", code);
            response.addProperty("message", code == 1 ? "OK" : body == null ? "body is not a JSON object" : "resend");
        }
        return json(200, response);
    }

    // ---- NNG_WEB ----

    private MockResponse sdkDetailPage() {
        StringBuilder page = new StringBuilder("<h1>Lounges</h1>");
        synchronized (state) {
            for (Lounge lounge : state.lounges.values()) {
                page.append("<h2>").append(esc(lounge.name)).append("</h2><ul>");
                for (Board board : lounge.boards.values()) page.append("<li>").append(esc(board.boardName)).append("</li>");
                page.append("</ul>");
            }
        }
        return html(200, page.toString());
    }

    private MockResponse feedPage(String loungeId, int feedId) {
        synchronized (state) {
            Feed feed = state.feeds.get(feedId);
            if (feed == null || feed.blocked || !feed.loungeId.equals(loungeId)) return html(404, "<h1>Not found</h1>");
            feed.readCount++;
            StringBuilder page = new StringBuilder("<h1>").append(esc(feed.title)).append("</h1><p class=\"nickname\">")
                    .append(esc(state.userOf(feed.authorToken).nickname)).append("</p><div>").append(esc(feed.contents)).append("</div>");
            for (String url : feed.imageUrls) page.append("<img src=\"").append(esc(url)).append("\">");
            return html(200, page.toString());
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- responses ----

    private static JsonObject object(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private MockResponse ok(JsonElement content) {
        JsonObject body = new JsonObject();
        body.add("content", content);
        return json(200, body);
    }

    private MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=UTF-8")
                .setBody(gson.toJson(body));
    }

    private MockResponse error(int status, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("errorCode", code);
        body.addProperty("errorMessage", message);
        body.add("contents", JsonNull.INSTANCE);
        return json(status, body);
    }

    private static MockResponse html(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "text/html; charset=UTF-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
    }
}
