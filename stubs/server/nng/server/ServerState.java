// Test-scope replacement for the NNG servers: the state the local server answers from.
// Tests seed it (lounges, boards, users, feeds, banners, downtime) and read back what the SDK sent.
package nng.server;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServerState {

    /** The client id/secret pair the server expects in X-Naver-Client-Id / X-Naver-Client-Secret. */
    public volatile String clientId = "test-client-id";
    public volatile String clientSecret = "test-client-secret";

    final Map<String, Lounge> lounges = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Set<String> expiredTokens = new LinkedHashSet<>();
    final Map<Integer, Feed> feeds = new LinkedHashMap<>();
    final Map<Long, Integer> tempFeedIds = new LinkedHashMap<>();
    final Map<Long, Photo> photos = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> jackpotLogs = new LinkedHashMap<>();
    final List<JsonObject> analyticsBodies = new ArrayList<>();
    final Deque<Integer> jackpotCodes = new ArrayDeque<>();
    private int nextFeedId = 1000;
    private long nextTempFeedId = 7_000_000_000L;
    private long nextPhotoId = 1;

    public static final class Lounge {
        public final String loungeId, name, gameId;
        public final Set<String> members = new LinkedHashSet<>();      // tokens
        public final Set<String> gameUsers = new LinkedHashSet<>();    // tokens
        public final Map<Integer, Board> boards = new LinkedHashMap<>();
        final List<Object[]> bannerGroups = new ArrayList<>();         // {bannerType, int[] feedIds}
        String[] downtime;                                               // {title, message}
        Date downtimeStart, downtimeEnd;
        Lounge(String loungeId, String name, String gameId) { this.loungeId = loungeId; this.name = name; this.gameId = gameId; }
    }

    public static final class Board {
        public final int boardId;
        public final String boardName;
        public final boolean memberOnly, writable;
        Board(int boardId, String boardName, boolean memberOnly, boolean writable) {
            this.boardId = boardId; this.boardName = boardName; this.memberOnly = memberOnly; this.writable = writable;
        }
    }

    public static final class User {
        public final String token;
        public volatile String nickname;
        final Map<String, String> restrictions = new LinkedHashMap<>();  // loungeId -> releaseDate
        User(String token, String nickname) { this.token = token; this.nickname = nickname; }
    }

    public static final class Feed {
        public final int feedId;
        public final long tempFeedId;
        public final String loungeId, authorToken, title, contents;
        public final int boardId;
        public final List<String> imageUrls;
        public final Date createdDate = new Date();
        public volatile int buff, commentCount, readCount;
        public volatile boolean blocked;
        Feed(int feedId, long tempFeedId, String loungeId, int boardId, String authorToken, String title, String contents, List<String> imageUrls) {
            this.feedId = feedId; this.tempFeedId = tempFeedId; this.loungeId = loungeId; this.boardId = boardId;
            this.authorToken = authorToken; this.title = title; this.contents = contents; this.imageUrls = imageUrls;
        }
    }

    public static final class Photo {
        public final long id;
        public final byte[] bytes;
        public final String mime, fileName, uploaderToken, url;
        public final int width, height;
        Photo(long id, byte[] bytes, String mime, String fileName, int width, int height, String uploaderToken, String url) {
            this.id = id; this.bytes = bytes; this.mime = mime; this.fileName = fileName;
            this.width = width; this.height = height; this.uploaderToken = uploaderToken; this.url = url;
        }
    }

    // ---- seeding ----

    public synchronized Lounge addLounge(String loungeId, String name, String gameId) {
        Lounge lounge = new Lounge(loungeId, name, gameId);
        lounges.put(loungeId, lounge);
        return lounge;
    }

    public synchronized Board addBoard(String loungeId, int boardId, String boardName, boolean memberOnly, boolean writable) {
        Board board = new Board(boardId, boardName, memberOnly, writable);
        lounge(loungeId).boards.put(boardId, board);
        return board;
    }

    public synchronized User addUser(String token, String nickname) {
        User user = new User(token, nickname);
        users.put(token, user);
        return user;
    }

    public synchronized void addMember(String loungeId, String token) {
        userOf(token);
        lounge(loungeId).members.add(token);
    }

    /** Restricts the user in the lounge until releaseDate ("yyyy-MM-dd'T'HH:mm:ss"). */
    public synchronized void restrict(String loungeId, String token, String releaseDate) {
        userOf(token).restrictions.put(loungeId, releaseDate);
    }

    /** Revokes a token: further requests carrying it get 401. */
    public synchronized void expireToken(String token) {
        expiredTokens.add(token);
    }

    public synchronized Feed addFeed(String loungeId, int boardId, String authorToken, String title, String contents, List<String> imageUrls) {
        Lounge lounge = lounge(loungeId);
        if (!lounge.boards.containsKey(boardId)) throw new IllegalArgumentException("no board " + boardId);
        Feed feed = new Feed(nextFeedId++, nextTempFeedId++, loungeId, boardId, authorToken, title, contents, new ArrayList<>(imageUrls));
        feeds.put(feed.feedId, feed);
        tempFeedIds.put(feed.tempFeedId, feed.feedId);
        return feed;
    }

    public synchronized void blockFeed(int feedId) {
        feed(feedId).blocked = true;
    }

    /** A banner group of the given type whose items are built from these feeds when the banners are read. */
    public synchronized void addBannerGroup(String loungeId, String bannerType, int... feedIds) {
        for (int id : feedIds) feed(id);
        lounge(loungeId).bannerGroups.add(new Object[]{bannerType, feedIds.clone()});
    }

    public synchronized void setDowntime(String loungeId, String title, String message, Date start, Date end) {
        Lounge lounge = lounge(loungeId);
        lounge.downtime = new String[]{title, message};
        lounge.downtimeStart = start;
        lounge.downtimeEnd = end;
    }

    /** Codes for the next jackpot log answers, in order; 1 (done) once they are used up. */
    public synchronized void nextJackpotCodes(int... codes) {
        for (int code : codes) jackpotCodes.add(code);
    }

    // ---- reading ----

    public synchronized Lounge lounge(String loungeId) {
        Lounge lounge = lounges.get(loungeId);
        if (lounge == null) throw new IllegalArgumentException("no lounge " + loungeId);
        return lounge;
    }

    public synchronized User user(String token) { return users.get(token); }

    public synchronized List<User> users() { return new ArrayList<>(users.values()); }

    public synchronized Feed feed(int feedId) {
        Feed feed = feeds.get(feedId);
        if (feed == null) throw new IllegalArgumentException("no feed " + feedId);
        return feed;
    }

    public synchronized List<Feed> feeds() { return new ArrayList<>(feeds.values()); }

    public synchronized List<Photo> photos() { return new ArrayList<>(photos.values()); }

    public synchronized List<JsonObject> jackpotLogs(String apiMode) {
        return new ArrayList<>(jackpotLogs.getOrDefault(apiMode, new ArrayList<>()));
    }

    public synchronized List<JsonObject> analyticsBodies() { return new ArrayList<>(analyticsBodies); }

    // ---- used by the server ----

    synchronized User userOf(String token) {
        User user = users.get(token);
        return user != null ? user : addUser(token, "user" + (users.size() + 1));
    }

    synchronized Photo addPhoto(byte[] bytes, String mime, String fileName, int width, int height, String token, String baseUrl) {
        long id = nextPhotoId++;
        Photo photo = new Photo(id, bytes, mime, fileName, width, height, token, baseUrl + "/photos/" + id);
        photos.put(id, photo);
        return photo;
    }
}
