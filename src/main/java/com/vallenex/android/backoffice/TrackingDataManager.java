package com.vallenex.android.backoffice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.PRMManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's one stream, held while it plays and given back when playback stops, with its position, play time and
 * play count. A stream that the PRM registered (a PRMContentSource that passed its concurrency check) is given back
 * to the PRM (prm.release). With old stream management (no PRM), the backend's stream tracking grants each stream
 * (tracking.requestStream, tracking.releaseStream), and a refusal reaches the attached StreamStatusListeners on the
 * main thread. One manager per process: instantiate, getInstance, release.
 */
public class TrackingDataManager {
    private static final String TAG = "TrackingDataManager";
    private static final String PRM = "prm";

    /** onStreamForbidden's reason: the account already plays as many streams as it may. */
    public static final int REASON_STREAM_LIMIT = 1;

    public interface StreamStatusListener {
        void onStreamForbidden(int reason, int streamLimit, List<IdTitle> devicesInUse);
    }

    /**
     * What the players count for the device: seconds played (the players' 5 s ticks) and playbacks tuned. The counts
     * are the device's, whichever player or provider adds to them.
     */
    public static class TrackingInfoProvider {
        private static final AtomicInteger playTime = new AtomicInteger();
        private static final AtomicInteger playCount = new AtomicInteger();
        private final String deviceId;

        public TrackingInfoProvider(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void addPlayTime(int seconds) {
            playTime.addAndGet(seconds);
        }

        public void addPlayCount(int count) {
            playCount.addAndGet(count);
        }

        public int getPlayTime() {
            return playTime.get();
        }

        public int getPlayCount() {
            return playCount.get();
        }
    }

    private static TrackingDataManager instance;

    private final TrackingInfoProvider provider;
    private final ItvEdgeManager edge;
    private final boolean oldStreamManagement;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<StreamStatusListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());

    /** The resource whose stream is held (or asked for), and its id: the PRM session or the granted tracking stream. */
    private PlayableResource streamResource;
    private String streamId;
    private int playTimeAtRequest;
    private int playCountAtRequest;
    private int position;
    private int duration;
    private boolean paused;

    private TrackingDataManager(TrackingInfoProvider provider, ItvEdgeManager edge, boolean oldStreamManagement) {
        this.provider = provider;
        this.edge = edge;
        this.oldStreamManagement = oldStreamManagement;
    }

    /** Makes the process's manager, once; later calls keep the first. */
    public static synchronized void instantiate(Context context, TrackingInfoProvider provider,
                                                SessionDataManager sessionData, ItvEdgeManager edge,
                                                boolean oldStreamManagement) {
        if (instance == null) {
            instance = new TrackingDataManager(provider, edge, oldStreamManagement);
        }
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    public static synchronized TrackingDataManager getInstance() throws InstantiationException {
        if (instance == null) {
            throw new InstantiationException("TrackingDataManager is not instantiated");
        }
        return instance;
    }

    /** Drops the manager; requests already queued (a release) are still sent. */
    public static synchronized void release() {
        if (instance != null) {
            instance.executor.shutdown();
            instance = null;
        }
    }

    public void attachListener(StreamStatusListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Holds the stream of the resource, unless it is the one held already (players ask on each start): the PRM's
     * stream as it is, else, with old stream management, the one that the backend grants. The device's earlier stream
     * is given back first.
     */
    public synchronized void requestStream(PlayableResource resource) {
        if (resource == null || resource == streamResource) {
            return;
        }
        boolean prmStream = resource instanceof PRMManager.PRMContentSource
                && ((PRMManager.PRMContentSource) resource).isConcurrencyChecked;
        if (!prmStream && !(oldStreamManagement && resource.hasPlaybackUrl())) {
            return;
        }
        releaseStream();
        streamResource = resource;
        playTimeAtRequest = provider.getPlayTime();
        playCountAtRequest = provider.getPlayCount();
        if (prmStream) {
            streamId = ((PRMManager.PRMContentSource) resource).getSessionId();
            return;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("url", resource.getPlaybackUrl());
        args.put("position", position);
        args.put("duration", duration);
        args.put("paused", paused);
        executor.execute(() -> {
            JSONObject answer = send("tracking", "requestStream", args);
            if (answer == null) {
                synchronized (this) {
                    if (streamResource == resource) {
                        streamResource = null; // asked again on the next start
                    }
                }
            } else if (answer.optBoolean("granted")) {
                onGranted(resource, answer.optString("streamId"));
            } else {
                onForbidden(resource, answer);
            }
        });
    }

    private void onGranted(PlayableResource resource, String id) {
        synchronized (this) {
            if (streamResource == resource && streamId == null) {
                streamId = id;
                return;
            }
        }
        // released, replaced or already granted while the request was on its way
        Map<String, Object> args = new HashMap<>();
        args.put("streamId", id);
        send("tracking", "releaseStream", args);
    }

    private void onForbidden(PlayableResource resource, JSONObject answer) {
        synchronized (this) {
            if (streamResource == resource) {
                streamResource = null;
            }
        }
        int limit = answer.optInt("limit");
        List<IdTitle> devices = new ArrayList<>();
        JSONArray inUse = answer.optJSONArray("devices");
        for (int i = 0; inUse != null && i < inUse.length(); i++) {
            JSONObject device = inUse.optJSONObject(i);
            if (device != null) {
                devices.add(new IdTitle(device.optString("id"), device.optString("title")));
            }
        }
        ItvLog.d(TAG, "stream forbidden: limit %d, devices %s", limit, devices);
        mainHandler.post(() -> {
            List<StreamStatusListener> targets;
            synchronized (listeners) {
                targets = new ArrayList<>(listeners);
            }
            for (StreamStatusListener listener : targets) {
                listener.onStreamForbidden(REASON_STREAM_LIMIT, limit, devices);
            }
        });
    }

    /** Gives the device's stream back, with what it played since it was held. */
    public synchronized void releaseStream() {
        PlayableResource resource = streamResource;
        String id = streamId;
        streamResource = null;
        streamId = null;
        if (id == null) {
            return; // none, or not granted yet: onGranted gives it back
        }
        Map<String, Object> args = new HashMap<>();
        if (resource instanceof PRMManager.PRMContentSource) {
            args.put("sessionId", id);
            executor.execute(() -> send(PRM, "release", args));
            return;
        }
        args.put("streamId", id);
        args.put("position", position);
        args.put("playTime", provider.getPlayTime() - playTimeAtRequest);
        args.put("playCount", provider.getPlayCount() - playCountAtRequest);
        executor.execute(() -> send("tracking", "releaseStream", args));
    }

    /** The playback position in seconds. */
    public synchronized void updatePlaybackPosition(int seconds) {
        position = seconds;
    }

    /** The stream's duration in seconds. */
    public synchronized void updatePlaybackDuration(int seconds) {
        duration = seconds;
    }

    public synchronized void updateStreamPauseStatus(boolean paused) {
        this.paused = paused;
    }

    private JSONObject send(String namespace, String collection, Map<String, Object> args) {
        try {
            return edge.requestM11Object(namespace, collection, args);
        } catch (Exception e) {
            ItvLog.w(TAG, namespace + "." + collection + " failed", e);
            return null;
        }
    }
}
