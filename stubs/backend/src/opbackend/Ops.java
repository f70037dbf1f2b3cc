// Stand-in for the operator's backend (see stubs/backend/README.md): the collections it serves, one handler each.
package opbackend;

import static opbackend.Backend.DAY;
import static opbackend.Backend.MIN;
import static opbackend.Backend.map;
import static opbackend.Backend.now;
import static opbackend.Backend.num;
import static opbackend.Backend.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Registers every collection of the served config (stubs/backend/README.md lists them with their args and answers). */
@SuppressWarnings("unchecked")
final class Ops {
    private Ops() {}

    static void register(Backend b) {
        client(b);
        navigation(b);
        epg(b);
        vod(b);
        user(b);
        recordings(b);
        ppv(b);
        services(b);
    }

    private static List<Object> seedList(Backend b, String key) {
        return (List<Object>) b.seed.get(key);
    }

    // ---- login, session, customer, accounts ---------------------------------------------------------------------

    static final String ACCOUNT_FIELDS = "name,pin,urlUserAvatar,preferredAudio,preferredSubtitles,parentalData,isRecordPrivate,isLoginRequired";

    /** Whether the dotted version a is below b (missing parts count as 0). */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = Long.parseLong("0" + (i < x.length ? x[i] : "").replaceAll("\\D", ""));
            long q = Long.parseLong("0" + (i < y.length ? y[i] : "").replaceAll("\\D", ""));
            if (p != q) return p < q;
        }
        return false;
    }

    private static void client(Backend b) {
        b.openOp("client.assistedCode", "device", c -> {
            String code = Backend.md5(java.util.UUID.randomUUID().toString()).substring(0, 6).toUpperCase();
            b.codes.put(code, map("expires", now() + 600_000L));
            return map("activationCode", code, "expiresIn", 600, "activationUrl", c.base + "/activate");
        });
        b.openOp("client.oauthProviders", "operator", c ->
                List.of(map("providerName", "YourTV", "providerType", "web", "loginPageUrl", c.base + "/signin")));
        b.openOp("client.login", "username,password,activationCode,accountId,device", c -> {
            // An app older than the operator's minimum (the seed's minAppVersion) is to be updated (1004); the error's
            // additional information is the update's address (the seed's appUpdateUrl).
            Object min = b.seed.get("minAppVersion");
            if (min != null && c.args.get("device") instanceof Map<?, ?> d && older(String.valueOf(d.get("appVersion")), min.toString())) {
                throw new Fail(403, "update_required", "the app is older than " + min,
                        map("returnCode", 1004, "additionalInfo", b.seed.get("appUpdateUrl")));
            }
            if (c.str("activationCode") != null) {
                Map<String, Object> code = b.codes.get(c.str("activationCode"));
                // The login with a code waits for its activation on the web sign-in (as long as the code holds, 25 s at
                // most), leaving the stand-in to the other requests meanwhile.
                for (long until = Math.min(now() + 25_000, code == null ? 0 : num(code.get("expires"), 0));
                     code != null && !code.containsKey("customer") && now() < until; ) {
                    try { b.wait(100); } catch (InterruptedException e) { break; }
                }
                if (code == null || num(code.get("expires"), 0) < now()) throw new Fail(401, "code_expired", "the code is unknown or expired");
                if (!code.containsKey("customer")) throw new Fail(401, "code_not_activated", "the code is not activated yet");
                b.codes.remove(c.str("activationCode"));
                Backend.Customer cu = (Backend.Customer) code.get("customer");
                return b.issue(new Backend.Sess(cu, (String) b.primary(cu).get("accountId")));
            }
            if ("cognito".equals(c.str("password"))) {
                Map<String, Object> signIn = b.codes.get(c.need("username")); // a sign-in token holds until it expires
                if (signIn == null || num(signIn.get("expires"), 0) < now() || !signIn.containsKey("customer")) throw new Fail(401, "invalid_token", "the sign-in token is unknown or expired");
                Backend.Customer cu = (Backend.Customer) signIn.get("customer");
                String account = c.str("accountId") == null ? (String) b.primary(cu).get("accountId") : c.str("accountId");
                b.account(cu, account);
                Backend.Sess s = new Backend.Sess(cu, account);
                if (c.args.get("device") instanceof Map<?, ?> d) registerDevice(cu, s, (Map<String, Object>) d, c);
                return b.issue(s);
            }
            for (Backend.Customer cu : b.customers) {
                if (cu.seed.get("username").equals(c.str("username")) && cu.seed.get("password").equals(c.str("password"))) {
                    String account = c.str("accountId") == null ? (String) b.primary(cu).get("accountId") : c.str("accountId");
                    b.account(cu, account);
                    Backend.Sess s = new Backend.Sess(cu, account);
                    if (c.args.get("device") instanceof Map<?, ?> d) registerDevice(cu, s, (Map<String, Object>) d, c);
                    return b.issue(s);
                }
            }
            throw new Fail(401, "invalid_credentials", "wrong username or password");
        });
        b.openOp("client.refresh", "refreshToken", c -> {
            String r = c.need("refreshToken");
            for (Backend.Sess s : b.sessions.values()) if (s.refreshToken.equals(r)) return b.issue(s);
            throw new Fail(401, "invalid_refresh_token", "unknown refresh token");
        });
        b.op("client.logout", true, "", c -> {
            b.sessions.values().removeIf(s -> s == c.sess);
            return map("loggedOut", true);
        });
        b.op("client.session", false, "", c -> session(b, c));
        b.op("client.customer", false, "", c -> customer(c));
        b.op("client.device", true, "uuid,mac,deviceName,deviceType,mscsDeviceType,castDeviceId", c -> {
            Map<String, Object> d = registerDevice(c.cust(), c.sess, c.args, c);
            return map("deviceId", d.get("deviceId"), "vuid", Backend.md5(c.cust().id() + d.get("deviceId")).substring(0, 16),
                    "ipAddress", d.get("ipAddress"), "macAddress", d.get("mac"));
        });
        b.op("client.accounts", false, "", c -> new ArrayList<>(c.cust().accounts));
        b.op("client.account", false, "accountId", c -> b.account(c.cust(), c.str("accountId") == null ? c.sess.accountId : c.str("accountId")));
        b.op("client.addAccount", true, "primaryPin," + ACCOUNT_FIELDS, c -> {
            Backend.Customer cu = c.cust();
            b.checkPrimaryPin(cu, c.str("primaryPin"));
            if (cu.accounts.size() >= num(cu.seed.get("maxAccounts"), 6)) throw new Fail(409, "too_many_accounts", "no more accounts allowed");
            for (Map<String, Object> a : cu.accounts) {
                if (a.get("name").equals(c.need("name"))) throw new Fail(409, "name_taken", "an account has that name");
            }
            Map<String, Object> a = map("accountId", "acc-" + b.seq.incrementAndGet(), "name", c.need("name"), "pin", "",
                    "isPrimaryAcc", false, "isLoginRequired", false, "legacyId", String.valueOf(b.seq.incrementAndGet()),
                    "urlUserAvatar", "avatar-1", "preferredAudio", List.of(), "preferredSubtitles", List.of(),
                    "parentalData", map("rating", 18, "blockAdult", true), "isRecordPrivate", false);
            setFields(a, c);
            cu.accounts.add(a);
            return a;
        });
        b.op("client.updateAccount", true, "accountId,primaryPin," + ACCOUNT_FIELDS, c -> {
            b.checkPrimaryPin(c.cust(), c.str("primaryPin"));
            Map<String, Object> a = b.account(c.cust(), c.need("accountId"));
            setFields(a, c);
            return a;
        });
        b.op("client.removeAccount", true, "accountId,primaryPin", c -> {
            b.checkPrimaryPin(c.cust(), c.str("primaryPin"));
            Map<String, Object> a = b.account(c.cust(), c.need("accountId"));
            if (Boolean.TRUE.equals(a.get("isPrimaryAcc"))) throw new Fail(409, "primary_account", "the primary account stays");
            c.cust().accounts.remove(a);
            return map("accountId", a.get("accountId"));
        });
        b.op("client.selectAccount", true, "accountId,pin", c -> {
            Map<String, Object> a = b.account(c.cust(), c.need("accountId"));
            String pin = (String) a.get("pin");
            if (!pin.isEmpty() && !pin.equals(c.str("pin"))) throw new Fail(403, "wrong_pin", "wrong PIN");
            c.sess.accountId = (String) a.get("accountId");
            return a;
        });
        b.op("client.checkPin", true, "accountId,pin", c -> {
            Map<String, Object> a = b.account(c.cust(), c.str("accountId") == null ? c.sess.accountId : c.str("accountId"));
            return map("accountId", a.get("accountId"), "valid", a.get("pin").equals(c.str("pin") == null ? "" : c.str("pin")));
        });
    }

    private static void setFields(Map<String, Object> a, Backend.Call c) {
        for (String f : ACCOUNT_FIELDS.split(",")) {
            if (!c.args.containsKey(f)) continue;
            Object v = c.args.get(f);
            if (f.equals("pin") && !(v.toString().isEmpty() || v.toString().matches("\\d{4}"))) {
                throw new Fail(400, "bad_pin", "a PIN is four digits");
            }
            a.put(f, v);
        }
    }

    private static Map<String, Object> registerDevice(Backend.Customer cu, Backend.Sess s, Map<String, Object> d, Backend.Call c) {
        String id = String.valueOf(d.getOrDefault("uuid", d.getOrDefault("mac", "dev-" + cu.devices.size())));
        Map<String, Object> dev = map("deviceId", id, "deviceName", d.getOrDefault("deviceName", "TV"),
                "deviceType", d.getOrDefault("mscsDeviceType", d.getOrDefault("deviceType", "stationary")),
                "mac", d.getOrDefault("mac", ""), "ipAddress", c.base.replaceAll("^https?://|:\\d+$", ""));
        if (cu.devices.put(id, dev) == null) Backend.notify(cu.messages, cu, id, map("name", "connected", "payload", map("deviceId", id)));
        s.deviceId = id;
        return dev;
    }

    private static Map<String, Object> session(Backend b, Backend.Call c) {
        List<Object> endpoints = new ArrayList<>();
        for (String id : List.of("edge", "prm", "prmv4", "mscs", "rs", "epgCache", "recommendations", "widevine")) {
            endpoints.add(map("id", id, "baseHttpsUrl", c.base + "/api/" + id, "parameters", map()));
        }
        endpoints.add(map("id", "imagesvc", "baseHttpsUrl", c.base + "/img", "parameters", map()));
        endpoints.add(map("id", "analytics", "baseHttpsUrl", c.base + "/api/analytics",
                "parameters", map("frequency", 1, "privateKey", b.seed.get("analyticsPrivateKey"), "numEvent", 20)));
        return map("token", c.token, "customerId", c.cust().id(), "accountId", c.sess.accountId, "deviceId", c.sess.deviceId,
                "serverVersion", "1.0.0", "reverseEpg", b.seed.get("reverseEpgDays"), "futureEpg", b.seed.get("futureEpgDays"),
                "quotaWarningThreshold", b.seed.get("quotaWarningThreshold"), "limitAutoPlayEpisodesCount", 3,
                "limitAutoPlayTime", 10800, "systemEnabledPPV", c.cust().seed.get("enablePPV"),
                "imagesCacheTimestamp", BackendServer.START / 1000, "endpoints", endpoints);
    }

    private static List<Object> ids(Object list) {
        List<Object> out = new ArrayList<>();
        for (Object o : (List<Object>) list) out.add(map("id", o));
        return out;
    }

    /** The customer: one subscribed service per feature (named as ServicePackage.Feature), its packages, flags, tokens. */
    private static Map<String, Object> customer(Backend.Call c) {
        Map<String, Object> s = c.cust().seed;
        List<Object> services = new ArrayList<>();
        for (Object f : (List<Object>) s.get("features")) services.add(map("id", "srv-" + f.toString().toLowerCase(), "name", f));
        return map("customerId", s.get("customerId"), "name", s.get("name"), "subscribedServices", services,
                "subscribedServicePackages", ids(s.get("servicePackages")), "channelPackages", ids(s.get("channelPackages")),
                "svodPackages", ids(s.get("svodPackages")), "enableVOD", s.get("enableVOD"), "enablePPV", s.get("enablePPV"),
                "parentalControlOn", s.get("parentalControlOn"), "currencySymbol", s.get("currencySymbol"),
                "currencyPrefixed", s.get("currencyPrefixed"), "localizationId", s.get("localizationId"),
                "localizationName", s.get("localizationName"), "userAddress", s.get("userAddress"),
                "tokens", map("images", Backend.md5(s.get("customerId") + "images" + now() / DAY)), "refreshAfter", (now() / DAY + 1) * DAY);
    }

    // ---- navigation, pages, settings ----------------------------------------------------------------------------

    private static Map<String, Object> findById(List<Object> items, String id, String what) {
        for (Object o : items) if (id.equals(((Map<String, Object>) o).get("id"))) return (Map<String, Object>) o;
        throw new Fail(404, "not_found", "no " + what + " " + id);
    }

    private static void navigation(Backend b) {
        b.op("content.root", false, "", c -> List.of(
                map("id", "root-live", "type", "LIVE_TV", "name", map("en", "Live TV"), "children", "collection://epg.channels"),
                map("id", "root-vod", "type", "VOD", "name", map("en", "On Demand"), "children", "collection://vod.catalog"),
                map("id", "root-rec", "type", "RECORDINGS", "name", map("en", "Recordings"), "children", "collection://recordings.allRecordings")));
        b.op("edge-cache.getNavPanel", false, "", c -> b.seed.get("navPanel"));
        b.op("edge-cache.getConfigurablePages", false, "", c -> seedList(b, "pages"));
        b.op("edge-cache.getPage", false, "id", c -> findById(seedList(b, "pages"), c.need("id"), "page"));
        b.op("edge-cache.getStripe", false, "id", c -> {
            for (Object p : seedList(b, "pages")) {
                for (Object s : (List<Object>) ((Map<String, Object>) p).get("slots")) {
                    if (c.need("id").equals(((Map<String, Object>) s).get("id"))) return s;
                }
            }
            throw new Fail(404, "not_found", "no stripe " + c.str("id"));
        });
        b.op("edge-cache.getExternalAppConfig", false, "", c -> {
            List<Object> out = new ArrayList<>();
            for (Object o : seedList(b, "externalApps")) {
                Map<String, Object> a = new LinkedHashMap<>((Map<String, Object>) o);
                a.put("image", Backend.image(c, (String) a.get("image")));
                out.add(a);
            }
            return out;
        });
        b.op("edge-cache.getQualityLevels", false, "", c -> seedList(b, "qualityLevels"));
        b.op("edge-cache.getThinkStuff", false, "", c -> b.seed.get("thinkStuff"));
        b.op("edge.filters", false, "tags,offset,limit,restricted", c -> {
            List<String> tags = new ArrayList<>();
            for (Object t : c.list("tags")) tags.add(t.toString());
            List<Object> match = new ArrayList<>();
            for (Map<String, Object> v : b.vod.values()) {
                boolean top = "movie".equals(v.get("kind")) || "series".equals(v.get("kind"));
                if (top && (tags.isEmpty() || tags.contains(v.get("genre")) || tags.contains(v.get("kind")) || tags.contains(String.valueOf(v.get("year"))))) {
                    if (!c.bool("restricted", false) || num(v.get("rating"), 0) <= b.ratingLimit(c)) match.add(b.vodJson(c, v));
                }
            }
            return map("filters", seedList(b, "filters"), "items", page(c, match), "total", match.size());
        });
    }

    // ---- channels, lists, EPG -----------------------------------------------------------------------------------

    private static void epg(Backend b) {
        b.op("epg.channels", false, "page,size,restricted,showAdultContent,channelTypes,contentType", c -> {
            String types = c.str("channelTypes");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> ch : b.visibleChannels(c.bool("showAdultContent", false) && !c.bool("restricted", false))) {
                if (types == null || Arrays.asList(types.split(",")).contains(ch.get("channelType"))) out.add(b.channelJson(c, ch));
            }
            return page(c, out);
        });
        b.op("epg.channel", false, "channelId", c -> b.channelJson(c, b.channel(c.need("channelId"))));
        b.op("epg.schedule", false, "channelId,start,end,showAdultContent", c -> {
            long start = c.lng("start", now());
            long end = c.lng("end", start + 6 * 60 * MIN);
            if (end <= start || end - start > 15 * DAY) throw new Fail(400, "bad_window", "end must follow start within 15 days");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> ch : scheduleChannels(b, c)) out.addAll(b.airings(c, ch, start, end));
            return out;
        });
        b.op("epg.current", false, "channelId,showAdultContent", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> ch : scheduleChannels(b, c)) out.addAll(b.airings(c, ch, now(), now() + 1));
            return out;
        });
        b.op("epg.program", false, "id", c -> b.programById(c, c.need("id")));
        b.op("epg.programs", true, "ids", c -> {
            List<Object> out = new ArrayList<>();
            for (Object id : c.list("ids")) {
                String s = id.toString();
                out.add(b.programById(c, s.contains("id=") ? s.substring(s.indexOf("id=") + 3) : s));
            }
            return out;
        });
        b.op("epg.catchup", false, "page,size", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> ch : b.visibleChannels(false)) {
                for (Map<String, Object> p : b.airings(c, ch, now() - DAY, now())) if (p.get("resources") != null && num(p.get("endDateTime"), 0) <= now()) out.add(p);
            }
            out.sort((x, y) -> Long.compare(num(y.get("startDateTime"), 0), num(x.get("startDateTime"), 0)));
            return page(c, out);
        });
        b.op("favorites.labels", false, "", c -> {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) c.cust().seed.get("channelLists")) {
                Map<String, Object> l = (Map<String, Object>) o;
                out.add(map("type", "CHANNEL", "id", l.get("id"), "name", l.get("name"),
                        "children", "collection://favorites.channelList?id=" + l.get("id")));
            }
            return out;
        });
        b.op("favorites.channelList", false, "id,page,size", c -> {
            Map<String, Object> l = findById((List<Object>) c.cust().seed.get("channelLists"), c.need("id"), "channel list");
            List<Object> out = new ArrayList<>();
            for (Object id : (List<Object>) l.get("channels")) out.add(b.channelJson(c, b.channel((String) id)));
            return page(c, out);
        });
    }

    private static List<Map<String, Object>> scheduleChannels(Backend b, Backend.Call c) {
        if (c.str("channelId") == null) return b.visibleChannels(c.bool("showAdultContent", false));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : c.list("channelId")) out.add(b.channel(id.toString()));
        return out;
    }

    // ---- VOD ----------------------------------------------------------------------------------------------------

    private static void vod(Backend b) {
        b.op("vod.catalog", false, "kind,genre,rentable,page,size,restricted", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> v : b.vod.values()) {
                boolean top = "movie".equals(v.get("kind")) || "series".equals(v.get("kind"));
                boolean rentable = v.get("price") instanceof Number n && n.doubleValue() > 0;
                if (!top || c.str("kind") != null && !c.str("kind").equals(v.get("kind"))) continue;
                if (c.str("genre") != null && !c.str("genre").equals(v.get("genre")) || c.str("rentable") != null && c.bool("rentable", false) != rentable) continue;
                if (c.bool("restricted", false) && num(v.get("rating"), 0) > b.ratingLimit(c)) continue;
                out.add(b.vodJson(c, v));
            }
            return page(c, out);
        });
        b.op("vod.asset", false, "id", c -> b.vodJson(c, b.vodItem(c.need("id"))));
        b.op("content.details", false, "id", c -> b.anyContent(c, c.need("id")));
        b.op("vod.series", false, "id", c -> {
            Map<String, Object> series = b.vodItem(c.need("id"));
            if (!"series".equals(series.get("kind"))) throw new Fail(404, "not_found", "no series " + c.str("id"));
            List<Object> seasons = new ArrayList<>();
            for (String sid : b.childIds(series)) seasons.add(b.vodJson(c, b.vodItem(sid)));
            return map("content", seasons, "series", map("id", series.get("id"), "suggIdx", b.suggIdx(c, series)));
        });
        b.op("vod.season", false, "id,page,size", c -> {
            String sid = c.need("id");
            if (!"season".equals(b.vodItem(sid).get("kind"))) throw new Fail(404, "not_found", "no season " + sid);
            List<Object> out = new ArrayList<>();
            for (String eid : b.childIds(b.vodItem(sid))) out.add(b.vodJson(c, b.vodItem(eid)));
            return page(c, out);
        });
        b.op("vod.trailer", false, "id", c -> {
            String tid = (String) b.vodItem(c.need("id")).get("trailer");
            if (tid == null) throw new Fail(404, "not_found", "no trailer for " + c.str("id"));
            return b.trailer(c, tid);
        });
        b.op("vod.similar", false, "id,size", c -> {
            Map<String, Object> v = b.vodItem(c.need("id"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> o : b.vod.values()) {
                boolean top = "movie".equals(o.get("kind")) || "series".equals(o.get("kind"));
                if (top && o != v && o.get("genre").equals(v.get("genre"))) out.add(b.vodJson(c, o));
            }
            return page(c, out);
        });
        b.op("vod.purchase", true, "id,pin", c -> {
            Map<String, Object> v = b.vodItem(c.need("id"));
            Map<String, Object> acc = b.account(c.cust(), c.sess.accountId);
            String pin = (String) (acc.get("pin").toString().isEmpty() ? b.primary(c.cust()) : acc).get("pin");
            if (!pin.equals(c.str("pin"))) throw new Fail(403, "wrong_pin", "wrong PIN");
            if (!(v.get("price") instanceof Number n) || n.doubleValue() <= 0) throw new Fail(409, "not_for_sale", "nothing to buy");
            if (!b.paid.contains(v.get("id"))) throw new Fail(402, "payment_required", "the payment was not accepted", map("returnCode", 1304));
            c.cust().rentals.put((String) v.get("id"), now() + num(v.get("rentHours"), 48) * 60 * MIN);
            return b.vodJson(c, v);
        });
        b.op("purchase.subscribe", true, "id,pin", c -> {
            b.checkPrimaryPin(c.cust(), c.str("pin"));
            String id = c.need("id");
            if (!b.paid.contains(id)) throw new Fail(402, "payment_required", "the payment was not accepted");
            List<Object> packages = (List<Object>) c.cust().seed.get("svodPackages");
            if (!packages.contains(id)) packages.add(id);
            return customer(c);
        });
        b.op("search.query", false, "q,type,page,size,showAdultContent", b::search);
    }

    // ---- favorites, bookmarks, watched --------------------------------------------------------------------------

    private static void user(Backend b) {
        b.op("user.favorites", false, "page,size", c -> {
            List<Object> out = new ArrayList<>();
            for (String id : b.favorites(c)) out.add(b.anyContent(c, id));
            return page(c, out);
        });
        b.op("user.addFavorite", true, "id", c -> {
            b.anyContent(c, c.need("id"));
            return map("success", b.favorites(c).add(c.need("id")));
        });
        b.op("user.removeFavorite", true, "id", c -> map("success", b.favorites(c).remove(c.need("id"))));
        b.op("user.bookmark", true, "type,id,position", c -> {
            Map<String, Object> item = b.anyContent(c, c.need("id"));
            long duration = num(item.get("duration"), 0);
            long pos = c.lng("position", 0);
            if (pos < 0 || duration > 0 && pos > duration) throw new Fail(400, "bad_position", "position outside the content");
            Map<String, Object> bm = b.bookmarks(c).computeIfAbsent(c.need("id"), k -> map("complete", false));
            bm.put("type", c.str("type"));
            bm.put("position", pos);
            bm.put("updated", now());
            return bm;
        });
        b.op("user.watched", true, "id,duration,complete", c -> {
            b.anyContent(c, c.need("id"));
            Map<String, Object> bm = b.bookmarks(c).computeIfAbsent(c.need("id"), k -> map("position", 0L));
            bm.put("complete", c.bool("complete", true));
            bm.put("watchedDuration", c.lng("duration", 0));
            bm.put("updated", now());
            return bm;
        });
        b.op("user.continueWatching", false, "page,size", c -> {
            List<Map.Entry<String, Map<String, Object>>> open = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : b.bookmarks(c).entrySet()) {
                if (b.vod.containsKey(e.getKey()) && !Boolean.TRUE.equals(e.getValue().get("complete"))
                        && num(e.getValue().get("position"), 0) > 0) open.add(e);
            }
            open.sort((x, y) -> Long.compare(num(y.getValue().get("updated"), 0), num(x.getValue().get("updated"), 0)));
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : open) out.add(b.anyContent(c, e.getKey()));
            return page(c, out);
        });
    }

    // ---- recordings ---------------------------------------------------------------------------------------------

    private static void recordings(Backend b) {
        b.op("rs.listRecordings", false, "page,size", c -> page(c, Recordings.recorded(b, c)));
        b.op("rs.listTasks", false, "page,size", c -> page(c, Recordings.tasks(b, c)));
        b.op("rs.listSchedules", false, "page,size", c -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : new ArrayList<>(c.cust().schedules)) out.add(Recordings.schedule(b, c, s));
            return page(c, out);
        });
        b.op("rs.findSchedule", false, "programid,seriesid,startdatetime,channelid", c -> Recordings.find(b, c));
        b.op("rs.scheduleSingleRecording", true, "programId,recordingTasks", c -> Recordings.scheduleSingle(b, c));
        b.op("rs.scheduleSeriesRecording", true, "seriesId,persistedRecordings,matchingEpisodeType,matchingChannelIds",
                c -> Recordings.scheduleSeries(b, c));
        b.op("rs.deleteSchedule", true, "scheduleId", c -> Recordings.deleteSchedule(b, c));
        b.op("rs.editTask", true, "state,scheduleId,taskId", c -> Recordings.editTask(b, c));
        b.op("rs.stopRecording", true, "taskId", c -> Recordings.stop(b, c));
        b.op("rs.deleteRecording", true, "assetId", c -> Recordings.delete(b, c));
        b.op("rs.protectRecording", true, "lockAsset,assetId", c -> Recordings.protect(b, c));
        b.op("rs.getQuota", false, "", c -> map("total", Recordings.total(c), "used", Math.min(Recordings.used(b, c), Recordings.total(c)), "unit", "seconds"));
        b.op("rs.status", false, "", c -> map("status", "OK", "recordings", Recordings.recorded(b, c).size(),
                "tasks", Recordings.tasks(b, c).size(), "schedules", c.cust().schedules.size()));
        b.op("recordings.allRecordings", false, "page,size", c -> Recordings.items(b, c, "all"));
        b.op("recordings.singleRecordings", false, "page,size", c -> Recordings.items(b, c, "single"));
        b.op("recordings.seasonRecordings", false, "page,size", c -> Recordings.items(b, c, "season"));
    }

    // ---- pay-per-view and its ASQ rows --------------------------------------------------------------------------

    private static String[] row(int n) {
        String[] r = new String[n];
        Arrays.fill(r, "");
        return r;
    }

    private static void ppv(Backend b) {
        b.op("asq.request", false, "id", c -> {
            Backend.Customer cu = c.cust();
            List<Object> rows = new ArrayList<>();
            switch (c.need("id")) {
                case "GetGlobalInfo" -> {
                    String[] r = row(27);
                    r[0] = cu.id();
                    r[26] = Boolean.TRUE.equals(cu.seed.get("enablePPV")) ? "Y" : "N";
                    rows.add(List.of(r));
                }
                case "GetChannelRecords" -> {
                    for (Map<String, Object> ch : b.channels.values()) {
                        String[] r = row(25);
                        Map<String, Object> p = (Map<String, Object>) ch.getOrDefault("ppv", map());
                        r[0] = (String) ch.get("number");
                        r[1] = "PPV".equals(ch.get("channelType")) ? "PPV" : "LIVE";
                        r[2] = (String) ch.get("callSign");
                        r[3] = (String) ch.get("name");
                        r[5] = String.valueOf(p.getOrDefault("previewMinutes", ""));
                        r[6] = String.valueOf(p.getOrDefault("impulseMinutes", ""));
                        r[7] = String.valueOf(p.getOrDefault("previewMode", ""));
                        r[24] = (String) ch.get("channelId");
                        rows.add(List.of(r));
                    }
                }
                case "GetBoughtPPV" -> {
                    for (Map<String, Object> p : cu.ppv) {
                        rows.add(List.of(String.valueOf(p.get("channelNum")), String.valueOf(p.get("airDatetime")),
                                String.valueOf(p.get("duration")), String.valueOf(p.get("rentId")), String.valueOf(p.get("transactionId")),
                                Boolean.TRUE.equals(p.get("played")) ? "Y" : "N", String.valueOf(p.get("contentId")), String.valueOf(p.get("price"))));
                    }
                }
                default -> throw new Fail(404, "unknown_asq", "no ASQ " + c.str("id"));
            }
            return map("status", "OK", "rows", rows);
        });
        b.op("ppv.purchase", true, "contentId,price,channelNum,airDatetime", c -> {
            Map<String, Object> p = b.programById(c, c.need("contentId"));
            Map<String, Object> ch = b.channel((String) p.get("channelId"));
            if (!"PPV".equals(ch.get("channelType"))) throw new Fail(409, "not_ppv", "not a pay-per-view event");
            if (num(p.get("endDateTime"), 0) <= now()) throw new Fail(409, "event_ended", "the event has ended");
            Backend.Customer cu = c.cust();
            for (Map<String, Object> e : cu.ppv) if (e.get("contentId").equals(p.get("id"))) throw new Fail(409, "already_bought", "already bought");
            long active = cu.ppv.stream().filter(e -> num(e.get("end"), 0) > now()).count();
            if (active >= num(cu.seed.get("ppvLimit"), 3)) throw new Fail(409, "limit_exceeded", "pay-per-view limit reached");
            if (!b.paid.contains(p.get("id"))) throw new Fail(402, "payment_required", "the payment was not accepted");
            long rentId = b.seq.incrementAndGet();
            cu.ppv.add(map("contentId", p.get("id"), "rentId", rentId, "transactionId", "tx-" + rentId,
                    "channelNum", ch.get("number"), "airDatetime", num(p.get("startDateTime"), 0) / 1000,
                    "duration", p.get("duration"), "end", p.get("endDateTime"), "price", ch.get("price")));
            return map("purchaseResult", map("airDatetime", num(p.get("startDateTime"), 0) / 1000, "rentId", rentId,
                    "content", p.get("title"), "share", false));
        });
        b.op("ppv.cancel", true, "contentId,rentId", c -> {
            String rentId = c.need("rentId");
            Map<String, Object> e = null;
            for (Map<String, Object> p : c.cust().ppv) if (String.valueOf(p.get("rentId")).equals(rentId)) e = p;
            if (e == null) throw new Fail(404, "not_found", "no purchase " + c.str("rentId"));
            if (num(e.get("airDatetime"), 0) * 1000 <= now()) throw new Fail(409, "event_started", "the event has started");
            c.cust().ppv.remove(e);
            return map("rentId", e.get("rentId"), "cancelled", true);
        });
    }

    /** prm.playback: the stream of a channel, program, VOD title, recording or trailer, once rights and limits allow it. */
    private static Map<String, Object> playback(Backend b, Backend.Call c) {
        String id = c.need("id");
        Backend.Customer cu = c.cust();
        boolean trailer = ((Map<String, Object>) b.seed.get("trailers")).containsKey(id);
        Map<String, Object> item = b.anyContent(c, id);
        String type = String.valueOf(item.get("contentType"));
        if (type.equals("TV_CHANNEL")) {
            Map<String, Object> ch = b.channel(id);
            if (!b.entitled(cu, ch)) throw new Fail(403, "not_entitled", "the channel is not in the customer's packages", map("returnCode", 463));
            if ("PPV".equals(ch.get("channelType"))) {
                Map<String, Object> now = b.airings(c, ch, now(), now() + 1).get(0);
                Map<String, Object> bought = null;
                for (Map<String, Object> p : cu.ppv) if (p.get("contentId").equals(now.get("id"))) bought = p;
                // an event not bought plays for the channel's free preview from its start, then it must be bought
                long preview = num(((Map<String, Object>) ch.getOrDefault("ppv", map())).get("previewMinutes"), 0) * 60_000;
                if (bought == null && now() - num(now.get("startDateTime"), 0) >= preview) throw new Fail(402, "payment_required", "the event is not bought");
                if (bought != null) bought.put("played", true);
            }
        } else if (type.equals("TV_SCHEDULE") && item.get("resources") == null) {
            throw new Fail(409, "not_available", "the program cannot be played");
        } else if (type.equals("SEASON") || type.equals("VOD_SERIES")) {
            throw new Fail(409, "not_playable", "play an episode");
        } else if (item.get("resources") == null || item.get("price") instanceof Number n && n.doubleValue() > 0 && !Boolean.TRUE.equals(item.get("purchased"))) {
            throw new Fail(402, "payment_required", "the title is not bought");
        }
        long limit = num(cu.seed.get("maxStreams"), 2);
        List<Object> playing = playingOverLimit(cu, c, limit);
        String sessionId = "ps-" + b.seq.incrementAndGet();
        Object url = ((Map<String, Object>) ((List<Object>) item.get("resources")).get(0)).get("url");
        if (playing != null) {
            // past the limit the stream is registered refused: its media answers 403, prm.status tells why
            cu.refused.put(sessionId, map("streamLimit", limit, "devicesCurrentlyPlaying", playing));
            url = url + "?session=" + sessionId;
        } else {
            cu.streams.put(sessionId, map("deviceId", c.sess.deviceId, "contentId", id, "title", item.get("title"), "started", now()));
        }
        boolean ad = type.equals("ASSET") && !trailer;
        boolean record = type.equals("SINGLE_RECORDING");
        return map("sessionId", sessionId, "url", url, "protocol", "HLS", "encryption", "None",
                "padIn", record ? 60 : 0, "padOut", record ? 120 : 0, "vastUrl", ad ? c.base + "/vast/" + Backend.enc(id) + ".xml" : "");
    }

    /**
     * Makes room for the device's stream, whose earlier one goes (one stream a device): null while the account plays
     * fewer streams than its limit, else the devices that play them ("device: title").
     */
    private static List<Object> playingOverLimit(Backend.Customer cu, Backend.Call c, long limit) {
        cu.streams.values().removeIf(s -> c.sess.deviceId != null && c.sess.deviceId.equals(s.get("deviceId")));
        if (cu.streams.size() < limit) return null;
        List<Object> playing = new ArrayList<>();
        for (Map<String, Object> st : cu.streams.values()) {
            Map<String, Object> dev = cu.devices.get(String.valueOf(st.get("deviceId")));
            playing.add(map("id", st.get("deviceId"), "title", (dev != null ? dev.get("deviceName") : st.get("deviceId")) + ": " + st.get("title")));
        }
        return playing;
    }

    /**
     * tracking.requestStream (old stream management, without a PRM): the device's one stream, granted while the
     * account plays fewer streams than its limit; else the limit and the devices that play.
     */
    private static Map<String, Object> trackStream(Backend b, Backend.Call c) {
        Backend.Customer cu = c.cust();
        String url = c.need("url");
        long limit = num(cu.seed.get("maxStreams"), 2);
        List<Object> playing = playingOverLimit(cu, c, limit);
        if (playing != null) {
            return map("granted", false, "limit", limit, "devices", playing);
        }
        String streamId = "ts-" + b.seq.incrementAndGet();
        cu.streams.put(streamId, map("deviceId", c.sess.deviceId, "url", url, "title", url, "position", c.lng("position", 0),
                "duration", c.lng("duration", 0), "paused", c.bool("paused", false), "started", now()));
        return map("granted", true, "streamId", streamId, "limit", limit);
    }

    /** The entity that a write of the device changes, which the customer's other devices hear as an M11 change. */
    private static final Map<String, String> CHANGED_ENTITY = Map.ofEntries(
            Map.entry("user.bookmark", "Bookmark"), Map.entry("user.watched", "Bookmark"),
            Map.entry("user.addFavorite", "Favorite"), Map.entry("user.removeFavorite", "Favorite"),
            Map.entry("client.addAccount", "Profile"), Map.entry("client.updateAccount", "Profile"),
            Map.entry("client.removeAccount", "Profile"), Map.entry("client.device", "UserDevice"),
            Map.entry("rs.scheduleSingleRecording", "RecordingSchedule"), Map.entry("rs.scheduleSeriesRecording", "RecordingSchedule"),
            Map.entry("rs.deleteSchedule", "RecordingSchedule"), Map.entry("rs.editTask", "RecordingSchedule"),
            Map.entry("rs.stopRecording", "Recording"), Map.entry("rs.deleteRecording", "Recording"),
            Map.entry("rs.protectRecording", "Recording"));

    /**
     * After a write: the customer's other devices get the change ({entity, entityId, contentId, action}) through the
     * SDK's "changes" subscription.
     */
    static void changed(Backend b, String op, Backend.Call c) {
        String entity = CHANGED_ENTITY.get(op);
        if (entity == null) return;
        String contentId = c.str("id") != null ? c.str("id") : c.str("assetId") != null ? c.str("assetId") : c.str("programId");
        String entityId = entity.equals("UserDevice") ? c.sess.deviceId : entity.equals("Profile") ? c.str("accountId") : contentId;
        Map<String, Object> change = map("entity", entity, "entityId", entityId, "action", op);
        if (contentId != null) change.put("contentId", contentId);
        Backend.notify(c.cust().changes, c.cust(), c.sess.deviceId, change);
    }

    // ---- highlights, playback rights, multiscreen, analytics ----------------------------------------------------

    /** A highlight of the program: SmartHighlightHome plays its "stream" and shows its "name". */
    private static Map<String, Object> clip(Backend.Call c, Map<String, Object> p, String suffix, String title, long offset, long duration) {
        String id = p.get("id") + suffix;
        return map("id", id, "title", title, "name", title, "startOffset", offset, "duration", duration,
                "stream", c.base + "/media/" + id + ".m3u8");
    }

    private static void services(Backend b) {
        b.op("highlights.get", false, "programId", c -> {
            Map<String, Object> p = b.programById(c, c.need("programId"));
            if (!"Sports".equals(p.get("genre"))) throw new Fail(404, "not_found", "no highlights for " + p.get("id"));
            long start = num(p.get("startDateTime"), 0);
            long played = Math.min(now(), num(p.get("endDateTime"), 0)) - start;
            List<Object> plays = new ArrayList<>();
            List<Object> recaps = new ArrayList<>();
            for (long t = 0; t <= played; t += 10 * MIN) plays.add(clip(c, p, "-p" + t / MIN, "Play at " + t / MIN + "'", Math.max(0, t / 1000 - 30), 60));
            for (long t = 45 * MIN; t <= played; t += 45 * MIN) recaps.add(clip(c, p, "-r" + t / MIN, "Recap to " + t / MIN + "'", (t - 45 * MIN) / 1000, 180));
            return map("programId", p.get("id"), "title", p.get("title"), "isEncrypted", false, "usePRMForSHL", false,
                    "posterHorizontal", p.get("image"), "streamUrl", c.base + "/media/" + p.get("id") + ".m3u8",
                    "gameRecapItems", recaps, "playersItems", List.of(), "playsItems", plays);
        });
        b.op("prm.playback", true, "id,playerType", c -> playback(b, c));
        b.op("prm.release", true, "sessionId", c -> map("released", c.cust().streams.remove(c.need("sessionId")) != null));
        b.op("tracking.requestStream", true, "url,position,duration,paused", c -> trackStream(b, c));
        b.op("tracking.releaseStream", true, "streamId,position,playTime,playCount", c -> {
            Map<String, Object> s = c.cust().streams.remove(c.need("streamId"));
            if (s != null) c.cust().viewing.add(map("deviceId", s.get("deviceId"), "url", s.get("url"), "position", c.lng("position", 0),
                    "playTime", c.lng("playTime", 0), "playCount", c.lng("playCount", 0), "ended", now()));
            return map("released", s != null);
        });
        b.op("prm.status", false, "sessionId,id,error", c -> {
            Map<String, Object> refused = c.cust().refused.get(c.need("sessionId"));
            if (refused != null) throw new Fail(409, "too_many_streams", "the account's stream limit is reached", refused);
            Map<String, Object> st = c.cust().streams.get(c.need("sessionId"));
            if (st == null) throw new Fail(404, "not_registered", "the stream's registration expired");
            return map("sessionId", c.str("sessionId"), "contentId", st.get("contentId"), "active", true);
        });
        b.op("mscs.list", false, "", c -> new ArrayList<>(c.cust().devices.values()));
        b.op("mscs.write", true, "payload,receiverDeviceId", c -> {
            String to = c.need("receiverDeviceId");
            if (!c.cust().devices.containsKey(to)) throw new Fail(404, "not_found", "no device " + to);
            Object payload = c.args.get("payload");
            if (payload instanceof String text && text.startsWith("{")) payload = Json.parse(text);
            Map<String, Object> command = map("type", "MultiScreen", "code", 200.0, "from", c.sess.deviceId, "payload", payload);
            c.cust().mscsQueue.computeIfAbsent(to, k -> new ArrayList<>()).add(command);
            c.cust().messages.computeIfAbsent(to, k -> new ArrayList<>()).add(map("name", "message", "payload", command));
            return map("queued", true);
        });
        b.op("client.changes", false, "", c -> Backend.next(c.cust().changes, c.sess.deviceId));
        b.op("client.messages", false, "", c -> Backend.next(c.cust().messages, c.sess.deviceId));
        b.op("mscs.read", false, "deviceId", c -> {
            List<Map<String, Object>> q = c.cust().mscsQueue.remove(c.str("deviceId") == null ? c.sess.deviceId : c.str("deviceId"));
            return q == null ? List.of() : q;
        });
        b.op("mscs.unregister", true, "deviceId", c -> {
            String id = c.str("deviceId") == null ? c.sess.deviceId : c.str("deviceId");
            c.cust().mscsQueue.remove(id);
            boolean known = c.cust().devices.remove(id) != null;
            if (known) Backend.notify(c.cust().messages, c.cust(), id, map("name", "disconnected", "payload", map("deviceId", id)));
            return map("unregistered", known);
        });
        b.op("analytics.getUUID", false, "", c -> now() / 1000);
        b.op("analytics.ingest", true, "token,chk,subSystemTypeId,events", c -> {
            String token = c.need("token");
            if (!Backend.md5(b.seed.get("analyticsPrivateKey") + token).equals(c.str("chk"))) throw new Fail(403, "bad_checksum", "checksum mismatch");
            if (Math.abs(now() / 1000 - Long.parseLong(token)) > 24 * 3600) throw new Fail(403, "stale_token", "token too old");
            for (Object e : c.list("events")) {
                if (!(e instanceof Map)) throw new Fail(400, "bad_event", "events are objects");
                Map<String, Object> ev = new LinkedHashMap<>((Map<String, Object>) e);
                ev.put("customerId", c.cust().id());
                ev.put("subSystemTypeId", c.str("subSystemTypeId"));
                b.analytics.add(ev);
            }
            return now() / 1000;
        });
    }
}
