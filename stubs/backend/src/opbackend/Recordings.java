// Stand-in for the operator's backend (see stubs/backend/README.md): network recordings (schedules, tasks, assets, quota).
package opbackend;

import static opbackend.Backend.map;
import static opbackend.Backend.now;
import static opbackend.Backend.num;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A schedule records one airing (single) or every airing of a series on its channels for the coming week (series); each
 * airing is a task. A task is SCHEDULED before its start, ONGOING while it airs and a recorded asset after its end (or
 * after a stop). Quota counts the time of every task that is not deleted or disabled, recorded or reserved. The
 * recordings of an account with isRecordPrivate are seen by that account only.
 */
@SuppressWarnings("unchecked")
final class Recordings {
    private Recordings() {}

    static final long LOOKAHEAD = 7 * Backend.DAY;

    /** The customer's tasks that still stand, after series schedules took in their new airings. */
    static List<Backend.Task> visible(Backend b, Backend.Call c) {
        Backend.Customer cu = c.cust();
        for (Map<String, Object> s : cu.schedules) {
            if ("SERIES_SCHEDULE".equals(s.get("type"))) expandSeries(b, c, s);
        }
        Set<String> hidden = new HashSet<>();
        for (Map<String, Object> s : cu.schedules) {
            Object owner = s.get("accountId");
            for (Map<String, Object> a : cu.accounts) {
                if (a.get("accountId").equals(owner) && !owner.equals(c.sess.accountId) && Boolean.TRUE.equals(a.get("isRecordPrivate"))) {
                    hidden.add((String) s.get("id"));
                }
            }
        }
        List<Backend.Task> out = new ArrayList<>();
        for (Backend.Task t : cu.tasks) if (!t.deleted && !hidden.contains(t.scheduleId)) out.add(t);
        out.sort(Comparator.comparingLong(t -> t.start));
        return out;
    }

    private static void expandSeries(Backend b, Backend.Call c, Map<String, Object> s) {
        Backend.Customer cu = c.cust();
        Set<String> have = new HashSet<>();
        Set<Object> episodes = new HashSet<>();
        for (Backend.Task t : cu.tasks) {
            if (s.get("id").equals(t.scheduleId)) {
                have.add((String) t.program.get("id"));
                episodes.add(t.program.get("episodeNumber"));
            }
        }
        List<Object> chIds = (List<Object>) s.get("matchingChannelIds");
        long from = Math.max(num(s.get("created"), 0), now() - Backend.DAY);
        for (Map<String, Object> ch : b.channels.values()) {
            if (!Boolean.TRUE.equals(ch.get("ndvrEnabled")) || (!chIds.isEmpty() && !chIds.contains(ch.get("channelId")))) continue;
            for (Map<String, Object> p : b.airings(c, ch, from, now() + LOOKAHEAD)) {
                if (!s.get("seriesId").equals(p.get("seriesId")) || num(p.get("endDateTime"), 0) <= num(s.get("created"), 0)) continue;
                if (have.contains(p.get("id")) || ((List<Object>) s.get("excludedEpisodes")).contains(p.get("id"))) continue;
                if ("FIRST_RUN".equals(s.get("matchingEpisodeType")) && !episodes.add(p.get("episodeNumber"))) continue;
                addTask(b, cu, (String) s.get("id"), p);
                have.add((String) p.get("id"));
            }
        }
        long keep = num(s.get("persistedRecordings"), 0);
        if (keep > 0) {
            List<Backend.Task> done = new ArrayList<>();
            for (Backend.Task t : cu.tasks) if (!t.deleted && s.get("id").equals(t.scheduleId) && t.end <= now()) done.add(t);
            done.sort(Comparator.comparingLong((Backend.Task t) -> t.start).reversed());
            for (int i = (int) keep; i < done.size(); i++) if (!done.get(i).lock) done.get(i).deleted = true;
        }
    }

    private static Backend.Task addTask(Backend b, Backend.Customer cu, String scheduleId, Map<String, Object> p) {
        Backend.Task t = new Backend.Task();
        t.start = num(p.get("startDateTime"), 0);
        t.end = num(p.get("endDateTime"), 0);
        t.id = b.seq.incrementAndGet() + "_" + t.start;
        t.scheduleId = scheduleId;
        t.program = p;
        cu.tasks.add(t);
        return t;
    }

    /** A task's state as rs.editTask sets it, or ONGOING while it records (ScheduleStatusTransformation reads it). */
    static String state(Backend.Task t) {
        if (!t.enabled) return "TASK_DISABLED";
        if (t.end <= now()) return "ASSET_FULL";
        return t.start <= now() ? "ONGOING" : "ENABLED";
    }

    private static Map<String, Object> base(Backend.Call c, Backend.Task t) {
        Map<String, Object> p = t.program;
        return map("channelId", p.get("channelId"), "programId", p.get("id"), "title", p.get("title"), "seriesId", p.get("seriesId"),
                "startDateTime", t.start, "endDateTime", t.end, "duration", (t.end - t.start) / 1000, "scheduleId", t.scheduleId,
                "taskId", t.id, "lockAsset", t.lock, "memorizedEpgId", p.get("id"), "tvScheduleId", p.get("id"));
    }

    /** An rs task: its id ends with its start in ms (TaskStartTransformation). */
    static Map<String, Object> task(Backend.Call c, Backend.Task t) {
        Map<String, Object> j = base(c, t);
        j.put("id", t.id);
        j.put("state", state(t));
        j.put("resources", List.of());
        return j;
    }

    /** An rs recorded asset (also while it records): its id is "rec-" and the task's. */
    static Map<String, Object> asset(Backend.Call c, Backend.Task t) {
        Map<String, Object> j = base(c, t);
        String id = "rec-" + t.id;
        j.put("id", id);
        j.put("programStartDateTime", num(t.program.get("startDateTime"), t.start));
        j.put("status", state(t));
        j.put("resources", List.of(Backend.resource(c.base + "/media/" + id + ".m3u8", "HLS", id)));
        return j;
    }

    /** A recording as the recordings.* lists and content.details give it: the program's keys and the recording's. */
    static Map<String, Object> recording(Backend.Call c, Backend.Task t) {
        Map<String, Object> j = new LinkedHashMap<>(t.program);
        Map<String, Object> a = asset(c, t);
        j.putAll(Backend.common("SINGLE_RECORDING", (String) a.get("id"), t.program.get("title"), t.program.get("description")));
        for (String k : List.of("status", "scheduleId", "taskId", "lockAsset", "programStartDateTime", "startDateTime", "endDateTime", "duration", "resources")) {
            j.put(k, a.get(k));
        }
        j.put("isProtected", t.lock);
        j.put("srsRecordTaskId", t.id);
        j.put("program", t.program);
        j.put("playableId", a.get("id"));
        j.put("image", Backend.image(c, (String) a.get("id")));
        return j;
    }

    static Map<String, Object> schedule(Backend b, Backend.Call c, Map<String, Object> s) {
        Map<String, Object> j = new LinkedHashMap<>(s);
        List<Object> tasks = new ArrayList<>();
        for (Backend.Task t : visible(b, c)) {
            if (!s.get("id").equals(t.scheduleId)) continue;
            tasks.add(task(c, t));
            if (!j.containsKey("program")) {
                j.put("program", t.program);
                j.put("startDateTime", t.start);
                j.putIfAbsent("channelId", t.program.get("channelId"));
            }
        }
        j.putIfAbsent("startDateTime", s.get("created"));
        j.putIfAbsent("channelId", "");
        j.put("recordingTasks", tasks);
        return j;
    }

    static long used(Backend b, Backend.Call c) {
        long used = 0;
        visible(b, c);
        for (Backend.Task t : c.cust().tasks) if (t.enabled && !t.deleted) used += t.end - t.start;
        return used / 1000;
    }

    static long total(Backend.Call c) {
        return num(c.cust().seed.get("quotaSeconds"), 36000);
    }

    private static void checkQuota(Backend b, Backend.Call c, long addSeconds) {
        if (used(b, c) + addSeconds > total(c)) throw new Fail(409, "quota_exceeded", "not enough recording space");
    }

    private static Map<String, Object> newSchedule(Backend b, Backend.Call c, String type) {
        Map<String, Object> s = map("id", "sch-" + b.seq.incrementAndGet(), "type", type, "created", now(),
                "accountId", c.sess.accountId, "excludedEpisodes", new ArrayList<>());
        c.cust().schedules.add(s);
        return s;
    }

    static Object scheduleSingle(Backend b, Backend.Call c) {
        Map<String, Object> p = b.programById(c, c.need("programId"));
        Map<String, Object> ch = b.channel((String) p.get("channelId"));
        if (!Boolean.TRUE.equals(ch.get("ndvrEnabled"))) throw new Fail(409, "not_recordable", "the channel does not record");
        if (num(p.get("endDateTime"), 0) <= now() && !Boolean.TRUE.equals(p.get("catchupEnabled"))) {
            throw new Fail(409, "program_ended", "the program has ended");
        }
        for (Backend.Task t : visible(b, c)) {
            if (t.program.get("id").equals(p.get("id"))) throw new Fail(409, "already_scheduled", "already recorded");
        }
        checkQuota(b, c, num(p.get("duration"), 0));
        Map<String, Object> s = newSchedule(b, c, "SINGLE_SCHEDULE");
        s.put("programId", p.get("id"));
        s.put("seriesId", "");
        s.put("channelId", p.get("channelId"));
        addTask(b, c.cust(), (String) s.get("id"), p);
        return schedule(b, c, s);
    }

    static Object scheduleSeries(Backend b, Backend.Call c) {
        String seriesId = c.need("seriesId");
        for (Map<String, Object> s : c.cust().schedules) {
            if (seriesId.equals(s.get("seriesId"))) throw new Fail(409, "already_scheduled", "series already recorded");
        }
        checkQuota(b, c, 0);
        Map<String, Object> s = newSchedule(b, c, "SERIES_SCHEDULE");
        s.put("seriesId", seriesId);
        s.put("programId", "");
        s.put("persistedRecordings", c.lng("persistedRecordings", -1));
        s.put("matchingEpisodeType", c.str("matchingEpisodeType") == null ? "ALL" : c.str("matchingEpisodeType"));
        s.put("matchingChannelIds", c.list("matchingChannelIds"));
        return schedule(b, c, s);
    }

    static Map<String, Object> findSchedule(Backend b, Backend.Call c, String id) {
        for (Map<String, Object> s : c.cust().schedules) if (s.get("id").equals(id)) return s;
        throw new Fail(404, "not_found", "no schedule " + id);
    }

    static Backend.Task findTask(Backend b, Backend.Call c, String taskId) {
        for (Backend.Task t : visible(b, c)) if (t.id.equals(taskId) || ("rec-" + t.id).equals(taskId)) return t;
        throw new Fail(404, "not_found", "no recording " + taskId);
    }

    /** rs.findSchedule: the schedule that records this program (by id) or this series, with its task for the airing. */
    static Object find(Backend b, Backend.Call c) {
        String programId = c.str("programid");
        String seriesId = c.str("seriesid");
        if (programId == null && seriesId == null) throw new Fail(400, "missing_argument", "programid or seriesid is required");
        for (Backend.Task t : visible(b, c)) {
            Map<String, Object> s = findSchedule(b, c, t.scheduleId);
            boolean match = programId != null && programId.equals(t.program.get("id"))
                    || seriesId != null && seriesId.equals(s.get("seriesId"));
            if (match) {
                Map<String, Object> j = schedule(b, c, s);
                List<Object> tasks = (List<Object>) j.get("recordingTasks");
                Map<String, Object> asked = task(c, t);
                tasks.removeIf(o -> ((Map<String, Object>) o).get("id").equals(t.id));
                tasks.add(0, asked);
                j.put("program", t.program);
                return j;
            }
        }
        if (seriesId != null) {
            for (Map<String, Object> s : c.cust().schedules) if (seriesId.equals(s.get("seriesId"))) return schedule(b, c, s);
        }
        throw new Fail(404, "not_found", "no schedule");
    }

    static Object deleteSchedule(Backend b, Backend.Call c) {
        Map<String, Object> s = findSchedule(b, c, c.need("scheduleId"));
        c.cust().schedules.remove(s);
        for (Backend.Task t : c.cust().tasks) if (s.get("id").equals(t.scheduleId) && t.end > now()) t.deleted = true;
        return map("scheduleId", s.get("id"));
    }

    static Object editTask(Backend b, Backend.Call c) {
        Backend.Task t = findTask(b, c, c.need("taskId"));
        String state = c.need("state");
        if (!state.equals("ENABLED") && !state.equals("DISABLED")) throw new Fail(400, "bad_state", "state is ENABLED or DISABLED");
        if (t.end <= now()) throw new Fail(409, "recorded", "the task is already recorded");
        if (state.equals("ENABLED") && !t.enabled) checkQuota(b, c, (t.end - t.start) / 1000);
        t.enabled = state.equals("ENABLED");
        return task(c, t);
    }

    static Object stop(Backend b, Backend.Call c) {
        Backend.Task t = findTask(b, c, c.need("taskId"));
        if (t.start > now()) {
            // A task not begun yet is dropped (the app's deleteRecordingTask cancels a scheduled airing so).
            t.deleted = true;
            return task(c, t);
        }
        if (!"ONGOING".equals(state(t))) throw new Fail(409, "not_ongoing", "the task is not recording");
        t.end = now();
        return asset(c, t);
    }

    static Object delete(Backend b, Backend.Call c) {
        Backend.Task t = findTask(b, c, c.need("assetId"));
        if (t.lock) throw new Fail(409, "protected", "the recording is protected");
        t.deleted = true;
        Map<String, Object> s = findSchedule(b, c, t.scheduleId);
        ((List<Object>) s.get("excludedEpisodes")).add(t.program.get("id"));
        return map("assetId", "rec-" + t.id);
    }

    static Object protect(Backend b, Backend.Call c) {
        Backend.Task t = findTask(b, c, c.need("assetId"));
        t.lock = c.bool("lockAsset", true);
        return asset(c, t);
    }

    static List<Object> recorded(Backend b, Backend.Call c) {
        List<Object> out = new ArrayList<>();
        for (Backend.Task t : visible(b, c)) if (t.end <= now() && t.enabled) out.add(asset(c, t));
        return out;
    }

    static List<Object> tasks(Backend b, Backend.Call c) {
        List<Object> out = new ArrayList<>();
        for (Backend.Task t : visible(b, c)) if (t.end > now()) out.add(task(c, t));
        return out;
    }

    /** recordings.*: recorded and ongoing recordings, series ones grouped by season ({@code kind}: all, single, season). */
    static List<Object> items(Backend b, Backend.Call c, String kind) {
        List<Object> singles = new ArrayList<>();
        Map<String, Map<String, Object>> seasons = new LinkedHashMap<>();
        for (Backend.Task t : visible(b, c)) {
            if (t.start > now() || !t.enabled) continue;
            Map<String, Object> r = recording(c, t);
            Object series = t.program.get("seriesId");
            if (series == null) {
                singles.add(r);
                continue;
            }
            String key = series + "-s" + t.program.get("seasonNumber");
            r.put("parentSeason", key);
            seasons.computeIfAbsent(key, k -> {
                Map<String, Object> season = Backend.common("DVR", k, t.program.get("title").toString().replaceAll(" \\(\\d+\\)$", ""), "");
                season.putAll(map("seriesId", series, "seasonNumber", t.program.get("seasonNumber"), "seasonId", k,
                        "startDateTime", t.start, "recordings", new ArrayList<>()));
                return season;
            });
            ((List<Object>) seasons.get(key).get("recordings")).add(r);
        }
        List<Object> out = new ArrayList<>();
        if (!kind.equals("season")) out.addAll(singles);
        if (!kind.equals("single")) out.addAll(seasons.values());
        return Backend.page(c, out);
    }
}
