// Test-scope replacement for the NNG servers (NNG_API, NNG_WEB, JACKPOT, NNG_ANALYTICS_API) on 127.0.0.1 over TLS:
// a MockWebServer whose Dispatcher answers every request from ServerState (nothing is enqueued). On /nng_main_sdk/**
// it checks the client id/secret headers and the URL signature (msgpad/md, made with the local test key), wraps
// success bodies in "content" and answers errors as {"errorCode","errorMessage"} with the HTTP status.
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
import nng.server.ServerState.Board;
import nng.server.ServerState.Feed;
import nng.server.ServerState.Lounge;
import nng.server.ServerState.Photo;
import nng.server.ServerState.User;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class NngServer {

    private static final Pattern SIGNED = Pattern.compile("^(.*)[?&]msgpad=(\\d+)&md=([^&]*)$");
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";
    private static final int MAX_PHOTO = 10 * 1024 * 1024;
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());   // held: a level lives on the logger

    /** The running MockWebServer (tests may read its request count or take the recorded requests). */
    public final MockWebServer web = new MockWebServer();
    /** "localhost:port", what each ApiServer constant is configured with; baseUrl is "https://" + hostPort. */
    public final String hostPort, baseUrl;
    public final ServerState state = new ServerState();

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Mac mac;

    private NngServer() throws Exception {
        QUIET.setLevel(Level.WARNING);
        web.useHttps(LocalTls.serverSocketFactory(), false);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (state) {
                    return answer(request);
                }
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

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private MockResponse answer(RecordedRequest r) {
        try {
            HttpUrl url = HttpUrl.get("https://localhost" + r.getPath());
            String path = "/" + String.join("/", url.pathSegments()), method = r.getMethod();
            Matcher m;
            if (path.startsWith("/nng_main_sdk/")) return api(r, method, path, url);
            if (method.equals("POST") && (m = match(path, "/jackpotlog([^/]*)/v1/logs")) != null) return jackpot(m.group(1), body(r));
            if (method.equals("POST") && path.equals("/g/v1/nng")) {
                JsonObject body = body(r);
                if (body == null) throw new ApiError(400, 40000, "body is not a JSON object");
                state.analyticsBodies.add(body);
                return json(200, new JsonObject());
            }
            if (method.equals("GET") && path.equals("/sdkDetail")) {
                StringBuilder page = new StringBuilder("<h1>Lounges</h1>");
                for (Lounge lounge : state.lounges.values()) {
                    page.append("<h2>").append(esc(lounge.name)).append("</h2><ul>");
                    for (Board board : lounge.boards.values()) page.append("<li>").append(esc(board.boardName)).append("</li>");
                    page.append("</ul>");
                }
                return html(200, page);
            }
            if (method.equals("GET") && (m = match(path, "/sdk_lounge/([^/]+)/board/detail/(\\d+)")) != null) {
                Feed feed = state.feeds.get(Integer.parseInt(m.group(2)));
                if (feed == null || feed.blocked || !feed.loungeId.equals(m.group(1))) return html(404, "<h1>Not found</h1>");
                feed.readCount++;
                StringBuilder page = new StringBuilder("<h1>").append(esc(feed.title)).append("</h1><p class=\"nickname\">")
                        .append(esc(state.userOf(feed.authorToken).nickname)).append("</p><div>").append(esc(feed.contents)).append("</div>");
                for (String imageUrl : feed.imageUrls) page.append("<img src=\"").append(esc(imageUrl)).append("\">");
                return html(200, page);
            }
            if (method.equals("GET") && (m = match(path, "/photos/(\\d+)")) != null) {
                Photo photo = state.photos.get(Long.parseLong(m.group(1)));
                if (photo == null) throw new ApiError(404, 40400, "no photo " + m.group(1));
                return new MockResponse().setHeader("Content-Type", photo.mime).setBody(new Buffer().write(photo.bytes));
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
        User user = null;
        String auth = r.getHeader("Authorization");
        if (auth != null) {
            String token = auth.replaceFirst("^Bearer ", "");
            if (token.isEmpty() || state.expiredTokens.contains(token)) throw new ApiError(401, 40100, "token expired");
            user = state.userOf(token);   // a token not seen before is a signed-in user, registered on first sight
        }
        // group 1: "main" (guest or signed-in) or "naver" (signed-in only); group 2: the API; group 3: the lounge id
        Matcher m = match(path, "/nng_main_sdk/nng_(main|naver)_sdk(/sdk/v1/lounges|/sdk/v1/member/lounges|/sdk/v2/lounges"
                + "|/nng_main/v1/community/lounge)/([^/]+)(/.*)");
        if (match(path, "/nng_main_sdk/nng_naver_sdk/nng_main/v1/remote/photo/upload") != null && method.equals("POST")) {
            return uploadPhoto(signedIn(true, user), r.getHeader("Content-Type"), r.getBody().readByteArray());
        }
        if (m == null) throw new ApiError(404, 40400, "no route " + method + " " + path);
        Lounge lounge = state.lounges.get(m.group(3));
        if (lounge == null) throw new ApiError(404, 40400, "no lounge " + m.group(3));
        user = signedIn(m.group(1).equals("naver"), user);
        boolean down = lounge.downtime != null && !new Date().before(lounge.downtimeStart) && new Date().before(lounge.downtimeEnd);
        if (down && !path.endsWith("/downtime")) throw new ApiError(503, 90000, lounge.downtime[1]);   // the lounge is under maintenance
        Matcher number = Pattern.compile("/(\\d+)").matcher(m.group(4));
        String id = number.find() ? number.group(1) : null;
        String route = method + " " + m.group(1) + " " + m.group(2) + m.group(4).replaceAll("/\\d+", "/#");
        switch (route) {
            case "GET main /sdk/v1/lounges/boards":
            case "GET naver /sdk/v1/lounges/boards":
                return ok(boards(lounge, user));
            case "GET main /sdk/v1/lounges/feeds":
            case "GET naver /sdk/v1/lounges/feeds":
                return feeds(lounge, user, url);
            case "POST naver /sdk/v1/lounges/feeds":
                return writeFeed(lounge, user, body(r));
            case "GET main /sdk/v1/lounges/feeds/#/board-authority": {
                Feed feed = state.feeds.get(Integer.parseInt(id));
                if (feed == null || !feed.loungeId.equals(lounge.loungeId)) throw new ApiError(404, 40400, "no feed " + id);
                Board board = lounge.boards.get(feed.boardId);
                return ok(obj("boardId", board.boardId, "readable", !board.memberOnly || member(lounge, user), "writable", writable(lounge, board, user)));
            }
            case "GET main /nng_main/v1/community/lounge/tempFeed/#/feedId": {
                Integer feedId = state.tempFeedIds.get(Long.parseLong(id));
                if (feedId == null || !state.feeds.get(feedId).loungeId.equals(lounge.loungeId)) throw new ApiError(404, 40400, "no temp feed " + id);
                return ok(obj("feedId", (long) feedId));
            }
            case "GET naver /sdk/v1/member/lounges/me":
                return ok(simpleUser(lounge, user));
            case "POST naver /sdk/v1/member/lounges/me":
                lounge.members.add(user.token);
                return ok(obj("loungeId", lounge.loungeId, "loungeName", lounge.name, "memberCount", lounge.members.size(), "joined", true));
            case "POST naver /sdk/v1/lounges/gameUsers": {
                JsonObject param = body(r);
                if (param == null || !param.has("gameId") || !lounge.gameId.equals(param.get("gameId").getAsString())) {
                    throw new ApiError(400, 40000, "gameId does not match the lounge's game");
                }
                lounge.gameUsers.add(user.token);
                return ok(JsonNull.INSTANCE);
            }
            case "GET main /sdk/v2/lounges/banners":
                return ok(banners(lounge));
            case "GET main /sdk/v2/lounges/downtime": {
                JsonArray groups = new JsonArray();
                if (down) {
                    SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
                    JsonArray items = new JsonArray();
                    items.add(obj("title", lounge.downtime[0], "message", lounge.downtime[1],
                            "startDate", format.format(lounge.downtimeStart), "endDate", format.format(lounge.downtimeEnd)));
                    groups.add(obj("bannerType", "DOWNTIME", "bannerItems", items));
                }
                return ok(obj("bannerGroups", groups));
            }
            default:
                throw new ApiError(404, 40400, "no route " + method + " " + path);
        }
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
        byte[] given;
        try {
            given = Base64.getDecoder().decode(URLDecoder.decode(m.group(3), "UTF-8"));
        } catch (IllegalArgumentException e) {
            given = new byte[0];
        }
        if (!MessageDigest.isEqual(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)), given)) {
            throw new ApiError(403, 40303, "bad signature");
        }
    }

    private static User signedIn(boolean required, User user) {
        if (required && user == null) throw new ApiError(401, 40100, "sign-in required");
        return user;
    }

    private static boolean member(Lounge lounge, User user) {
        return user != null && lounge.members.contains(user.token);
    }

    private static boolean restricted(Lounge lounge, User user) {
        if (user == null || !user.restrictions.containsKey(lounge.loungeId)) return false;
        String release = user.restrictions.get(lounge.loungeId);
        try {
            return release == null || new SimpleDateFormat(DATE, Locale.US).parse(release).after(new Date());
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean writable(Lounge lounge, Board board, User user) {
        return member(lounge, user) && !restricted(lounge, user) && board.writable;
    }

    /** Boards open to everyone, and the members-only ones for a member. */
    private JsonObject boards(Lounge lounge, User user) {
        JsonArray boards = new JsonArray();
        for (Board board : lounge.boards.values()) {
            if (!board.memberOnly || member(lounge, user)) {
                boards.add(obj("boardId", board.boardId, "boardName", board.boardName, "writable", writable(lounge, board, user)));
            }
        }
        return obj("boards", boards);
    }

    /** One page of a board's feeds: orderType NEW (newest first) or POPULAR (most buff first); offset/limit 0/20, at most 100. */
    private MockResponse feeds(Lounge lounge, User user, HttpUrl url) {
        String boardId = url.queryParameter("boardId"), order = url.queryParameter("orderType");
        int offset = intParam(url, "offset", 0), limit = Math.min(intParam(url, "limit", 20), 100);
        Comparator<Feed> newest = Comparator.comparingInt((Feed f) -> f.feedId).reversed();
        Comparator<Feed> sort;
        if ("NEW".equals(order)) sort = newest;
        else if ("POPULAR".equals(order)) sort = Comparator.comparingInt((Feed f) -> f.buff).reversed().thenComparing(newest);
        else throw new ApiError(400, 40000, "unknown orderType " + order);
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
            JsonObject content = null;
            if (!feed.blocked) {
                content = obj("feedId", feed.feedId, "originalLoungeId", feed.loungeId, "loungeId", feed.loungeId,
                        "title", feed.title, "buff", feed.buff, "commentCount", feed.commentCount, "readCount", feed.readCount,
                        "createdDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(feed.createdDate),
                        "representContent", feed.imageUrls.isEmpty() ? null
                                : obj("type", "IMAGE", "imageUrl", feed.imageUrls.get(0), "count", feed.imageUrls.size()));
            }
            page.add(obj("user", feed.blocked ? null : simpleUser(lounge, state.userOf(feed.authorToken)), "content", content, "isBlocked", feed.blocked));
        }
        return json(200, obj("content", page, "paging", obj("offset", offset, "limit", limit, "totalCount", feeds.size())));
    }

    private static int intParam(HttpUrl url, String name, int fallback) {
        String value = url.queryParameter(name);
        try {
            return value == null ? fallback : Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            throw new ApiError(400, 40000, "bad " + name);
        }
    }

    private JsonObject simpleUser(Lounge lounge, User user) {
        boolean restricted = restricted(lounge, user);
        return obj("nickname", user.nickname, "restrictStatus",
                obj("restrict", restricted, "releaseDate", restricted ? user.restrictions.get(lounge.loungeId) : null));
    }

    private MockResponse writeFeed(Lounge lounge, User user, JsonObject param) {
        if (param == null) throw new ApiError(400, 40000, "body is not a JSON object");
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
        return ok(obj("tempFeedId", state.addFeed(lounge.loungeId, board.boardId, user.token, title, contents, imageUrls).tempFeedId));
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
            int headersEnd = text.indexOf("\r\n\r\n", at), next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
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
                    width = image.getWidth();
                    height = image.getHeight();
                } catch (Throwable unknownSize) {
                    // a format ImageIO cannot read keeps 0 x 0
                }
                Photo photo = state.addPhoto(bytes, mime, name.group(1), width, height, user.token, baseUrl);
                JsonArray content = new JsonArray();
                content.add(obj("url", photo.url, "width", width, "height", height, "fileSize", (long) bytes.length, "fileName", photo.fileName));
                return ok(content);
            }
            at = next + 2;
        }
        throw new ApiError(400, 40000, "no file part");
    }

    private static String sniff(byte[] b) {
        String head = new String(b, 0, Math.min(12, b.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u00ff\u00d8\u00ff")) return "image/jpeg";
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("GIF8")) return "image/gif";
        if (head.startsWith("RIFF") && head.endsWith("WEBP")) return "image/webp";
        return null;
    }

    /** The lounge's banner groups, their items built from its feeds; gone or blocked feeds are left out. */
    private JsonObject banners(Lounge lounge) {
        JsonArray groups = new JsonArray();
        for (Object[] group : lounge.bannerGroups) {
            JsonArray items = new JsonArray();
            for (int feedId : (int[]) group[1]) {
                Feed feed = state.feeds.get(feedId);
                if (feed != null && !feed.blocked) {
                    items.add(obj("feedId", (long) feedId, "imageUrl", feed.imageUrls.isEmpty() ? null : feed.imageUrls.get(0), "title", feed.title));
                }
            }
            groups.add(obj("bannerType", group[0], "bannerItems", items));
        }
        return obj("bannerGroups", groups);
    }

    // ---- JACKPOT: code 1 stores the body; a queued code (2: resend) or a body that is not an object stores nothing ----

    private MockResponse jackpot(String apiMode, JsonObject body) {
        Integer next = body == null ? Integer.valueOf(2) : state.jackpotCodes.poll();
        int code = next == null ? 1 : next;
        if (code == 1) state.jackpotLogs.computeIfAbsent(apiMode, k -> new ArrayList<>()).add(body);
        return json(200, obj("code", code, "message", code == 1 ? "OK" : body == null ? "body is not a JSON object" : "resend"));
    }

    // ---- bodies ----

    private static JsonObject body(RecordedRequest r) {
        try {
            JsonElement e = JsonParser.parseString(r.getBody().readUtf8());
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Matcher match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** A JSON object from name/value pairs. */
    private JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        return o;
    }

    private MockResponse ok(JsonElement content) {
        return json(200, obj("content", content));
    }

    private MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=UTF-8").setBody(gson.toJson(body));
    }

    private MockResponse error(int status, int code, String message) {
        return json(status, obj("errorCode", code, "errorMessage", message, "contents", null));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static MockResponse html(int status, CharSequence body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "text/html; charset=UTF-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
    }
}
