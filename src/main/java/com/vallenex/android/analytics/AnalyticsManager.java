/*
 * Queues analytics events in memory and sends them in batches to the edge server's
 * "analytics"/"ingest" collection. addEvent appends to mEventQueue. sendNow runs every mTimeout ms
 * from the main-looper AnalyticsHandler, or early when the queue reaches mMaxQueueSize, and hands
 * a flushed snapshot to the static QueuedThread. There mQueuedSend adds a server-time token and
 * its MD5 check value and posts the batch. initSession must run off the main thread because it
 * fetches the server time synchronously, and until startWorkerThread has run sendNow leaves events
 * queued and only reschedules.
 */
package com.vallenex.android.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.QueuedThread;
import com.vallenex.m11.client.sdk.Serializer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AnalyticsManager is a singleton object responsible to send out and queue events to the edge server and handle them.
 * Responsible for recording, queueing and sending events
 */
public class AnalyticsManager implements Singleton, AnalyticsDataManager.AnalyticSession {

    // Const & Static
    private final static String TAG = "AnalyticsManager";
    private final static MessageDigest MD5Generator; // For calculating md5

    static {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        MD5Generator = digest;
    }

    /**
     * Holds events between sends; flush hands out a copy and empties it, and onUpdateServerTime
     * edits the queued entries in place.
     */
    private final ArrayList<JSONObject> mEventQueue;
    /**
     * Derived in initSession from "frequency" in minutes, e.g. 5 gives 300000; it is both the
     * first delay and the interval sendNow reschedules with.
     */
    private int mTimeout; // in milliseconds

    /**
     * -1 means no size limit until setServerData replaces it with the server's "numEvent".
     */
    private int mMaxQueueSize = -1; // number of events
    /**
     * Seconds added to the device clock to get server time; set in initializeDataManager.
     */
    private long mServerTimeOffset; // in seconds
    private String mKey;
    private ItvEdgeManager edge;
    private int mSubsystemTypeId; // Analytics system mSubsystemTypeId for MA
    /**
     * Static, so it keeps no reference to a manager and looks up the current one through
     * ItvSession for each batch; a null lookup drops the batch.
     */
    private static final QueuedThread.Runnable<ArrayList<JSONObject>> mQueuedSend = new QueuedThread.Runnable<ArrayList<JSONObject>>() {

        @Override
        public void run(ArrayList<JSONObject> queue) {
            // This section will be called from a QueuedThread
            // from the single mWorkerThread.
            final AnalyticsManager mgr = (AnalyticsManager) ItvSession.getInstance().getAnalytics().getAnalyticSession(AnalyticSessionType.MINERVA_ANALYTYICS);
            if (mgr == null)
                return;

            // An empty batch, e.g. a timer tick with no events, sends nothing.
            if (queue.size() != 0) {
                try {
                    Map<String, Object> map = new HashMap<>();

                    final String serverTimeStamp = String.valueOf(mgr.getCurrentServerTimeStamp());
                    ItvLog.d(TAG, "Setting server timestamp to " + serverTimeStamp);
                    map.put("token", serverTimeStamp);
                    // chk ties the token to mKey: it is the lowercase hex MD5 of mKey followed by
                    // the token string.
                    map.put("chk", mgr.getChkMD5(serverTimeStamp));
                    map.put("subSystemTypeId", mgr.mSubsystemTypeId);

                    // events are passed on as deserialized from their JSON text
                    Object serialized = Serializer.INSTANCE.deserialize(queue.toString());
                    map.put("events", serialized);

                    // The reply is the server time (a number). The offset returned by
                    // onUpdateServerTime is discarded here, so mServerTimeOffset keeps the value
                    // set in initializeDataManager.
                    final long diff = ((Number) mgr.edge.requestCollection("analytics", "ingest", map)).longValue();
                    mgr.onUpdateServerTime(diff);

                } catch (Throwable e) {
                    // A failed send is only logged; the flushed batch is not put back into
                    // mEventQueue, so its events are lost.
                    ItvLog.w(TAG, "Failed to send analytics", e);
                }
                ItvLog.d(TAG, "sendNow() finished");
            }
        }
    };

    /**
     * Static and shared by all instances; replaced by startWorkerThread and required by
     * stopSession.
     */
    private static QueuedThread<ArrayList<JSONObject>> mWorkerThread = null;
    private final AnalyticsDataManager mDataManager;
    /**
     * Also static, so the handler created by the latest initSession is the one pause, resume,
     * stopSession and sendNow use.
     */
    private static AnalyticsHandler mHandler;

    public AnalyticsManager(AnalyticsDataManager dataManager, int subsystemTypeId) {
        mDataManager = dataManager;
        mEventQueue = new ArrayList<>();
        mDataManager.addListener(this);
        mSubsystemTypeId = subsystemTypeId;
    }

    public void setSubsystemTypeId(int subsystemTypeId) {
        mSubsystemTypeId = subsystemTypeId;
    }

    synchronized public ArrayList<JSONObject> flush() {
        // Cloning and then clearing inside the synchronized method gives the worker its own list,
        // so events added afterwards go into the emptied queue and are not sent twice.
        final ArrayList<JSONObject> queue = (ArrayList<JSONObject>) mEventQueue.clone();
        mEventQueue.clear();
        ItvLog.d(TAG, "flushed queue size: " + queue.size() + " eventQueue cleared: " + (queue.size() == 0));
        return queue;
    }


    /**
     * Initializes the session with a reference to the data manager
     *
     * @param dataManager session data providing the analytics settings and the edge manager
     */
    public void initSession(SessionDataManager dataManager) throws JSONException, InstantiationException, EdgeCommException, InterruptedException {

        // initializeDataManager waits on requestCollection, so the main thread is refused here.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InstantiationException(TAG + " cannot be initialized on the main thread");
        }
        final JSONObject data = dataManager.getAnalyticsData();
        mTimeout = data.getInt("frequency") * 60 * 1000;
        mKey = data.getString("privateKey");
        mHandler = new AnalyticsHandler(Looper.getMainLooper(), this);
        // Schedules the first periodic send mTimeout ms ahead; edge and the queue limit are
        // assigned just after.
        mHandler.sendEmptyMessageDelayed(AnalyticsHandler.SEND, mTimeout);
        edge = dataManager.getEdgeManager();
        initializeDataManager(dataManager.getAnalyticsData());

    }


    private void initializeDataManager(final JSONObject data) throws JSONException, InstantiationException, EdgeCommException, InterruptedException {
        setServerData(data);
        // Sets the queue limit first, then asks the edge for the server time and keeps the offset
        // that onUpdateServerTime derives, which also shifts events already queued.
        mServerTimeOffset = onUpdateServerTime(((Number) edge.requestCollection("analytics", "getUUID", null)).longValue());
    }


    // type for the instance 'by hashClass' search
    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    @Override
    public void pauseAnalytic() {
    }

    @Override
    public void cleanup() {
    }

    // type for session checking
    @Override
    public AnalyticSessionType getSessionType() {
        return AnalyticSessionType.MINERVA_ANALYTYICS;
    }


    // ================================== SDK API ==================================
    static void pause() throws InstantiationException {
        // Acts on the shared handler: cancels the pending periodic send but leaves queued events
        // and the worker untouched; resume restarts sending.
        if (mHandler == null)
            throw new InstantiationException(TAG + " is not instantiated");

        ItvLog.d(TAG, "pausing...");
        mHandler.removeMessages(AnalyticsHandler.SEND);
    }

    @Override
    public void startSession(SessionDataManager sessionDataManager) {
        try {
            initSession(sessionDataManager);
        } catch (Exception e) {
            ItvLog.e(TAG, "startSession() failed", e);
        }
    }

    @Override
    public void stopSession() throws InstantiationException, CalledFromWrongThreadException {
        // Both statics exist only after initSession and startWorkerThread have run.
        if (mHandler == null || mWorkerThread == null)
            throw new InstantiationException(TAG + " not instantiated");

        if (Looper.myLooper() != Looper.getMainLooper())
            throw new CalledFromWrongThreadException(TAG + ".stopSession() must be called from main thread");

        // Unlocks the shared worker and cancels the periodic send; events still in mEventQueue
        // stay there.
        mWorkerThread.unlock();
        mHandler.removeMessages(AnalyticsHandler.SEND);
    }

    @Override
    public void addEvent(JSONObject event) {
        // events with a type id of 200 and above are not queued
        try {
            // Example: type id 200 or 250 returns here, 199 is queued. If the type id is missing
            // or not a number the exception is printed and the event is still queued.
            if (event.getInt(AnalyticsEventFactory.Param.EVENT_TYPE_ID.getKey()) >= 200) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mEventQueue.add(event);

        // With numEvent 50, adding the 50th event triggers sendNow, which also restarts the timer.
        if (mMaxQueueSize != -1 && mEventQueue.size() >= mMaxQueueSize) {
            ItvLog.i(TAG, "Events reached the maximum allowed number of " + mMaxQueueSize + ", forcing send to server");
            sendNow();
        }
    }

    @Override
    public void resume() throws InstantiationException {
        if (mHandler == null)
            throw new InstantiationException(TAG + " not instantiated");

        ItvLog.d(TAG, "resuming...");
        // Removing first leaves exactly one SEND, posted for immediate handling on the main
        // looper.
        mHandler.removeMessages(AnalyticsHandler.SEND);
        mHandler.sendEmptyMessage(AnalyticsHandler.SEND);
    }

    /**
     * Sends the analytics events immediately to the edge server
     */
    @Override
    public void sendNow() {
        // Before initSession there is no handler, so nothing is flushed or scheduled.
        if (mHandler == null)
            return;

        // Cancels the pending tick so a forced send does not leave two timers running.
        mHandler.removeMessages(AnalyticsHandler.SEND);

        if (mWorkerThread != null) {
            // The queue is flushed only when a worker exists; otherwise events wait for a later
            // send.
            mWorkerThread.add(flush());
        } else {
            ItvLog.d(TAG, "worker thread not initialized, reschedule send after " + mTimeout);
        }

        // Rescheduling here makes sending periodic, since AnalyticsHandler calls back into
        // sendNow.
        mHandler.sendEmptyMessageDelayed(AnalyticsHandler.SEND, mTimeout);
    }

    /**
     * Updates server time and corrects times of already queued events
     *
     * @param diff Server time reported by the edge server
     * @return Difference between time that intern events uses and the new time
     */
    long onUpdateServerTime(final long diff) {
        ItvLog.d(TAG, "Updating server time to " + diff);
        // setServerTime returns how far event times must move; e.g. an offset of 120 turns an
        // EVENT_TIME of 1000 into 1120.
        final long offset = AnalyticsEventFactory.setServerTime(diff);
        if (mEventQueue.size() > 0 && offset != 0) {
            ItvLog.d(TAG, "changing timestamps of " + mEventQueue.size() + " events");
            // Timestamps are rewritten on the UI thread through ItvSession; an event without a
            // numeric EVENT_TIME is logged and skipped.
            ItvSession.getInstance().postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    for (JSONObject e : mEventQueue) {
                        try {
                            ItvLog.d(TAG, "Old event: " + e.toString());
                            e.put(AnalyticsEventFactory.Param.EVENT_TIME.getKey(), e.getLong(AnalyticsEventFactory.Param.EVENT_TIME.getKey()) + offset);
                            ItvLog.d(TAG, "New event: " + e.toString());
                        } catch (JSONException err) {
                            ItvLog.d(TAG, "onUpdateServerTime failed", err);
                        }
                    }
                }
            });
        }
        return offset;
    }

    void setServerData(JSONObject data) throws JSONException {
        // Throws JSONException when "numEvent" is missing, which aborts initializeDataManager
        // before the server time request.
        mMaxQueueSize = data.getInt("numEvent");
    }

    /**
     * Bound to the main looper; SEND is the only message it acts on.
     */
    private static class AnalyticsHandler extends Handler {
        private static final int SEND = 0;
        private final AnalyticsManager mManager;


        private AnalyticsHandler (Looper mainLooper, AnalyticsManager mgr) {
            super(mainLooper);
            mManager = mgr;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND && mManager != null)
                mManager.sendNow();
        }
    }

    public static void startWorkerThread() {
        ItvLog.d(TAG, "startWorkerThread()");
        try {

            // Stops the previous worker before the static field is replaced.
            if (mWorkerThread != null) {
                mWorkerThread.stopRunning();
            }

            mWorkerThread = new QueuedThread<>(mQueuedSend);
            mWorkerThread.start();
        } catch (CalledFromWrongThreadException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    // =============================================================================
    //
    //  Helpers
    //
    // =============================================================================

    private long getCurrentServerTimeStamp() {
        // In seconds: offset 30 with a clock of 5000000 ms gives 5000 + 30 = 5030.
        return mServerTimeOffset + System.currentTimeMillis() / 1000;
    }

    private String getChkMD5(String token) throws UnsupportedEncodingException {
        // Key first, then token; the concatenation is encoded as US-ASCII before digesting.
        String strUriStatic = mKey + token;
        ItvLog.d(TAG, "Calculating md5 for token " + token);
        final byte[] digestBytes = MD5Generator.digest(strUriStatic.getBytes("US-ASCII"));
        return bytesToHex(digestBytes);
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps a negative byte into 0..255; e.g. byte -85 (0xAB) picks
            // hexArray[10] 'A' and hexArray[11] 'B'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        // Lowercased, so a 16-byte MD5 digest becomes 32 characters such as "ab" per byte.
        return new String(hexChars).toLowerCase(Locale.US);
    }
}
