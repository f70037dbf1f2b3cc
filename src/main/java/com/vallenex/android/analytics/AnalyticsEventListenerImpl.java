/*
 * Turns app, UI and playback activity into analytics JSON events built by AnalyticsEventFactory
 * and queued on an AnalyticsDataManager. The static helpers reach the manager through the
 * ItvSession singleton, while the listener callbacks use this instance's manager through addEvent.
 * Playback messages arrive on PlaybackAnalyticsHandler, which delays live-channel starts by 30
 * seconds and debounces trick-play by 3 seconds before calling onStartPlayback, onStopPlayback or
 * onTrickplay. Those three share the mPlaybackStarted flag, so stop and trick-play are reported
 * only after a start. Static tune-in trigger state set by setPlaybackInitiatorAction and
 * setPreventPlaybackTuneInEvent is consumed and reset by onPlaybackTuneIn.
 */
package com.vallenex.android.analytics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventFactory.Event;
import com.vallenex.android.analytics.AnalyticsEventFactory.Param;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.playback.SharedPlayer;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class AnalyticsEventListenerImpl implements AnalyticsEventListener {
    private static final String TAG = AnalyticsEventListenerImpl.class.getSimpleName();

    /**
     * Private message codes used only inside the handler for the re-posted, delayed forms of start
     * and trick-play; their values differ from 1, 2, 3 and 6 so the switch in handleMessage can
     * tell them apart.
     */
    private static final int PLAYBACK_EVENT_START_DELAYED = 4;
    private static final int PLAYBACK_EVENT_TRICK_PLAY_DELAYED = 5;

    /**
     * Public message what codes that callers post to ANALYTICS_HANDLER; stop messages carry arg1
     * == 0 for a requested stop and the playback duration in arg2, and trick-play messages carry
     * the speed in arg1 and an index in arg2.
     */
    public static final int PLAYBACK_EVENT_START = 1;
    public static final int PLAYBACK_EVENT_STOP = 2;
    public static final int PLAYBACK_EVENT_TRICK_PLAY = 3;
    /**
     * ANALYTICS_EVENT_PAUSE has the same value 4 as PLAYBACK_EVENT_START_DELAYED, so as a message
     * what it lands in the delayed-start branch, and as arg1 of a PLAYBACK_EVENT_TRICK_PLAY
     * message it makes the handler forward the trick-play at once instead of debouncing it.
     */
    public static final int ANALYTICS_EVENT_PAUSE = PLAYBACK_EVENT_START_DELAYED;
    public static final int THIRD_PARTY_APP_EVENT = 6;

    /**
     * Bundle keys shared by the screen, tune-in, subtitle and third-party payloads.
     */
    public static final String NAME = "name";
    public static final String ACTION = "action";

    /**
     * Static reference to the handler of the most recently constructed listener; the handler holds
     * that listener only weakly, so once the listener is collected, posted messages are dropped.
     */
    @SuppressLint("StaticFieldLeak")
    public static PlaybackAnalyticsHandler ANALYTICS_HANDLER;
    private final AnalyticsDataManager mAnalytics;
    /**
     * True between a reported start and the next stop; it gates onStopPlayback and onTrickplay and
     * keeps a second TUNE_IN from going out while a start is already recorded.
     */
    private boolean mPlaybackStarted = false;

    /**
     * Process-wide description of what triggered the next tune-in, set through
     * setPlaybackInitiatorAction and read once by onPlaybackTuneIn, which then resets it to AUTO
     * with empty strings. playbackActionValue is appended to the action name, and
     * playbackActionPageValue becomes the page name only for STRIPE and DIP triggers.
     */
    private static TuneInAction playbackAction = TuneInAction.AUTO;
    private static String playbackActionValue = "";
    private static String playbackActionPageValue = "";
    /**
     * One-shot switch: while true, the next onPlaybackTuneIn call clears it and sends nothing.
     */
    private static boolean PREVENT_PLAYBACK_TUNE_IN_EVENT = false;

    /**
     * Set through setRCCaptionsButtonPressed and read by onPlaybackAudioSubtitlesSelected to label
     * the trigger as remote control or on-screen button; it is not reset after use.
     */
    private boolean rcCaptionsButtonPressed = false;

    public AnalyticsEventListenerImpl(AnalyticsDataManager analyticsDataManager) {
        mAnalytics = analyticsDataManager;
        // Each construction replaces the static ANALYTICS_HANDLER, so messages posted afterwards
        // reach this instance. The handler is built with the no-argument Handler constructor and
        // therefore runs on the looper of the constructing thread.
        ANALYTICS_HANDLER = new PlaybackAnalyticsHandler(this);
    }

    /**
     * Single funnel for the instance callbacks: logs the JSON at debug level and queues it on the
     * manager passed to the constructor. The static helpers bypass this and post to ItvSession's
     * analytics directly.
     */
    protected void addEvent(JSONObject e) {
        ItvLog.d(TAG, e.toString());
        mAnalytics.addEvent(e);
    }

    /**
     * Emits a BOOT event with fixed log level, message and system status values. The session and
     * its analytics manager must be non-null, because neither is checked here; a factory parameter
     * error is logged as a warning and otherwise ignored.
     */
    public static void applicationStarted(ItvSession itvSession) {
        try {
            Map<Param, Object> params = new EnumMap<>(Param.class);
            params.put(Param.LOG_LEVEL_ID, 3);
            params.put(Param.LOG_VALUE, "Application started");
            params.put(Param.SYSTEM_STATUS_ID, 1);
            JSONObject event = AnalyticsEventFactory.createEvent(Event.BOOT, params);
            itvSession.getAnalytics().addEvent(event);

        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Wraps the column title under NAME in a Bundle and delegates to the Bundle overload.
     */
    public static void screenPresented(String columnTitle) {
        Bundle screen = new Bundle();
        screen.putString(NAME, columnTitle);
        screenPresented(screen);
    }

    /**
     * Same as the single-title form, with the shelf stored under ACTION.
     */
    public static void screenPresented(String columnTitle, String shelf) {
        Bundle screen = new Bundle();
        screen.putString(NAME, columnTitle);
        screen.putString(ACTION, shelf);
        screenPresented(screen);
    }

    /**
     * Sends a UI_SCREEN event carrying the whole Bundle as the screen-name parameter. Nothing is
     * sent when there is no session instance or it has no analytics manager, so calls made before
     * the session is set up are dropped silently.
     */
    public static void screenPresented(Bundle screen) {
        if (ItvSession.getInstance() != null) {
            if (ItvSession.getInstance().getAnalytics() != null) {
                Map<Param, Object> params = new EnumMap<>(Param.class);
                params.put(Param.SCREEN_NAME, screen);
                try {
                    JSONObject event = AnalyticsEventFactory.createEvent(Event.UI_SCREEN, params);
                    ItvSession.getInstance().getAnalytics().addEvent(event);
                } catch (AnalyticsEventFactory.WrongParameterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same guard pattern as screenPresented: the caller's Bundle becomes the CONTENT_SELECTED
     * parameter of a CONTENT_SELECTED event. logContentSelectedEvent builds its Bundle and
     * finishes here.
     */
    public static void contentSelected(Bundle params) {
        if (ItvSession.getInstance() != null) {
            if (ItvSession.getInstance().getAnalytics() != null) {
                Map<Param, Object> analyticsParams = new EnumMap<>(Param.class);
                analyticsParams.put(Param.CONTENT_SELECTED, params);
                try {
                    JSONObject event = AnalyticsEventFactory.createEvent(Event.CONTENT_SELECTED, analyticsParams);
                    ItvSession.getInstance().getAnalytics().addEvent(event);
                } catch (AnalyticsEventFactory.WrongParameterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same guarded pattern, sending the Bundle as a PROMPT event.
     */
    public static void promptSelected(Bundle params) {
        if (ItvSession.getInstance() != null) {
            if (ItvSession.getInstance().getAnalytics() != null) {
                Map<Param, Object> analyticsParams = new EnumMap<>(Param.class);
                analyticsParams.put(Param.PROMPT, params);
                try {
                    JSONObject event = AnalyticsEventFactory.createEvent(Event.PROMPT, analyticsParams);
                    ItvSession.getInstance().getAnalytics().addEvent(event);
                } catch (AnalyticsEventFactory.WrongParameterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same guarded pattern, sending the Bundle as an AI_ACTION event.
     */
    public static void aiActionSelection(Bundle params) {
        if (ItvSession.getInstance() != null) {
            if (ItvSession.getInstance().getAnalytics() != null) {
                Map<Param, Object> analyticsParams = new EnumMap<>(Param.class);
                analyticsParams.put(Param.AI_ACTION, params);
                try {
                    JSONObject event = AnalyticsEventFactory.createEvent(Event.AI_ACTION, analyticsParams);
                    ItvSession.getInstance().getAnalytics().addEvent(event);
                } catch (AnalyticsEventFactory.WrongParameterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same guarded pattern, sending the Bundle as an ADVERTISEMENT event.
     */
    public static void advertisementSelection(Bundle params) {
        if (ItvSession.getInstance() != null) {
            if (ItvSession.getInstance().getAnalytics() != null) {
                Map<Param, Object> analyticsParams = new EnumMap<>(Param.class);
                analyticsParams.put(Param.ADVERTISEMENT, params);
                try {
                    JSONObject event = AnalyticsEventFactory.createEvent(Event.ADVERTISEMENT, analyticsParams);
                    ItvSession.getInstance().getAnalytics().addEvent(event);
                } catch (AnalyticsEventFactory.WrongParameterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same guarded pattern, sending the Bundle as an AI_INTERACTION event.
     */
    public static void aiInteractionSelection(Bundle params) {
        if (ItvSession.getInstance() != null) {
            if (ItvSession.getInstance().getAnalytics() != null) {
                Map<Param, Object> analyticsParams = new EnumMap<>(Param.class);
                analyticsParams.put(Param.AI_INTERACTION, params);
                try {
                    JSONObject event = AnalyticsEventFactory.createEvent(Event.AI_INTERACTION, analyticsParams);
                    ItvSession.getInstance().getAnalytics().addEvent(event);
                } catch (AnalyticsEventFactory.WrongParameterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Classifies an item into an analytics content-type label. Sourced programs are decided first
     * by their source. A SmartHighlight object always ends up as "SmartHighlight", and the
     * type-based chain runs only when the source step left the label empty. Objects that match
     * nothing yield the empty string.
     */
    public static String getContentType(CommonInfo object) {
        String contentType = "";

        if (object instanceof ItvSourcedProgramObject) {
            switch (((ItvSourcedProgramObject) object).getSource()) {
                case LIVE_TV:
                    // A LIVE_TV source that is not a TvProgram leaves the label empty, so the
                    // type-based chain below decides it.
                    if (object instanceof TvProgram) {
                        TvProgram program = (TvProgram) object;
                        if (program.isCurrentlyRunning()) {
                            contentType = "LiveTVCurrent";
                        } else {
                            // When isCurrentlyRunning says no, wall-clock time is compared with
                            // the program window. For example, a window of 3,600,000 to 7,200,000
                            // ms with now at 9,000,000 gives "LiveTVPast"; unlike the chain below,
                            // catch-up is not considered here.
                            long programStartDateTime = program.getStartDateTime();
                            long programEndDateTime = program.getEndDateTime();
                            long currentDateTime = System.currentTimeMillis();
                            if (currentDateTime < programStartDateTime) {
                                contentType = "LiveTVFuture";
                            } else if (currentDateTime > programEndDateTime) {
                                contentType = "LiveTVPast";
                            } else {
                                // Reached only when isCurrentlyRunning reports false while now
                                // still lies inside the start and end times.
                                contentType = "LiveTV ";
                            }
                        }
                    }
                    break;
                case FUTURE_LIVE_TV:
                    contentType = "LiveTVFuture";
                    break;
                case CATCHUP_TV:
                    contentType = "CatchUp";
                    break;
                case RECORDINGS:
                    contentType = "Recording";
                    break;
            }

        }

        // Checked after the source switch, so a SmartHighlight label overrides any source-derived
        // one.
        if (object instanceof ItvSmartHighlightObject) {
            contentType = "SmartHighlight";
        } else if (contentType.isEmpty()) {
            if (object instanceof ItvVodAssetObject || object instanceof ItvVodSeriesObject || object instanceof ItvVodSeasonObject
                    || object instanceof VodBundle) {
                contentType = "VOD";
            } else if (object instanceof SingleRecording || object instanceof TvRecording
                    || object instanceof SeasonRecording || object instanceof ScheduleBrowse) {
                contentType = "Recording";
            } else if (object instanceof TvChannel) {
                contentType = "LiveTV ";
            } else if (object instanceof ItvProgramObject || object instanceof ItvTvAssetObject) {
                // An ItvProgramObject or ItvTvAssetObject that is not a TvProgram keeps the empty
                // label.
                if (object instanceof TvProgram) {
                    TvProgram program = (TvProgram) object;
                    if (program.isCurrentlyRunning()) {
                        contentType = "LiveTVCurrent";
                    } else {
                        long programStartDateTime = program.getStartDateTime();
                        long programEndDateTime = program.getEndDateTime();
                        long currentDateTime = System.currentTimeMillis();

                        // Ended programs split on catch-up availability at the current time. With
                        // the window 3,600,000 to 7,200,000 ms and now at 9,000,000, catch-up
                        // enabled gives "CatchUp" and disabled gives "LiveTVPast"; now at
                        // 2,000,000 gives "LiveTVFuture".
                        if (currentDateTime >= programStartDateTime) {
                            if (currentDateTime > programEndDateTime && !program.isCatchupEnabled(System.currentTimeMillis())) {
                                contentType = "LiveTVPast";
                            } else if (currentDateTime > programEndDateTime) {
                                contentType = "CatchUp";
                            } else {
                                contentType = "LiveTV ";
                            }
                        } else {
                            contentType = "LiveTVFuture";
                        }
                    }
                }

            } else if (object instanceof ItvTvEpisodeItemObject) {
                // Episode items use the timing and catch-up flag of their main source with the
                // same rules as programs; getMainSource() must not return null, because it is
                // dereferenced unchecked.
                ItvTvEpisodeItemObject itemObject = (ItvTvEpisodeItemObject) object;
                long programStartDateTime = itemObject.getMainSource().getStartDateTime();
                long programEndDateTime = itemObject.getMainSource().getEndDateTime();
                long currentDateTime = System.currentTimeMillis();

                if (currentDateTime >= programStartDateTime) {
                    if (currentDateTime > programEndDateTime && !itemObject.getMainSource().isCatchupEnabled(System.currentTimeMillis())) {
                        contentType = "LiveTVPast";
                    } else if (currentDateTime > programEndDateTime) {
                        contentType = "CatchUp";
                    } else {
                        contentType = "LiveTV ";
                    }
                } else {
                    contentType = "LiveTVFuture";
                }
            }
        }
        return contentType;
    }

    @Override
    public void onLogin() {
        try {
            ItvLog.d(TAG, "Adding analytics event LOGIN");
            JSONObject event = AnalyticsEventFactory.createEvent(Event.LOGIN);
            addEvent(event);
        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void onLogout() {
        try {
            ItvLog.d(TAG, "Adding analytics event LOGOUT");
            JSONObject event = AnalyticsEventFactory.createEvent(Event.LOG_OFF);
            addEvent(event);
        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void onPlaybackError(SharedPlayer sharedPlayer, Playable playable, PlayableResource resource) {
        Map<AnalyticsEventFactory.Param, Object> params = new EnumMap<>(AnalyticsEventFactory.Param.class);

        Bundle playbackErrorBundle = new Bundle();
        //error code
        String playerErrorCode = sharedPlayer.getPlayerErrorCode();
        playbackErrorBundle.putString("error_code", playerErrorCode);
        //content type
        PlayMode playMode = sharedPlayer.getMode();
        if (playMode != null) {
            playbackErrorBundle.putString("content_type", playMode.name());
        }
        // content Id, Name, Container
        setPlayableContentData(playable, playbackErrorBundle);

        // Position is measured from the tune-in point and clamped at zero. For example, position
        // 125,400 ms and tune-in 5,000 ms give 120,400 ms, reported as "120".
        long currentPlaybackDuration = sharedPlayer.getCurrentPosition() - sharedPlayer.getTuneInPosition();
        if (currentPlaybackDuration < 0) {
            currentPlaybackDuration = 0;
        }
        long playbackDurationPerSeconds = TimeUnit.MILLISECONDS.toSeconds(currentPlaybackDuration);
        //current playback duration in seconds
        playbackErrorBundle.putString("content_position", Long.toString(playbackDurationPerSeconds));
        //selected Technology / Container
        String containerSource = sharedPlayer.getPlayerVersion();
        playbackErrorBundle.putString("container_source", containerSource);
        // url and type default to empty strings so both keys are always present. When resource is
        // non-null, getPlayableProtocol() is dereferenced without a check.
        String url = "";
        String resourceType = "";
        if (resource != null) {
            //Url
            if (resource.getPlaybackUrl() != null) {
                url = resource.getPlaybackUrl();
            }
            //resource type
            resourceType = resource.getPlayableProtocol().name();
        }
        playbackErrorBundle.putString("url", url);
        playbackErrorBundle.putString("type", resourceType);
        //playable bitrate
        int bitrate = sharedPlayer.getPlayableBitrate();
        // The bitrate is sent under the items_in_the_container key.
        playbackErrorBundle.putString("items_in_the_container", Integer.toString(bitrate));

        params.put(AnalyticsEventFactory.Param.PLAYBACK_ERROR, playbackErrorBundle);

        try {
            JSONObject event = AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.PLAYBACK_ERROR,
                    params);
            addEvent(event);
        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Records only the trigger kind and leaves any action and page values from an earlier call in
     * place.
     */
    public static void setPlaybackInitiatorAction(TuneInAction action) {
        AnalyticsEventListenerImpl.playbackAction = action;
    }

    /**
     * Records the trigger together with the suffix appended to the action name and the page name
     * that is used for STRIPE and DIP triggers.
     */
    public static void setPlaybackInitiatorAction(TuneInAction tuneInAction, String action, String PageName) {
        setPlaybackInitiatorAction(tuneInAction);
        AnalyticsEventListenerImpl.playbackActionValue = action;
        AnalyticsEventListenerImpl.playbackActionPageValue = PageName;
    }

    @Override
    public void onPlaybackTuneIn(Playable playable, PlayMode playMode, Long duration) {
        // One-shot suppression: the flag is cleared and this tune-in is skipped. The trigger reset
        // at the end is skipped too, so the stored trigger carries over to the following tune-in.
        if (PREVENT_PLAYBACK_TUNE_IN_EVENT){
            setPreventPlaybackTuneInEvent(false);
            return;
        }
        Map<AnalyticsEventFactory.Param, Object> params = new EnumMap<>(AnalyticsEventFactory.Param.class);

        Bundle playbackTuneInBundle = new Bundle();
        playbackTuneInBundle.putString("content_type", playMode.name());
        setPlayableContentData(playable, playbackTuneInBundle);
        // VOD takes the position from the playable, while other modes use the passed duration in
        // whole seconds; for example, 95,700 ms gives 95.
        int durationInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
        playbackTuneInBundle.putString("content_position",
                String.valueOf(playMode == PlayMode.VOD ? playable.getPosition() : durationInSeconds));
        // Trigger suffix: STRIPE with the value "Movies" gives "Stripe_Movies", while a null or
        // blank value leaves just "Stripe".
        String action = playbackAction.getVal();
        if (playbackActionValue != null && !playbackActionValue.trim().isEmpty())
            action += String.format("_%s", playbackActionValue);
        playbackTuneInBundle.putString(ACTION, action);
        // The page name must be read before the reset at the end of the method, because the reset
        // switches playbackAction to AUTO.
        playbackTuneInBundle.putString("page_name", getTuneInEventPageName());

        params.put(AnalyticsEventFactory.Param.PLAYBACK_TUNE_IN, playbackTuneInBundle);

        try {
            JSONObject event = AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.PLAYBACK_TUNE_IN,
                    params);
            addEvent(event);
        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
        // The reset runs even when the factory rejected the parameters.
        setPlaybackInitiatorAction(TuneInAction.AUTO, "", "");
    }

    /**
     * Maps the stored trigger to a page name. Remote-control and numpad zapping report
     * "Fullscreen", EPG and EPISODES report their own label, STRIPE and DIP report the page passed
     * to setPlaybackInitiatorAction, and AUTO gives the empty string.
     */
    private String getTuneInEventPageName() {
        String pageName = "";
        switch (playbackAction) {
            case CHANNEL_UP:
            case CHANNEL_DOWN:
            case ARROW_UP:
            case ARROW_DOWN:
            case NUMPAD:
                pageName = "Fullscreen";
                break;
            case EPG:
            case EPISODES:
                pageName = playbackAction.getVal();
                break;
            case STRIPE:
            case DIP:
                pageName = playbackActionPageValue;
                break;
        }
        return pageName;
    }

    @Override
    public void onStartPlayback(PlayableCopy playableCopy, CommonInfo info, int playModeOrdinal) {
        Map<Param, Object> params = new EnumMap<>(Param.class);
        int objectType = -1;
        String objectId = null;
        AnalyticsEventFactory.Event playbackStartEvent = null;
        Object subObjectId = AnalyticsEventFactory.NULL;
        long startDate = -1;
        long endDate = -1;
        String containerSrc = null;
        boolean ignoreTuneInDelay = false;
        switch (playableCopy.getType()) {
            case TV_CHANNEL:
                // Without a sub object id for the current program, the channel start is not
                // reported at all.
                subObjectId = getSubObjectId(info);
                if (!subObjectId.equals(AnalyticsEventFactory.NULL)) {
                    playbackStartEvent = AnalyticsEventFactory.Event.TUNE_IN;
                }
                objectType = 1;
                objectId = playableCopy.getAnalyticsObjectId();
                containerSrc = playableCopy.getLegacyId();

                if (playableCopy instanceof ItvPlayableObject) {
                    // The playable's ignore-delay flag is passed to the factory along with the
                    // event.
                    ignoreTuneInDelay = ((ItvPlayableObject) playableCopy).isIgnoreTuneInDelay();
                }

                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    // Program times are milliseconds, so dividing by 1000 sends seconds; for
                    // example, 7,200,000 becomes 7200. The value -1 stays as the no-program marker
                    // for populateM11SpecificParams.
                    startDate = program.getStartDateTime() / 1000L;
                    endDate = program.getEndDateTime() / 1000L;
                }
                break;
            case TV_SCHEDULE:
                playbackStartEvent = AnalyticsEventFactory.Event.START_PLAYING;
                // playModeOrdinal indexes PlayMode.values(), so it must be a valid ordinal;
                // restart-TV playback gets object type 12 and other schedule playback gets 3.
                PlayMode playMode = PlayMode.values()[playModeOrdinal];
                objectType = (playMode == PlayMode.RESTART_TV ? 12 : 3);
                objectId = playableCopy.getAnalyticsObjectId();
                subObjectId = getSubObjectId(info);
                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    startDate = program.getStartDateTime() / 1000;
                    endDate = program.getEndDateTime() / 1000;
                    TvChannel channel = program.getChannel();
                    // For schedule playback the legacy id comes from the program's channel, not
                    // the playable; it stays null when there is no program or channel.
                    containerSrc = channel != null ? channel.getLegacyId() : null;
                }
                break;
            case ASSET:
                playbackStartEvent = AnalyticsEventFactory.Event.START_PLAYING;
                objectType = 7;
                objectId = playableCopy.getAnalyticsObjectId();
                containerSrc = playableCopy.getLegacyId();
                break;
            case SINGLE_RECORDING:
                playbackStartEvent = AnalyticsEventFactory.Event.START_PLAYING;
                // Recordings get object type 8 when the external source is a network recording and
                // 9 otherwise.
                objectType = playableCopy.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING ? 8 : 9;
                objectId = playableCopy.getAnalyticsObjectId();
                containerSrc = playableCopy.getLegacyId();

                subObjectId = getSubObjectId(info);

                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    startDate = program.getStartDateTime() / 1000L;
                    endDate = program.getEndDateTime() / 1000L;
                }
                break;
            case TRAILER:
                playbackStartEvent = AnalyticsEventFactory.Event.START_PLAYING;
                objectType = 13;
                objectId = playableCopy.getAnalyticsObjectId();
                containerSrc = playableCopy.getLegacyId();
                break;
        }
        // START_PLAYING is repeated on every call, while TUNE_IN is sent once until onStopPlayback
        // clears the flag.
        if (playbackStartEvent != null && (!mPlaybackStarted || playbackStartEvent == AnalyticsEventFactory.Event.START_PLAYING)) {
            ItvLog.d(TAG, "adding " + playbackStartEvent.name());
            try {
                params.put(Param.LOG_LEVEL_ID, 3);
                params.put(Param.OBJECT_TYPE_ID, objectType);
                params.put(Param.OBJECT_ID, objectId);
                params.put(Param.SUB_OBJECT_ID, subObjectId);
                params.put(Param.PROTOCOL_TYPE_ID, 2);
                if (playbackStartEvent == AnalyticsEventFactory.Event.START_PLAYING) {
                    // Only START_PLAYING carries a DURATION, taken from the playable's current
                    // position.
                    params.put(Param.DURATION, playableCopy.getPosition());
                }
                populateM11SpecificParams(params, startDate, endDate, containerSrc);
                JSONObject event = AnalyticsEventFactory.createEvent(playbackStartEvent, params, ignoreTuneInDelay);
                addEvent(event);
            } catch (AnalyticsEventFactory.WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
            // Set even when the factory threw, so a later stop still runs.
            mPlaybackStarted = true;
        }
    }


    @Override
    public void onStopPlayback(PlayableCopy playableCopy, CommonInfo info, int playModeOrdinal, boolean stopRequested, int playbackDuration) {
        if (playableCopy == null || !mPlaybackStarted) return;

        Map<Param, Object> params = new EnumMap<>(Param.class);
        Object subObjectId = AnalyticsEventFactory.NULL;
        int objectType = -1;
        String objectId = null;
        AnalyticsEventFactory.Event event = null;
        long startDate = -1;
        long endDate = -1;
        Object playerStatus = AnalyticsEventFactory.NULL;
        // Requested stops report the caller's measured duration, others the playable's position;
        // live channels override this below with getPlaybackDuration().
        Object duration = stopRequested ? playbackDuration : playableCopy.getPosition();
        String containerSrc = null;

        switch (playableCopy.getType()) {
            case TV_CHANNEL:
                subObjectId = getSubObjectId(info);
                if (!subObjectId.equals(AnalyticsEventFactory.NULL)) {
                    event = AnalyticsEventFactory.Event.TUNE_OUT;
                }
                objectType = 1;
                objectId = playableCopy.getAnalyticsObjectId();
                containerSrc = playableCopy.getLegacyId();

                duration = playableCopy.getPlaybackDuration();

                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    startDate = program.getStartDateTime() / 1000L;
                    endDate = program.getEndDateTime() / 1000L;
                }
                break;
            case TV_SCHEDULE:
                event = AnalyticsEventFactory.Event.STOP_PLAYING;
                objectType = PlayMode.values()[playModeOrdinal] == PlayMode.RESTART_TV ? 12 : 3;
                objectId = playableCopy.getAnalyticsObjectId();
                subObjectId = getSubObjectId(info);
                // Player status is 1 for a requested stop and 2 otherwise; live channels send the
                // factory's NULL marker instead.
                playerStatus = stopRequested ? 1 : 2;
                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    startDate = program.getStartDateTime() / 1000L;
                    endDate = program.getEndDateTime() / 1000L;

                    TvChannel channel = program.getChannel();
                    containerSrc = channel != null ? channel.getLegacyId() : null;
                }
                break;
            case ASSET:
                event = AnalyticsEventFactory.Event.STOP_PLAYING;
                objectType = 7;
                objectId = playableCopy.getAnalyticsObjectId();
                containerSrc = playableCopy.getLegacyId();
                playerStatus = stopRequested ? 1 : 2;
                break;
            case SINGLE_RECORDING:
                event = AnalyticsEventFactory.Event.STOP_PLAYING;
                objectType = playableCopy.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING ? 8 : 9;
                objectId = playableCopy.getAnalyticsObjectId();
                containerSrc = playableCopy.getLegacyId();

                subObjectId = getSubObjectId(info);
                playerStatus = stopRequested ? 1 : 2;

                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    startDate = program.getStartDateTime() / 1000L;
                    endDate = program.getEndDateTime() / 1000L;
                }
                break;
            case TRAILER:
                event = AnalyticsEventFactory.Event.STOP_PLAYING;
                objectType = 13;
                objectId = playableCopy.getAnalyticsObjectId();
                containerSrc = playableCopy.getLegacyId();
                playerStatus = stopRequested ? 1 : 2;
                break;
        }
        if (event != null) {
            ItvLog.d(TAG, "onStopPlayback() adding " + event.name());
            try {
                params.put(Param.LOG_LEVEL_ID, 3);
                params.put(Param.OBJECT_TYPE_ID, objectType);
                params.put(Param.OBJECT_ID, objectId);
                params.put(Param.PROTOCOL_TYPE_ID, 2);
                params.put(Param.SUB_OBJECT_ID, subObjectId);
                params.put(Param.PLAYER_STATUS_ID, playerStatus);
                params.put(Param.DURATION, duration);

                populateM11SpecificParams(params, startDate, endDate, containerSrc);

                JSONObject jEvent = AnalyticsEventFactory.createEvent(event, params);
                addEvent(jEvent);
            } catch (AnalyticsEventFactory.WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
        // Cleared even for types that produced no event, so the next start can send TUNE_IN again.
        mPlaybackStarted = false;
    }

    @Override
    public void onTrickplay(Playable playable, CommonInfo info, int playModeOrdinal, int speed, int index) {
        if (playable == null || !mPlaybackStarted) {
            return;
        }

        Map<Param, Object> params = new EnumMap<>(Param.class);
        Object subObjectId = AnalyticsEventFactory.NULL;
        int objectType = -1;
        String objectId = null;
        AnalyticsEventFactory.Event trickPlayEvent = null;
        long startDate = -1;
        long endDate = -1;
        Object duration;
        int trickPlayType;
        trickPlayType = speed;
        duration = index;
        String containerSrc = null;

        switch (playable.getType()) {
            case TV_CHANNEL:
                subObjectId = getSubObjectId(info);
                if (!subObjectId.equals(AnalyticsEventFactory.NULL)) {
                    trickPlayEvent = AnalyticsEventFactory.Event.LIVE_TRICKPLAY;
                }
                objectType = 1;
                objectId = playable.getAnalyticsObjectId();
                containerSrc = playable.getLegacyId();

                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    startDate = program.getStartDateTime() / 1000L;
                    endDate = program.getEndDateTime() / 1000L;
                }
                break;
            case TV_SCHEDULE:
                trickPlayEvent = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                PlayMode playMode = PlayMode.values()[playModeOrdinal];
                objectType = (playMode == PlayMode.RESTART_TV ? 12 : 3);
                objectId = playable.getAnalyticsObjectId();
                duration = playable.getPosition();
                subObjectId = getSubObjectId(info);
                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    startDate = program.getStartDateTime() / 1000L;
                    endDate = program.getEndDateTime() / 1000L;

                    TvChannel channel = program.getChannel();
                    containerSrc = channel != null ? channel.getLegacyId() : null;
                }
                break;
            case ASSET:
                trickPlayEvent = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                objectType = 7;
                objectId = playable.getAnalyticsObjectId();
                containerSrc = playable.getLegacyId();
                duration = playable.getPosition();
                break;
            case SINGLE_RECORDING:
                trickPlayEvent = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                objectType = playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING ? 8 : 9;
                objectId = playable.getAnalyticsObjectId();
                containerSrc = playable.getLegacyId();
                duration = playable.getPosition();

                subObjectId = getSubObjectId(info);

                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    startDate = program.getStartDateTime() / 1000L;
                    endDate = program.getEndDateTime() / 1000L;
                }
                break;
            case TRAILER:
                trickPlayEvent = AnalyticsEventFactory.Event.ASSET_TRICKPLAY;
                objectType = 13;
                objectId = playable.getAnalyticsObjectId();
                containerSrc = playable.getLegacyId();
                duration = playable.getPosition();
                break;
        }
        if (trickPlayEvent != null) {
            ItvLog.d(TAG, "adding " + trickPlayEvent.name());
            try {
                params.put(Param.LOG_LEVEL_ID, 3);
                params.put(Param.OBJECT_TYPE_ID, objectType);
                params.put(Param.OBJECT_ID, objectId);
                params.put(Param.PROTOCOL_TYPE_ID, 2);
                params.put(Param.SUB_OBJECT_ID, subObjectId);
                params.put(Param.DURATION, duration);
                params.put(Param.TRICKPLAY_TYPE, trickPlayType);

                populateM11SpecificParams(params, startDate, endDate, containerSrc);

                JSONObject jEvent = AnalyticsEventFactory.createEvent(trickPlayEvent, params);
                addEvent(jEvent);
            } catch (AnalyticsEventFactory.WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    @Override
    public void onVodPurchase(Playable playable) {
        try {
            if (playable != null) {
                if (playable instanceof VodBundle) {
                    ItvLog.d(TAG, "Adding analytics event PURCHASE VOD BUNDLE");
                    Map<Param, Object> params = new EnumMap<>(Param.class);
                    params.put(Param.LOG_LEVEL_ID, 3);
                    params.put(Param.OBJECT_TYPE_ID, 14);
                    params.put(Param.OBJECT_ID, playable.getAnalyticsObjectId());
                    // Bundle purchases carry a sub object id, while asset purchases carry protocol
                    // type 2 when technically playable and 3 otherwise.
                    params.put(Param.SUB_OBJECT_ID, playable.getAnalyticsSubObjectId());
                    params.put(Param.EVENT_VLAUE, ((Purchasable) playable).getPrice());
                    JSONObject event = AnalyticsEventFactory.createEvent(Event.PURCHASE_VOD_BUNDLE, params);
                    addEvent(event);
                } else if (playable instanceof VodAsset) {
                    ItvLog.d(TAG, "Adding analytics event PURCHASE VOD ASSET");
                    Map<Param, Object> params = new EnumMap<>(Param.class);
                    params.put(Param.LOG_LEVEL_ID, 3);
                    params.put(Param.OBJECT_TYPE_ID, 7);
                    params.put(Param.OBJECT_ID, playable.getAnalyticsObjectId());
                    params.put(Param.PROTOCOL_TYPE_ID, playable.isTechnicallyPlayable() ? 2 : 3);
                    params.put(Param.EVENT_VLAUE, ((Purchasable) playable).getPrice());
                    JSONObject event = AnalyticsEventFactory.createEvent(Event.PURCHASE_VOD, params);
                    addEvent(event);
                }
            }

        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }



    @Override
    public void onSearch(int target, String query) {
        Event event = Event.SEARCH_FEDERATED;
        JSONObject jEvent;
        Map<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);

        ItvLog.d(TAG, "adding " + event.name());
        try {
            params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
            params.put(Param.EVENT_VLAUE, query);
            jEvent = AnalyticsEventFactory.createEvent(event, params);
            addEvent(jEvent);
        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Air start time, air end time and legacy id are filled in only on an M11 edge. Elsewhere, and
     * for a -1 time, the factory's NULL marker is stored, so all three keys are always present in
     * the map. On M11 the legacy id may itself be null.
     */
    private void populateM11SpecificParams(Map<Param, Object> params, long epgStartDate, long epgEndDate,
                                           String containerSrc) {
        params.put(AnalyticsEventFactory.Param.AIR_START_TIME,
                (ItvEdgeManager.isM11() && epgStartDate != -1) ? epgStartDate : AnalyticsEventFactory.NULL);
        params.put(AnalyticsEventFactory.Param.AIR_END_TIME,
                (ItvEdgeManager.isM11() && epgEndDate != -1) ? epgEndDate : AnalyticsEventFactory.NULL);
        params.put(
                AnalyticsEventFactory.Param.LEGACY_ID,
                (ItvEdgeManager.isM11()) ? containerSrc : AnalyticsEventFactory.NULL);
    }

    @Override
    public void onPlaybackAudioSubtitlesSelected(CommonInfo playable, PlayMode playMode, String actionTrigger, String subtitlesChanged) {
        if (playable == null) {
            return;
        }
        Map<Param, Object> params = new EnumMap<>(Param.class);
        Bundle audioSubtitlesBundle = new Bundle();
        audioSubtitlesBundle.putString("content_type", playMode != null ? playMode.name() : "");
        audioSubtitlesBundle.putString("content_id", playable.getContentId());
        audioSubtitlesBundle.putString("content_name", playable.getTitle());

        if (playable instanceof TvProgram) {
            TvProgram tvProgram = (TvProgram) playable;
            TvChannel tvChannel = tvProgram.getChannel();
            if (tvChannel != null) {
                audioSubtitlesBundle.putString("container_name", tvChannel.getTitle());
            }
        }
        audioSubtitlesBundle.putString(ACTION, rcCaptionsButtonPressed ? "RC" : "SoftButton");
        audioSubtitlesBundle.putString("action_target", actionTrigger);
        audioSubtitlesBundle.putString("subtitles_changed", subtitlesChanged);
        params.put(Param.PLAYBACK_AUDIO_SUBTITLES_SELECTED, audioSubtitlesBundle);
        try {
            JSONObject event = AnalyticsEventFactory.createEvent(Event.PLAYBACK_AUDIO_SUBTITLES_SELECTED, params);
            addEvent(event);
        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }

    }

    @Override
    public void setRCCaptionsButtonPressed(boolean rcCaptionsButtonPressed) {
        this.rcCaptionsButtonPressed = rcCaptionsButtonPressed;
    }

    @Override
    public void onThirdPartyAppStart(String applicationName, String applicationLink) {
        Map<Param, Object> params = new EnumMap<>(Param.class);
        long duration = -1;
        Bundle bundle = getThirdPartyAppBundle(applicationName, true, applicationLink, duration);
        params.put(Param.THIRD_PARTY_APP, bundle);

        try {
            JSONObject event = AnalyticsEventFactory.createEvent(Event.THIRD_PARTY_APP, params);
            addEvent(event);
        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void onReturnFromThirdPartyApp(String applicationName, String applicationLink, long timeSpent) {
        Map<Param, Object> params = new EnumMap<>(Param.class);

        Bundle bundle = getThirdPartyAppBundle(applicationName, false, applicationLink, timeSpent);
        params.put(Param.THIRD_PARTY_APP, bundle);

        try {
            JSONObject event = AnalyticsEventFactory.createEvent(Event.THIRD_PARTY_APP, params);
            addEvent(event);
        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Both third-party events share this layout, with action "open" on launch and "back" on
     * return; a duration of -1 maps to "".
     */
    private Bundle getThirdPartyAppBundle(String applicationName, boolean isOpen, String applicationLink, long timeSpent) {
        Bundle bundle = new Bundle();
        bundle.putString("container_name", applicationName);
        bundle.putString(ACTION, isOpen ? "open" : "back");
        bundle.putString("url", applicationLink);
        bundle.putString("duration", timeSpent == -1 ? "" : String.valueOf(timeSpent));
        return bundle;
    }

    /**
     * M11 edges use the external id and others the analytics sub object id. A null item, or a null
     * or empty id, gives the factory's NULL marker, which the live-channel branches use to decide
     * whether to send an event at all.
     */
    private Object getSubObjectId(CommonInfo playable) {
        if (playable != null) {
            if (ItvEdgeManager.isM11()) {
                if (playable.getExternalId() != null && !"".equals(playable.getExternalId())) {
                    return playable.getExternalId();
                }
            } else {
                if (playable.getAnalyticsSubObjectId() != null && !"".equals(playable.getAnalyticsSubObjectId())) {
                    return playable.getAnalyticsSubObjectId();
                }
            }
        }
        return AnalyticsEventFactory.NULL;
    }

    /**
     * Arms or clears the one-shot suppression consumed by onPlaybackTuneIn.
     */
    public static void setPreventPlaybackTuneInEvent(boolean preventPlaybackTuneInEvent) {
        PREVENT_PLAYBACK_TUNE_IN_EVENT = preventPlaybackTuneInEvent;
    }

    /**
     * Writes content_id and content_name, plus container_name when known. Channels report the
     * program currently scheduled on them and keep their own id and title when the EPG is absent,
     * not yet collected or has no current program. Programs report their program id and their
     * channel's title. The playable must be non-null, and for channels ItvSession.getInstance()
     * must exist.
     */
    private void setPlayableContentData(Playable playable, Bundle bundle) {
        // Get playable data.
        String contentId = playable.getContentId();
        String contentName = playable.getTitle();
        String containerName = null;
        // Check if playable is tvChannel to set data of tvProgram.
        if (playable instanceof TvChannel) {
            containerName = playable.getTitle();
            EpgDataManager epg = ItvSession.getInstance().getEpg();
            if (epg != null) {
                try {
                    TvProgram currentScheduledProgram = epg.getCurrentScheduledProgram((TvChannel) playable);
                    if (currentScheduledProgram != null) {
                        contentId = currentScheduledProgram.getProgramId();
                        contentName = currentScheduledProgram.getTitle();
                    }
                } catch (EpgDataManager.EpgNotCollectedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        } else if (playable instanceof TvProgram) {
            TvProgram program = (TvProgram) playable;
            contentId = program.getProgramId();
            if (program.getChannel() != null)
                containerName = program.getChannel().getTitle();
        }
        bundle.putString("content_id", contentId);
        bundle.putString("content_name", contentName);
        if (containerName != null)
            bundle.putString("container_name", containerName);
    }

    /**
     * Turns a content selection into a CONTENT_SELECTED event through contentSelected. A prepared
     * stripe bundle on the event is used as the base and written into directly, so the caller's
     * Bundle gains these keys; otherwise a fresh Bundle is used. Nothing is sent when the event
     * has no data.
     */
    public static void logContentSelectedEvent(ContentSelectedEvent event) {
        ContentSelectedObject data = event.getData();
        Stripe stripe = event.getStripe();
        CommonInfo asset = event.getAsset();
        Bundle stripeBundle = event.getStripeBundle();
        if (data != null) {
            Bundle analyticsBundle = stripeBundle;
            if (analyticsBundle == null) {
                analyticsBundle = new Bundle();
            }

            // Row position, item index and item count are optional and added only when present,
            // while page name and type are always put, possibly as null.
            if (data.getRowPosition() != null) {
                analyticsBundle.putString("container_in_order", String.valueOf(data.getRowPosition()));
            }
            if (data.getSelectedItemPosition() != null) {
                analyticsBundle.putString("index_in_the_container", String.valueOf(data.getSelectedItemPosition()));
            }
            analyticsBundle.putString("page_name", data.getPageTitle());
            analyticsBundle.putString("type", data.getPageType());
            if (data.getItemsCount() != null) {
                analyticsBundle.putString("items_in_the_container", String.valueOf(data.getItemsCount()));
            }

            // stripe details are added only when the event carries no prepared stripe bundle
            if (stripeBundle == null && stripe != null && stripe.style != null) {
                // GOP pages skip the title, style, metadata, title-visibility and header keys but
                // still get the content, scaling, source, orientation and image-tag keys below;
                // data.getPageType() must be non-null here.
                if(!data.getPageType().equals("GOP")) {
                    analyticsBundle.putString(ContentSelectedStripeParams.CONTAINER_NAME.val(), stripe.getTitle());
                    analyticsBundle.putString(ContentSelectedStripeParams.STRIPE_STYLE.val(), stripe.style.stripeType == 4096 ? "pagead" :
                            stripe.style.stripeType == 2048 ? "superhero" : "default");
                    // Showing metadata on focus takes precedence over always-visible metadata,
                    // giving "On Selected", then "All On", then "All Off".
                    analyticsBundle.putString(ContentSelectedStripeParams.CONTAINER_CONTENT_INFO.val(), stripe.style.isMetadataVisibleOnFocus() ? "On Selected"
                            : stripe.style.isMetadataVisible() ? "All On" : "All Off");
                    analyticsBundle.putString(ContentSelectedStripeParams.CONTAINER_CONTENT_TITLE.val(), stripe.isTitleShown() ? "On" : "Off");
                    if (stripe.header != null) {
                        analyticsBundle.putString(ContentSelectedStripeParams.CONTENT_ROW_HEADER.val(), !stripe.header.isHeaderItemPresented ? "Off" : "On");
                    }
                }
                // stripe.contentType, stripe.category and stripe.style are dereferenced without
                // checks, so they must be set whenever this block runs.
                analyticsBundle.putString(ContentSelectedStripeParams.CONTENT_TYPE.val(), stripe.contentType.name());
                analyticsBundle.putString(ContentSelectedStripeParams.CONTENT_ID.val(), stripe.category.getContentId());
                analyticsBundle.putString(ContentSelectedStripeParams.CONTAINER_POSTER_SCALING.val(),
                        stripe.style.posterScaling == StripeStyle.SMALL ? "Small" :
                                stripe.style.posterScaling == StripeStyle.LARGE ? "Large" : "Medium");
                analyticsBundle.putString(ContentSelectedStripeParams.CONTAINER_SOURCE.val(), stripe.contentType.getSourceTypeString());
                // Superhero stripes report "16:9" or "Custom". Other stripes report "Landscape"
                // for horizontal, "Square" for square and "Portrait" for everything else.
                if (stripe.style.isSuperhero()) {
                    analyticsBundle.putString(ContentSelectedStripeParams.CONTAINER_ORIENTATION.val(), stripe.style.itemStyle == StripeStyle.SUPERHERO_16_9 ? "16:9" : "Custom");
                } else {
                    analyticsBundle.putString(ContentSelectedStripeParams.CONTAINER_ORIENTATION.val(), stripe.style.itemStyle == StripeStyle.HORIZONTAL ? "Landscape" :
                            stripe.style.itemStyle == StripeStyle.SQUARE ? "Square" : "Portrait");
                }
                // Tag lists are joined with commas, for example ["poster","logo"] becomes
                // "poster,logo"; both lists must be non-null for TextUtils.join.
                analyticsBundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_M.val(), TextUtils.join(",", stripe.style.imageTagsMandatory));
                analyticsBundle.putString(ContentSelectedStripeParams.IMAGE_TAGS_O.val(), TextUtils.join(",", stripe.style.imageTagsOptional));
            }

            // The instanceof test also acts as the null check, so a missing asset leaves content
            // id and name unset.
            if (asset instanceof CommonInfo) {
                analyticsBundle.putString("content_id", asset.getContentId());
                analyticsBundle.putString("content_name", asset.getTitle());
            }
            contentSelected(analyticsBundle);
        }
    }

    /**
     * Handler through which playback and third-party notifications reach the listener. Because the
     * listener is held weakly, it can be collected while messages are pending, and such messages
     * are then ignored. msg.obj must be an AnalyticsBundle for each code handled.
     */
    public static class PlaybackAnalyticsHandler extends Handler{

        private final WeakReference<AnalyticsEventListener> analyticsEventListener;

        private PlaybackAnalyticsHandler(AnalyticsEventListener eventListener){
            analyticsEventListener = new WeakReference<>(eventListener);
        }

        @Override
        public void handleMessage(Message msg) {
            AnalyticsEventListener analyticsListener = analyticsEventListener.get();
            if (analyticsListener == null)
                return;

            AnalyticsBundle bundle = (AnalyticsBundle) msg.obj;

            switch (msg.what) {
                case PLAYBACK_EVENT_START:
                    // A new start cancels any pending delayed start, so only the last channel in a
                    // quick zapping sequence is reported.
                    this.removeMessages(PLAYBACK_EVENT_START_DELAYED);
                    // tuneIn event is delayed for Live channels
                    if (bundle.getPlayable().getType() == ItvObjectType.TV_CHANNEL) {
                        // Live-channel starts wait 30 seconds; if a stop arrives first, the
                        // delayed start is removed and never reported.
                        this.sendMessageDelayed(this.obtainMessage(PLAYBACK_EVENT_START_DELAYED, bundle),
                                TimeUnit.SECONDS.toMillis(30));
                    } else {
                        analyticsListener.onStartPlayback(bundle.getPlayable(), bundle.getSubObject(), bundle.getPlayMode());
                    }
                    break;
                case PLAYBACK_EVENT_STOP:
                    // cancel delayed event
                    this.removeMessages(PLAYBACK_EVENT_START_DELAYED);
                    analyticsListener.onStopPlayback(bundle.getPlayable(), bundle.getSubObject(), bundle.getPlayMode(), msg.arg1 == 0, msg.arg2);
                    break;
                case PLAYBACK_EVENT_TRICK_PLAY:
                    // An arg1 of 4, the value of ANALYTICS_EVENT_PAUSE, is reported immediately.
                    // Any other speed replaces a pending trick-play and is sent after 3 seconds,
                    // so speeds 2, 4 and 8 arriving within 3 seconds collapse into one event, and
                    // the last value, 8, is forwarded as a normal debounced trick-play.
                    if (msg.arg1 == PLAYBACK_EVENT_START_DELAYED) {
                        analyticsListener.onTrickplay(bundle.getPlayable(), bundle.getSubObject(), bundle.getPlayMode(), msg.arg1, msg.arg2);
                    } else {
                        this.removeMessages(PLAYBACK_EVENT_TRICK_PLAY_DELAYED);
                        this.sendMessageDelayed(this.obtainMessage(PLAYBACK_EVENT_TRICK_PLAY_DELAYED, msg.arg1, msg.arg2, bundle),
                                TimeUnit.SECONDS.toMillis(3));
                    }
                    break;
                case PLAYBACK_EVENT_START_DELAYED:
                    // The bundle is checked because a message with this what value may also arrive
                    // as ANALYTICS_EVENT_PAUSE without one.
                    if (bundle != null) {
                        analyticsListener.onStartPlayback(bundle.getPlayable(), bundle.getSubObject(), bundle.getPlayMode());
                    }
                    break;
                case PLAYBACK_EVENT_TRICK_PLAY_DELAYED:
                    analyticsListener.onTrickplay(bundle.getPlayable(), bundle.getSubObject(),
                            bundle.getPlayMode(), msg.arg1, msg.arg2);
                    break;
                case THIRD_PARTY_APP_EVENT:
                    // Only the launch callback is reachable through the handler; the return
                    // callback has no message code here.
                    analyticsListener.onThirdPartyAppStart(bundle.getApplicationName(), bundle.getApplicationLink());
                    break;
            }
        }
    }

    /**
     * Trigger kinds for a tune-in. getVal supplies the action prefix in the tune-in event and, for
     * EPG and EPISODES, the page name.
     */
    public enum TuneInAction {
        AUTO("Automatic"), DIP("DIP"), CHANNEL_UP("RCU_Ch_Up"), ARROW_UP("RCU_Arrow_Up"), CHANNEL_DOWN("RCU_Ch_Down"),
        ARROW_DOWN("RCU_Arrow_Down"), NUMPAD("Numpad"), EPG("EPG"), STRIPE("Stripe"), EPISODES("Episodes_List");

        private final String mVal;
        TuneInAction(String val) {
            this.mVal = val;
        }

        public String getVal(){
            return mVal;
        }
    }

}
