// Stand-in for the operator's backend (see stubs/backend/README.md): the state it keeps and the collections it answers.
package opbackend;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The backend's state, loaded from the seed, and one handler per collection. Each answer is computed from that state and
 * the request: credentials and PINs are compared, the EPG is generated from the channels' program cycles for the asked
 * window, recordings follow their schedules and the clock, and purchases stay unpaid until a test marks them paid.
 */
@SuppressWarnings("unchecked")
final class Backend {
    /** One collection: its name, whether it writes (POST body) or reads (GET query), whether it needs a session. */
    record Op(String name, boolean post, boolean auth, List<String> params, Handler handler) {}

    interface Handler {
        Object handle(Call c);
    }

    /** One request: its arguments (query and body merged), its session (null for login) and the server's own base URL. */
    static final class Call {
        final Map<String, Object> args;
        final Sess sess;
        final String token;
        final String base;

        Call(Map<String, Object> args, Sess sess, String token, String base) {
            this.args = args;
            this.sess = sess;
            this.token = token;
            this.base = base;
        }

        String str(String k) {
            Object v = args.get(k);
            return v == null || "".equals(v) ? null : v instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : v.toString();
        }

        String need(String k) {
            String v = str(k);
            if (v == null) throw new Fail(400, "missing_argument", "argument " + k + " is required");
            return v;
        }

        long lng(String k, long def) {
            String v = str(k);
            return v == null ? def : (long) Double.parseDouble(v);
        }

        boolean bool(String k, boolean def) {
            String v = str(k);
            return v == null ? def : Boolean.parseBoolean(v);
        }

        List<Object> list(String k) {
            Object v = args.get(k);
            if (v instanceof List<?> l) return (List<Object>) l;
            String s = str(k);
            List<Object> out = new ArrayList<>();
            if (s != null) for (String p : s.replaceAll("[\\[\\]]", "").split(",")) if (!p.isBlank()) out.add(p.trim());
            return out;
        }

        Customer cust() {
            return sess.customer;
        }
    }

    /** A signed-in device: its customer, the account it acts for, its tokens. */
    static final class Sess {
        final Customer customer;
        volatile String accountId;
        final String refreshToken = UUID.randomUUID().toString();
        volatile String deviceId;

        Sess(Customer customer, String accountId) {
            this.customer = customer;
            this.accountId = accountId;
        }
    }

    /** A customer (household): the seed entry plus everything that changes. */
    static final class Customer {
        final Map<String, Object> seed;
        final List<Map<String, Object>> accounts = new ArrayList<>();
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
        final Map<String, List<Map<String, Object>>> mscsQueue = new HashMap<>();
        /** Per device, the events that the SDK's "changes" and "message" subscriptions fetch, oldest first. */
        final Map<String, List<Map<String, Object>>> changes = new HashMap<>();
        final Map<String, List<Map<String, Object>>> messages = new HashMap<>();
        final Map<String, Long> rentals = new HashMap<>();
        final List<Map<String, Object>> ppv = new ArrayList<>();
        final List<Map<String, Object>> schedules = new ArrayList<>();
        final List<Task> tasks = new ArrayList<>();
        final Map<String, Map<String, Object>> streams = new LinkedHashMap<>();
        /** The streams registered past the limit (prm.playback), with the limit and the devices that held it. */
        final Map<String, Map<String, Object>> refused = new java.util.concurrent.ConcurrentHashMap<>();
        /** The streams released (tracking.releaseStream) with what they played. */
        final List<Map<String, Object>> viewing = new ArrayList<>();
        final Map<String, Set<String>> favorites = new HashMap<>();
        final Map<String, Map<String, Map<String, Object>>> bookmarks = new HashMap<>();

        Customer(Map<String, Object> seed) {
            this.seed = seed;
            for (Object a : (List<Object>) seed.get("accounts")) accounts.add(new LinkedHashMap<>((Map<String, Object>) a));
        }

        String id() {
            return (String) seed.get("customerId");
        }
    }

    /** A recording task: one airing of a program that a schedule records. */
    static final class Task {
        String id;
        String scheduleId;
        Map<String, Object> program;
        long start;
        long end;
        boolean enabled = true;
        boolean lock;
        boolean deleted;
    }

    static final long MIN = 60_000L;
    static final long DAY = 24 * 60 * MIN;
    /** Content ids that a test has marked as paid (billing stand-in): nothing else is ever paid. */
    final Set<String> paid = java.util.concurrent.ConcurrentHashMap.newKeySet();
    final List<Map<String, Object>> analytics = new java.util.concurrent.CopyOnWriteArrayList<>();

    final Map<String, Object> seed;
    final List<Customer> customers = new ArrayList<>();
    final Map<String, Sess> sessions = new java.util.concurrent.ConcurrentHashMap<>();
    final Map<String, Long> expiry = new java.util.concurrent.ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> channels = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> vod = new LinkedHashMap<>();
    final Map<String, Op> ops = new LinkedHashMap<>();
    /** Assisted-login codes: each is activated by a web sign-in with the customer's credentials (/activate). */
    final Map<String, Map<String, Object>> codes = new java.util.concurrent.ConcurrentHashMap<>();
    final AtomicLong seq = new AtomicLong(100);

    Backend(Map<String, Object> seed) {
        this.seed = seed;
        for (Object c : (List<Object>) seed.get("customers")) customers.add(new Customer((Map<String, Object>) c));
        for (Object c : (List<Object>) seed.get("channels")) channels.put((String) ((Map<String, Object>) c).get("channelId"), (Map<String, Object>) c);
        for (Object o : (List<Object>) seed.get("vod")) {
            Map<String, Object> v = (Map<String, Object>) o;
            vod.put((String) v.get("id"), v);
            if (!"series".equals(v.get("kind"))) continue;
            for (Object so : (List<Object>) v.get("seasons")) {
                Map<String, Object> s = (Map<String, Object>) so;
                String sid = v.get("id") + "-s" + s.get("number");
                vod.put(sid, map("id", sid, "kind", "season", "title", v.get("title") + ", season " + s.get("number"),
                        "description", v.get("description"), "seriesId", v.get("id"), "seasonNumber", s.get("number"),
                        "genre", v.get("genre"), "rating", v.get("rating")));
                List<Object> eps = (List<Object>) s.get("episodes");
                for (int e = 0; e < eps.size(); e++) {
                    String eid = sid + "e" + (e + 1);
                    vod.put(eid, map("id", eid, "kind", "episode", "title", eps.get(e), "seriesId", v.get("id"),
                            "seasonId", sid, "seasonNumber", s.get("number"), "episodeNumber", e + 1, "genre", v.get("genre"),
                            "rating", v.get("rating"), "duration", v.get("episodeDuration"), "price", 0.0));
                }
            }
        }
        Ops.register(this);
    }

    /** Queues the event for each device of the customer but the one named (null: all). */
    static void notify(Map<String, List<Map<String, Object>>> queues, Customer cu, String exceptDevice, Map<String, Object> event) {
        for (String d : cu.devices.keySet()) {
            if (!d.equals(exceptDevice)) queues.computeIfAbsent(d, k -> new ArrayList<>()).add(event);
        }
    }

    /** The device's oldest event of the queue, taken from it, or {} when there is none. */
    static Map<String, Object> next(Map<String, List<Map<String, Object>>> queues, String device) {
        List<Map<String, Object>> q = queues.get(device);
        return q == null || q.isEmpty() ? new LinkedHashMap<>() : q.remove(0);
    }

    void op(String name, boolean post, String params, Handler h) {
        ops.put(name, new Op(name, post, true, params.isEmpty() ? List.of() : List.of(params.split(",")), h));
    }

    void openOp(String name, String params, Handler h) {
        ops.put(name, new Op(name, true, false, List.of(params.split(",")), h));
    }

    /** A new access token for the session (login and refresh). */
    Map<String, Object> issue(Sess s) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        expiry.put(token, now() + BackendServer.TOKEN_LIFE);
        return map("authorization", "Bearer " + token, "refreshToken", s.refreshToken, "expiresIn", BackendServer.TOKEN_LIFE / 1000,
                "customerId", s.customer.id(), "accountId", s.accountId);
    }

    /** The web sign-in of the assisted login: the code is activated for the customer whose credentials match. */
    Map<String, Object> activate(Map<String, Object> args) {
        Map<String, Object> code = codes.get(String.valueOf(args.get("code")));
        if (code == null || num(code.get("expires"), 0) < now()) throw new Fail(404, "code_expired", "the code is unknown or expired");
        for (Customer cu : customers) {
            if (cu.seed.get("username").equals(args.get("username")) && cu.seed.get("password").equals(args.get("password"))) {
                code.put("customer", cu);
                return map("activated", true, "customerId", cu.id());
            }
        }
        throw new Fail(401, "invalid_credentials", "wrong username or password");
    }

    /**
     * The web sign-in service (a plain stand-in): without credentials a form; with the customer's credentials a page
     * whose script hands the app's web view (its "AndroidJSInterface") the edge and a one-time token, which logs in
     * with the password "cognito"; with wrong ones a page that reports the error.
     */
    String signIn(Map<String, Object> args, String base) {
        String head = "<!DOCTYPE html><html><body>";
        if (args.get("username") == null) {
            return head + "<form action=\"/signin\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Sign in</button></form></body></html>";
        }
        for (Customer cu : customers) {
            if (cu.seed.get("username").equals(args.get("username")) && cu.seed.get("password").equals(args.get("password"))) {
                String token = UUID.randomUUID().toString();
                codes.put(token, map("expires", now() + 600_000L, "customer", cu));
                String credentials = Json.write(map("edgeEndPoint", base, "token", token, "providerId", "cognito"));
                return head + "<script>AndroidJSInterface.postCredentials(" + Json.write(credentials) + ");</script></body></html>";
            }
        }
        return head + "<script>AndroidJSInterface.postError(\"wrong username or password\");</script></body></html>";
    }

    // ---- helpers ------------------------------------------------------------------------------------------------

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static long num(Object o, long def) {
        return o instanceof Number n ? n.longValue() : o == null ? def : Long.parseLong(o.toString());
    }

    static List<Object> page(Call c, List<?> all) {
        int size = (int) c.lng("size", c.lng("pageSize", c.lng("limit", 50)));
        int from = (int) c.lng("offset", c.lng("page", 0) * size);
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(0, from); i < all.size() && out.size() < size; i++) out.add(all.get(i));
        return out;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    Map<String, Object> account(Customer cu, String id) {
        for (Map<String, Object> a : cu.accounts) if (a.get("accountId").equals(id)) return a;
        throw new Fail(404, "not_found", "no account " + id);
    }

    Map<String, Object> primary(Customer cu) {
        for (Map<String, Object> a : cu.accounts) if (Boolean.TRUE.equals(a.get("isPrimaryAcc"))) return a;
        throw new IllegalStateException("customer without a primary account");
    }

    /** Refuses unless {@code pin} is the primary account's PIN (the household's master PIN). */
    void checkPrimaryPin(Customer cu, String pin) {
        if (!primary(cu).get("pin").equals(pin)) throw new Fail(403, "wrong_pin", "wrong PIN");
    }

    int ratingLimit(Call c) {
        Map<String, Object> pd = (Map<String, Object>) account(c.cust(), c.sess.accountId).get("parentalData");
        return (int) num(pd == null ? null : pd.get("rating"), 18);
    }

    static Map<String, Object> resource(String url, String protocol, String analyticsId) {
        return map("id", analyticsId, "url", url, "protocolInfo", protocol, "encryption", "None", "padIn", 0, "padOut", 0,
                "startOffset", 0, "endOffset", 0, "vastUrl", "");
    }

    static String image(Call c, String id) {
        return c.base + "/img/" + enc(id) + ".png";
    }

    // ---- channels and EPG ---------------------------------------------------------------------------------------

    Map<String, Object> channel(String id) {
        Map<String, Object> ch = channels.get(id);
        if (ch == null) throw new Fail(404, "not_found", "no channel " + id);
        return ch;
    }

    boolean entitled(Customer cu, Map<String, Object> ch) {
        return ((List<Object>) cu.seed.get("channelPackages")).contains(ch.get("package"));
    }

    /** The common keys of every content object (ItvCommonObject's mapper). */
    static Map<String, Object> common(String type, String id, Object title, Object description) {
        return map("contentType", type, "id", id, "uri", "collection://content.details?id=" + enc(id), "title", title,
                "description", description, "analyticsObjectId", id, "analyticsSubObjectId", id);
    }

    Map<String, Object> channelJson(Call c, Map<String, Object> ch) {
        String id = (String) ch.get("channelId");
        Map<String, Object> j = common("TV_CHANNEL", id, ch.get("name"), ch.get("name"));
        for (String k : List.of("channelId", "callSign", "name", "number", "channelType", "catchupEnabled", "ndvrEnabled", "adult")) {
            j.put(k, ch.get(k));
        }
        boolean ppv = "PPV".equals(ch.get("channelType"));
        j.put("isRestricted", num(ch.get("adult"), 0) == 1);
        j.put("images", map("CH_LOGO", image(c, id), "DETAILS", image(c, id + "-details"), "S_DESC", image(c, id + "-thumb")));
        j.put("entitled", entitled(c.cust(), ch));
        j.put("isPlayableDirectly", !ppv);
        if (ppv) {
            boolean bought = false;
            for (Map<String, Object> e : c.cust().ppv) {
                bought |= e.get("channelNum").equals(ch.get("number")) && num(e.get("airDatetime"), 0) * 1000 <= now() && num(e.get("end"), 0) > now();
            }
            j.put("price", ch.get("price"));
            j.put("purchased", bought);
        }
        j.put("playableId", id);
        j.put("resources", List.of(resource(c.base + "/media/live-" + id + ".m3u8", "HLS", id)));
        return j;
    }

    Map<String, Object> template(String id) {
        return (Map<String, Object>) ((Map<String, Object>) seed.get("templates")).get(id);
    }

    /** Every airing of {@code ch} that overlaps [from, to): the channel's cycle repeats back to back since the epoch. */
    List<Map<String, Object>> airings(Call c, Map<String, Object> ch, long from, long to) {
        List<Object> cycle = (List<Object>) ch.get("cycle");
        if (cycle == null) return new ArrayList<>(); // a channel without a guide (an EAS channel)
        long len = 0;
        for (Object t : cycle) len += num(template((String) t).get("duration"), 30) * MIN;
        List<Map<String, Object>> out = new ArrayList<>();
        for (long k = Math.floorDiv(from, len); k * len < to; k++) {
            long start = k * len;
            Map<String, Integer> seen = new HashMap<>();
            for (Object t : cycle) {
                Map<String, Object> tp = template((String) t);
                long end = start + num(tp.get("duration"), 30) * MIN;
                int occurrence = seen.merge((String) t, 1, Integer::sum) - 1;
                if (end > from && start < to) {
                    long perCycle = cycle.stream().filter(t::equals).count();
                    out.add(program(c, ch, (String) t, start, end, k * perCycle + occurrence));
                }
                start = end;
            }
        }
        return out;
    }

    Map<String, Object> program(Call c, Map<String, Object> ch, String tid, long start, long end, long airingNo) {
        Map<String, Object> tp = template(tid);
        String chId = (String) ch.get("channelId");
        String id = chId + "_" + start / 1000;
        int rating = (int) num(tp.get("rating"), 0);
        Map<String, Object> p = common("TV_SCHEDULE", id, tp.get("title"), tp.get("description"));
        p.putAll(map("programId", id, "channelId", chId, "callSign", ch.get("callSign"), "genre", tp.get("genre"), "genres", List.of(tp.get("genre")),
                "rating", rating, "startDateTime", start, "endDateTime", end, "duration", (end - start) / 1000,
                "isRestricted", rating >= 18 || num(ch.get("adult"), 0) == 1 || rating > ratingLimit(c), "adult", ch.get("adult"),
                "image", image(c, tid), "episodic", tp.containsKey("seriesId")));
        if (tp.containsKey("seriesId")) {
            long episodes = num(tp.get("episodes"), 1);
            p.put("seriesId", tp.get("seriesId"));
            p.put("seasonNumber", tp.get("season"));
            p.put("episodeNumber", airingNo % episodes + 1);
            p.put("episodeTitle", "Episode " + (airingNo % episodes + 1));
            p.put("repeat", airingNo >= episodes);
            p.put("title", tp.get("title") + " (" + (airingNo % episodes + 1) + ")");
        }
        long reverse = num(seed.get("reverseEpgDays"), 7) * DAY;
        boolean catchupChannel = Boolean.TRUE.equals(ch.get("catchupEnabled"));
        boolean catchup = catchupChannel && start >= now() - reverse;
        boolean restart = catchupChannel && start <= now() && end > now();
        p.putAll(map("catchupEnabled", catchup, "restartEnabled", restart, "ndvrEnabled", ch.get("ndvrEnabled"), "npltEnabled", false,
                "catchupTrickplay", true, "restartTrickplay", true, "npltTrickplay", false, "hd", true));
        if ("PPV".equals(ch.get("channelType"))) p.put("price", ch.get("price"));
        if (catchup && end <= now() || restart) {
            p.put("playableId", id);
            p.put("resources", List.of(resource(c.base + "/media/" + id + ".m3u8", "HLS", id)));
        }
        Map<String, Object> bm = bookmarks(c).get(id);
        p.put("position", bm == null ? 0 : bm.get("position"));
        p.put("watched", bm != null && Boolean.TRUE.equals(bm.get("complete")));
        return p;
    }

    /** The program with id {@code <channel>_<start seconds>}, generated again from the cycle. */
    Map<String, Object> programById(Call c, String id) {
        int cut = id.lastIndexOf('_');
        if (cut < 0) throw new Fail(404, "not_found", "no program " + id);
        Map<String, Object> ch = channel(id.substring(0, cut));
        long start = Long.parseLong(id.substring(cut + 1)) * 1000;
        for (Map<String, Object> p : airings(c, ch, start, start + 1)) if (num(p.get("startDateTime"), 0) == start) return p;
        throw new Fail(404, "not_found", "no program " + id);
    }

    List<Map<String, Object>> visibleChannels(boolean adult) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> ch : channels.values()) {
            if (adult || num(ch.get("adult"), 0) != 1) out.add(ch);
        }
        return out;
    }

    // ---- VOD ----------------------------------------------------------------------------------------------------

    Map<String, Object> vodItem(String id) {
        Map<String, Object> v = vod.get(id);
        if (v == null) throw new Fail(404, "not_found", "no content " + id);
        return v;
    }

    static final Map<String, String> VOD_TYPES = Map.of("movie", "ASSET", "episode", "ASSET", "series", "VOD_SERIES", "season", "SEASON");

    /** The ids of a series' seasons, or of a season's episodes, in order. */
    List<String> childIds(Map<String, Object> v) {
        List<String> out = new ArrayList<>();
        boolean season = "season".equals(v.get("kind"));
        for (Map<String, Object> o : vod.values()) {
            if (v.get("id").equals(o.get(season ? "seasonId" : "seriesId")) && (season || "season".equals(o.get("kind")))) out.add((String) o.get("id"));
        }
        return out;
    }

    boolean watched(Call c, String id) {
        Map<String, Object> bm = bookmarks(c).get(id);
        return bm != null && Boolean.TRUE.equals(bm.get("complete"));
    }

    /** 1-based: a season's first unwatched episode, or a series' season that holds its first unwatched episode. */
    int suggIdx(Call c, Map<String, Object> v) {
        List<String> children = childIds(v);
        for (int i = 0; i < children.size(); i++) {
            Map<String, Object> child = vod.get(children.get(i));
            boolean open = "season".equals(child.get("kind")) ? suggIdx(c, child) > 0 : !watched(c, children.get(i));
            if (open) return i + 1;
        }
        return "season".equals(v.get("kind")) ? 0 : 1;
    }

    Map<String, Object> vodJson(Call c, Map<String, Object> v) {
        String id = (String) v.get("id");
        String kind = (String) v.get("kind");
        Map<String, Object> j = common(VOD_TYPES.get(kind), id, v.get("title"), v.get("description"));
        for (String k : List.of("year", "rating", "duration", "seriesId", "seasonNumber", "episodeNumber")) {
            if (v.containsKey(k)) j.put(k, v.get(k));
        }
        j.put("genres", List.of(v.get("genre")));
        j.put("image", image(c, id));
        if (kind.equals("series") || kind.equals("season")) {
            j.put("children", "collection://vod." + kind + "?id=" + enc(id));
            j.put("suggIdx", Math.max(1, suggIdx(c, v)));
            if (kind.equals("series")) j.put("releasedYear", v.get("year"));
        } else {
            double price = v.get("price") instanceof Number n ? n.doubleValue() : 0;
            Long due = c.cust().rentals.get(id);
            boolean purchased = price > 0 && due != null && due > now();
            j.put("price", price);
            j.put("rentHours", num(v.get("rentHours"), 0));
            j.put("purchased", purchased);
            j.put("dueDate", purchased ? due : 0);
            j.put("playableId", id);
            if (purchased) j.put("purchaseProofToken", md5(c.cust().id() + id + due));
            j.put("resources", List.of(resource(c.base + "/media/" + enc(id) + ".mp4", "HLS", id)));
            j.put("episodic", kind.equals("episode"));
            j.put("trickplayAllowed", true);
            j.put("endCreditsDuration", kind.equals("episode") ? 60 : 180);
            if (kind.equals("episode")) {
                j.put("seasonUri", "collection://vod.season?id=" + enc((String) v.get("seasonId")));
                j.put("seriesUri", "collection://content.details?id=" + enc((String) v.get("seriesId")));
                j.put("episodeTitle", v.get("title"));
            }
            Map<String, Object> bm = bookmarks(c).get(id);
            j.put("position", bm == null ? 0 : bm.get("position"));
            j.put("watched", watched(c, id));
        }
        if (v.get("trailer") != null) j.put("trailer", trailer(c, (String) v.get("trailer")));
        j.put("favorite", favorites(c).contains(id));
        j.put("isRestricted", num(v.get("rating"), 0) > ratingLimit(c));
        return j;
    }

    Map<String, Object> trailer(Call c, String tid) {
        Map<String, Object> t = common("ASSET", tid, "Trailer", "");
        t.putAll(map("duration", ((Map<String, Object>) seed.get("trailers")).get(tid), "playableId", tid,
                "resources", List.of(resource(c.base + "/media/" + enc(tid) + ".mp4", "HLS", tid))));
        return t;
    }

    /** Any content by id: a channel, a program, a VOD title or season or episode, or a recording. */
    Map<String, Object> anyContent(Call c, String id) {
        if (channels.containsKey(id)) return channelJson(c, channels.get(id));
        if (vod.containsKey(id)) return vodJson(c, vod.get(id));
        if (((Map<String, Object>) seed.get("trailers")).containsKey(id)) return trailer(c, id);
        for (Task t : c.cust().tasks) if (!t.deleted && ("rec-" + t.id).equals(id)) return Recordings.recording(c, t);
        return programById(c, id);
    }

    Set<String> favorites(Call c) {
        return c.cust().favorites.computeIfAbsent(c.sess.accountId, k -> new LinkedHashSet<>());
    }

    Map<String, Map<String, Object>> bookmarks(Call c) {
        return c.cust().bookmarks.computeIfAbsent(c.sess.accountId, k -> new LinkedHashMap<>());
    }

    /** Search over channels, airings of the next day, VOD and recordings; type narrows it to one of them. */
    List<Object> search(Call c) {
        String q = c.need("q").toLowerCase();
        String type = c.str("type");
        List<Object> out = new ArrayList<>();
        if (type == null || type.equals("channel")) {
            for (Map<String, Object> ch : visibleChannels(c.bool("showAdultContent", false))) {
                if ((ch.get("name") + " " + ch.get("callSign")).toLowerCase().contains(q)) out.add(channelJson(c, ch));
            }
        }
        if (type == null || type.equals("live")) {
            Set<String> titles = new HashSet<>();
            for (Map<String, Object> ch : visibleChannels(false)) {
                for (Map<String, Object> p : airings(c, ch, now(), now() + DAY)) {
                    if (((String) p.get("title")).toLowerCase().contains(q) && titles.add(ch.get("channelId") + "" + p.get("title"))) out.add(p);
                }
            }
        }
        if (type == null || type.equals("vod")) {
            for (Map<String, Object> v : vod.values()) {
                if (!"season".equals(v.get("kind")) && ((String) v.get("title")).toLowerCase().contains(q)) out.add(vodJson(c, v));
            }
        }
        if (type == null || type.equals("recordings")) {
            for (Task t : Recordings.visible(this, c)) {
                if (t.end <= now() && ((String) t.program.get("title")).toLowerCase().contains(q)) out.add(Recordings.recording(c, t));
            }
        }
        return page(c, out);
    }
}
