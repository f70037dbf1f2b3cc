/*
 * Routes what the multiscreen server pushes to the session's player, key emulator and listeners,
 * and keeps a map of known devices for each communicator class, filled by Hello and emptied by
 * ByeBye. One instance exists between instantiate and release, and getInstance throws outside that
 * span. onCommandReceived parses the text and updates the device map under the instance lock, then
 * dispatches the other commands outside it. Answers are built by command, which stamps the
 * customer, the device and the protocol version on each one.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.OnEASCommandReceivedListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen's side of the household's multiscreen service. Its communicator (MscsHttpCommunicator, through the edge)
 * hands it what the server pushes: the other screens' commands (Hello and ByeBye keep the device list; Push, Pull,
 * Stop, Available, Status and RemoteKey drive this screen's player and keys), and the resync, emergency alert and
 * voice commands, which go to their listeners on the main thread. A command is a JSON object named by "Command", with
 * the sender's "DeviceID" and a "CommandID" that the answer repeats.
 */
public class StbManager implements AbsMseCommunicator.Listener {
    private static final String TAG = "StbManager";
    /**
     * This is sent as ProtocolVersion in every command that this screen builds.
     */
    private static final String PROTOCOL_VERSION = "2.0";

    private static StbManager instance;

    private final SessionDataManager sessionData;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by communicator class, then by device id, and read or changed only under the instance
     * lock. LinkedHashMap keeps the order in which classes and ids first appeared.
     */
    private final Map<Class<? extends AbsMseCommunicator>, Map<String, ItvScreenDevice>> devices = new LinkedHashMap<>();
    /**
     * Each of these volatile fields is read once into a local before use, so a setter running on
     * another thread cannot clear it between the null check and the call.
     */
    private volatile PlayerCommunicator playerCommunicator;
    private volatile OnResyncCommandReceivedListener resyncListener;
    private volatile OnEASCommandReceivedListener easListener;
    private volatile OnVoiceCommandReceivedListener voiceListener;
    private volatile RemoteKeyEmulator remoteEmulator;

    private StbManager(SessionDataManager sessionData) {
        this.sessionData = sessionData;
    }

    /** Makes the manager of the session and its communicator, which subscribes to the server's pushes at once. */
    public static synchronized void instantiate(SessionDataManager sessionData, ItvEdgeManager edge) throws InstantiationException {
        // Calling instantiate a second time without release throws; it does not replace the
        // manager.
        if (instance != null) {
            throw new InstantiationException("StbManager already instantiated");
        }
        // The communicator is created before the instance is stored, so if that step throws, no
        // instance is kept.
        MscsHttpCommunicator.instantiate(sessionData, edge);
        instance = new StbManager(sessionData);
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    public static synchronized StbManager getInstance() throws InstantiationException {
        if (instance == null) {
            throw new InstantiationException("StbManager not instantiated");
        }
        return instance;
    }

    /** Unsubscribes the communicator and forgets the devices and listeners. */
    public static synchronized void release() {
        // Once the instance is cleared, getInstance throws until instantiate runs again.
        MscsHttpCommunicator.release();
        instance = null;
    }

    /**
     * Starts hearing the communicator. The keystore is the one of a direct (local network) connection to the other
     * screens; the communicator through the edge uses the edge's connection.
     */
    public void start(Context context, int keystoreRes) throws InstantiationException {
        // Registering this manager as the communicator's listener is what makes pushes reach
        // onCommandReceived and the other callbacks.
        MscsHttpCommunicator.getInstance().setListener(this);
    }

    public void setPlayerCommunicator(PlayerCommunicator communicator) {
        playerCommunicator = communicator;
    }

    public void setOnResyncCommandReceivedListener(OnResyncCommandReceivedListener listener) {
        resyncListener = listener;
    }

    public void removeOnResyncCommandReceivedListener() {
        resyncListener = null;
    }

    public void setOnEASCommandReceivedListener(OnEASCommandReceivedListener listener) {
        easListener = listener;
    }

    public void setOnVoiceCommandReceivedListener(OnVoiceCommandReceivedListener listener) {
        voiceListener = listener;
    }

    public void setRemoteEmulator(RemoteKeyEmulator emulator) {
        remoteEmulator = emulator;
    }

    /** The devices that the communicator of this class knows now (a copy). */
    public synchronized List<ItvScreenDevice> getAllDevicesFrom(Class<? extends AbsMseCommunicator> communicator) {
        // An unknown class gives an empty list. Because the result is a copy, callers can iterate
        // it while pushes change the map.
        Map<String, ItvScreenDevice> known = devices.get(communicator);
        return known != null ? new ArrayList<>(known.values()) : new ArrayList<>();
    }

    /** Tells the device how its command ended (a PlayStatus value). */
    public void sendStatusUpdate(ItvScreenDevice device, int status, int commandId) throws DeviceNotFoundException, InstantiationException {
        // The commandId is the one the device sent with its command, so the answer can be matched
        // to that command.
        send(device, command("Status").put("CommandID", commandId).put("Status", status));
    }

    private void send(ItvScreenDevice device, JSONCommand command) throws DeviceNotFoundException, InstantiationException {
        // A device is found only if a Hello announced it and no ByeBye has removed it since. A
        // null device, or one made by deviceOf for an unknown id, throws DeviceNotFoundException.
        Class<? extends AbsMseCommunicator> via = communicatorOf(device);
        if (via == null) {
            throw new DeviceNotFoundException(device);
        }
        MscsHttpCommunicator.getInstance().sendCommand(device, command.toString());
    }

    private synchronized Class<? extends AbsMseCommunicator> communicatorOf(ItvScreenDevice device) {
        for (Map.Entry<Class<? extends AbsMseCommunicator>, Map<String, ItvScreenDevice>> entry : devices.entrySet()) {
            // The first class whose map holds the id wins, in the order the classes were added.
            if (device != null && entry.getValue().containsKey(device.getIdentifier())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private synchronized ItvScreenDevice deviceOf(Class<? extends AbsMseCommunicator> from, String id) {
        Map<String, ItvScreenDevice> known = devices.get(from);
        ItvScreenDevice device = known != null ? known.get(id) : null;
        // An id that no Hello announced gets a device of its own, named by the id and without a
        // type. That device is not added to the map.
        return device != null ? device : new ItvScreenDevice(id, null, id);
    }

    private JSONCommand command(String name) {
        // CustomerID and DeviceID are read from the session data on each call, so they follow any
        // change to it.
        return new JSONCommand().put("Command", name).put("CustomerID", sessionData.getCustomerId())
                .put("DeviceID", sessionData.getDeviceId()).put("ProtocolVersion", PROTOCOL_VERSION);
    }

    // ---------------------------------------------------------------- what the communicator hands over

    @Override
    public void onCommandReceived(ItvScreenDevice sender, String text, Class<? extends AbsMseCommunicator> from) {
        JSONObject json;
        try {
            // Text that is not a JSON object is logged and dropped.
            json = new JSONObject(text);
        } catch (JSONException e) {
            ItvLog.w(TAG, "Not a command: " + text);
            return;
        }
        // optString gives an empty string when a key is missing. A Hello without DeviceID is
        // therefore stored under the empty id, and a missing Command falls to the default case.
        String id = json.optString("DeviceID");
        String name = json.optString("Command");
        synchronized (this) {
            // The map for a communicator is created on first contact, even when the first command
            // is not a Hello.
            Map<String, ItvScreenDevice> known = devices.computeIfAbsent(from, k -> new LinkedHashMap<>());
            if ("Hello".equals(name)) {
                // A repeated Hello replaces the device under the same id. DeviceName falls back to
                // the id when it is missing.
                known.put(id, new ItvScreenDevice(id, json.optString("Type"), json.optString("DeviceName", id)));
                return;
            }
            if ("ByeBye".equals(name)) {
                known.remove(id);
                return;
            }
        }
        // A sender supplied by the communicator is used in place of the DeviceID lookup.
        ItvScreenDevice device = sender != null ? sender : deviceOf(from, id);
        // CommandID is 0 when missing.
        int commandId = json.optInt("CommandID");
        PlayerCommunicator player = playerCommunicator;
        switch (name) {
            case "Push":
                if (player != null) {
                    // Position defaults to 0 and SourceType to null when absent. This call runs on
                    // the thread the communicator delivers on, not the main thread.
                    player.pushContent(device, commandId, json.optString("Uri"), json.optInt("Position"), json.optString("SourceType", null));
                }
                break;
            case "Pull":
                // With no player, or nothing playing, the answer still goes out with Position 0.
                // The Uri key is left out, because putting null into a JSONObject removes the key.
                Playable playing = player != null ? player.pullContent() : null;
                try {
                    send(device, command("Content").put("CommandID", commandId)
                            .put("Uri", playing != null ? playing.getUri() : null)
                            .put("Position", playing != null ? playing.getPosition() : 0));
                } catch (DeviceNotFoundException | InstantiationException e) {
                    ItvLog.d(TAG, "Pull from an unknown device " + device);
                }
                break;
            case "Stop":
                if (player != null) {
                    // Stop is posted to the main thread, unlike Push, Available and Status, which
                    // reach the player on the delivering thread.
                    mainHandler.post(() -> player.stopPlayback(commandId));
                }
                break;
            case "Available":
                if (player != null) {
                    player.availableContent(device, commandId, json.optString("Uri"), json.optString("SourceType", null));
                }
                break;
            case "Status":
                if (player != null) {
                    int status = json.optInt("Status");
                    // Any status other than OK's value is reported as NO_CONTENT.
                    player.onNotificationReceived(device, commandId, status == PlayStatus.OK.getValue() ? PlayStatus.OK : PlayStatus.NO_CONTENT);
                }
                break;
            case "RemoteKey":
                RemoteKeyEmulator emulator = remoteEmulator;
                try {
                    // The key name must match an ItvScreenRemoteKey constant exactly, case
                    // included. A missing Key gives an empty name, which lands in the catch.
                    ItvScreenRemoteKey key = ItvScreenRemoteKey.valueOf(json.optString("Key"));
                    if (emulator != null) {
                        mainHandler.post(() -> emulator.emulateKey(key));
                    }
                } catch (IllegalArgumentException e) {
                    ItvLog.w(TAG, "Unknown remote key " + json.optString("Key"));
                }
                break;
            default:
                ItvLog.d(TAG, "Command not handled: " + name);
        }
    }

    @Override
    public void onResyncCommandReceived(String payload) {
        // The payload is parsed on the calling thread and only delivery is posted. The listener is
        // read at delivery time, so a listener removed in between gets nothing.
        ResyncCommand command = new ResyncCommand(payload);
        mainHandler.post(() -> {
            OnResyncCommandReceivedListener listener = resyncListener;
            if (listener != null) {
                listener.onResyncCommandReceived(command);
            }
        });
    }

    @Override
    public void onEASCommandReceived(String payload) {
        // As with resync, the command object is built before the post, so a malformed payload is
        // already reduced to an empty object when it is delivered.
        EASCommand command = new EASCommand(payload);
        mainHandler.post(() -> {
            OnEASCommandReceivedListener listener = easListener;
            if (listener != null) {
                listener.onEASCommandReceived(command);
            }
        });
    }

    @Override
    public void onVoiceCommandReceived(String payload) {
        VoiceCommand command = new VoiceCommand(payload);
        mainHandler.post(() -> {
            OnVoiceCommandReceivedListener listener = voiceListener;
            if (listener != null) {
                listener.onVoiceCommandReceived(command);
            }
        });
    }

    /**
     * A null or malformed payload becomes an empty object, so each command built from it reads
     * defaults instead of failing.
     */
    private static JSONObject parse(String payload) {
        try {
            return payload != null ? new JSONObject(payload) : new JSONObject();
        } catch (JSONException e) {
            ItvLog.w(TAG, "Payload not an object: " + payload);
            return new JSONObject();
        }
    }

    /** A JSONObject whose put does not throw (keys are never null here). */
    private static final class JSONCommand extends JSONObject {
        @NonNull
        @Override
        public JSONCommand put(@NonNull String name, Object value) {
            try {
                // JSONObject.put throws for a null name or a non-finite number. That exception
                // becomes an unchecked one here, so chains of put need no try.
                super.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        @NonNull
        @Override
        public JSONCommand put(@NonNull String name, int value) {
            // Boxing sends the int through the put above and keeps the chain typed as JSONCommand.
            return put(name, (Object) value);
        }
    }

    // ---------------------------------------------------------------- the commands

    /** The device is not among those the communicators know. */
    public static class DeviceNotFoundException extends Exception {
        private final ItvScreenDevice device;

        public DeviceNotFoundException(ItvScreenDevice device) {
            // The message shows the device through its toString, that is, its name with its id.
            super("device not found: " + device);
            this.device = device;
        }

        public ItvScreenDevice getDevice() {
            return device;
        }
    }

    /**
     * What changed at the backend, so that the screen brings that part up to date: {"resyncType": n, "resyncData":
     * {...}} (an M11 change carries the changed entity, its id and the content it concerns).
     */
    public static class ResyncCommand {
        public enum Type {
            GENERAL(0), CHANNELS(1), ACCOUNT(2), DEVICE(3), BOOKMARKS(4), VOD_FAVORITES(5), RECORDINGS(6),
            /**
             * The numbers are the resyncType values the backend sends, and from matches on these
             * numbers rather than on declaration order.
             */
            RECORDING_SCHEDULES(7), PPV(8), CUSTOMER_MIGRATED_M11(9);

            public final int resyncType;

            Type(int resyncType) {
                this.resyncType = resyncType;
            }

            /** The type of the number; an unknown number is a general resync. */
            public static Type from(int resyncType) {
                // For example, 4 gives BOOKMARKS, while 42, or a missing resyncType that optInt
                // reads as 0, gives GENERAL.
                for (Type type : values()) {
                    if (type.resyncType == resyncType) {
                        return type;
                    }
                }
                return GENERAL;
            }

            public int getResyncType() {
                return resyncType;
            }
        }

        private final Type type;
        /** The command's data ({} when it has none). */
        public final JSONObject payLoad;

        public ResyncCommand(String payload) {
            JSONObject json = parse(payload);
            type = Type.from(json.optInt("resyncType"));
            JSONObject data = json.optJSONObject("resyncData");
            payLoad = data != null ? data : new JSONObject();
        }

        public Type getType() {
            return type;
        }

        public JSONObject getResyncData() {
            return payLoad;
        }

        /** The content the change concerns, or null. */
        public String getChangedContentId() {
            // A missing contentId reads as an empty string and comes back as null.
            String id = payLoad.optString("contentId");
            return id.isEmpty() ? null : id;
        }

        @NonNull
        @Override
        public String toString() {
            return "ResyncCommand{" + type + ", " + payLoad + "}";
        }
    }

    /**
     * An emergency alert: {"action": "start" | "stop", "channelId": the EAS channel to tune to, "forceTune", "text": the
     * crawler's text}.
     */
    public static class EASCommand {
        private final JSONObject json;

        public EASCommand(String payload) {
            json = parse(payload);
        }

        public boolean isStop() {
            // Case is ignored, and any other action, a missing one included, counts as an alert to
            // show.
            return "stop".equalsIgnoreCase(json.optString("action"));
        }

        public boolean isForceTune() {
            // This is false when forceTune is missing, so the alert then runs as a crawler or a
            // signal instead of tuning.
            return json.optBoolean("forceTune");
        }

        public String getText() {
            return json.optString("text");
        }

        /** The EAS channel of the session's lineup, or null. */
        public TvChannel getEasChannel() {
            ItvSession session = ItvSession.getInstance();
            EpgDataManager epg = session != null ? session.getEpg() : null;
            // The channel is looked up anew on each call, and the result is null when there is no
            // session, no guide, no channelId or no such channel.
            String id = json.optString("channelId");
            return epg != null && !id.isEmpty() ? epg.getChannelWithId(id) : null;
        }

        @NonNull
        @Override
        public String toString() {
            return "EASCommand" + json;
        }
    }

    /** A voice request of the voice gateway: {"action": SEARCH | TUNE, "query", "searchType", "autoplay"}. */
    public static class VoiceCommand {
        public enum Action { SEARCH, TUNE, UNKNOWN }

        /** What a search looks for; ALL looks in everything. */
        public enum SearchType {
            ALL(null), CHANNEL(ItvObjectType.TV_CHANNEL), LIVE(ItvObjectType.TV_SCHEDULE), VOD(ItvObjectType.VOD),
            MOVIE(ItvObjectType.MOVIE), SERIES(ItvObjectType.VOD_SERIES), RECORDING(ItvObjectType.SINGLE_RECORDING);

            private final ItvObjectType objectType;

            SearchType(ItvObjectType objectType) {
                this.objectType = objectType;
            }

            public ItvObjectType getObjectType() {
                return objectType;
            }
        }

        private final JSONObject json;

        public VoiceCommand(String payload) {
            json = parse(payload);
        }

        public Action getAction() {
            try {
                // Case is ignored, so tune, Tune and TUNE all give TUNE. A missing or unknown
                // action gives UNKNOWN.
                return Action.valueOf(json.optString("action").toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return Action.UNKNOWN;
            }
        }

        public String getQuery() {
            return json.optString("query");
        }

        public SearchType getSearchType() {
            try {
                // A missing or unknown searchType gives ALL, whose object type is null.
                return SearchType.valueOf(json.optString("searchType", "ALL").toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return SearchType.ALL;
            }
        }

        public boolean isAutoplay() {
            // This is false when autoplay is missing.
            return json.optBoolean("autoplay");
        }

        @NonNull
        @Override
        public String toString() {
            return "VoiceCommand" + json;
        }
    }
}
