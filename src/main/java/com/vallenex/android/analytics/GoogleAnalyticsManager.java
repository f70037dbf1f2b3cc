/*
 * Forwards analytics events to Firebase Analytics. The constructor registers with the
 * AnalyticsDataManager and keeps Firebase collection off. initSession turns collection on only
 * when the session has the Google Analytics feature, and until a BOOT event has been handled it
 * feeds one through addEvent. addEvent drops everything while disabled; otherwise it maps the
 * event's type id to a Firebase event name and logs the Bundle stored in the event under that
 * type's parameter key. Handling BOOT sets the user id, user properties and default event
 * parameters, then logs a login event.
 */
package com.vallenex.android.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.SharedUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsManager extends GoogleAnalyticsManagerBase {

    private static final String TAG = "GoogleAnalyticsManager";

    // events names
    /* playback sound or subtitle change*/
    private static final String AUDIO_SUBTITLES_SELECT_EVENT_NAME = "audio_subtitles";
    private static final String PLAYBACK_ERROR_EVENT_NAME = "playback_error";
    private static final String PLAYBACK_TUNE_IN_EVENT_NAME = "playback";
    private static final String THIRD_PARTY_APP_EVENT_NAME = "third_party_app";
    private static final String ADVERTISEMENT = "advertisement";
    private static final String AI_ACTION = "ai_template_action";
    private static final String AI_INTERACTION = "ai_interaction";
    private static final String AI_PROMPT = "ai_prompt";

    // events are only logged while this flag is set
    private boolean isGoogleAnalyticsEnabled = false;
    /**
     * Set only when addEvent handles BOOT, so while analytics is disabled each initSession tries
     * the boot event again.
     */
    private boolean isBootEventReported = false;
    private SessionDataManager sessionData;
    private FirebaseAnalytics firebaseAnalytics = null;
    private final Context mContext;
    private final AnalyticsDataManager mDataManager;

    public GoogleAnalyticsManager(Context context, AnalyticsDataManager dataManager) {

        // The application context is kept when there is one, rather than the context passed in.
        if (context.getApplicationContext() != null)
            context = context.getApplicationContext();

        mDataManager = dataManager;
        mContext = context;
        mDataManager.addListener(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        // Collection stays off until initSession reads the feature flag. The minimum session
        // duration stays Firebase's 10000 ms, which it no longer lets an app set.
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        // Firebase ends a session after 300 s, i.e. 5 minutes, of inactivity.
        firebaseAnalytics.setSessionTimeoutDuration(300L * 1000L);
    }

    public void initSession(SessionDataManager dataManger) throws JSONException, InstantiationException {

        sessionData = dataManger;

        // Read on every initSession, so a later session can switch collection on or off.
        isGoogleAnalyticsEnabled = sessionData.hasGoogleAnalyticFeature();

        firebaseAnalytics.setAnalyticsCollectionEnabled(isGoogleAnalyticsEnabled);

        // The boot event carries only its type id; addEvent needs nothing more for BOOT.
        if (!isBootEventReported){
            JSONObject bootEvent = new JSONObject();
            bootEvent.put(AnalyticsEventFactory.Param.EVENT_TYPE_ID.getKey(), AnalyticsEventFactory.Event.BOOT.getKey());
            addEvent(bootEvent);
        }


    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    static void pause() throws InstantiationException  {
    }

    @Override
    public void pauseAnalytic() {
    }

    @Override
    public void resume() throws InstantiationException {
    }

    @Override
    public void sendNow() {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public AnalyticsDataManager.AnalyticSession.AnalyticSessionType getSessionType() {
        // Returns no session type, unlike AnalyticsManager, which returns MINERVA_ANALYTYICS.
        return null;
    }


    @Override
    public void startSession(SessionDataManager sessionDataManager) {
        try {
            // Exceptions from initSession are printed, and the manager stays in whatever state
            // initSession had reached.
            initSession(sessionDataManager);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopSession()   {
        // Only the local flag is cleared: later addEvent calls return early, but Firebase's
        // collection setting and user data stay as last set.
        isGoogleAnalyticsEnabled = false;

    }

    @Override
    public void addEvent(JSONObject event) {

        if (!isGoogleAnalyticsEnabled){
            return;
        }

        try {
            // The type id selects the enum constant; each case reads a Bundle put into the
            // JSONObject under that type's parameter key, so the cast fails if another object type
            // is stored there.
            AnalyticsEventFactory.Event eventType = AnalyticsEventFactory.Event.getByTypeID(event.getInt(AnalyticsEventFactory.Param.EVENT_TYPE_ID.getKey()));

            switch (eventType) {
                case UI_SCREEN:
                    // UI_SCREEN carries a Bundle with "name" and optional "action", logged as
                    // Firebase screen_view with the name as screen_name.
                    Bundle bundle = (Bundle) event.get(AnalyticsEventFactory.Param.SCREEN_NAME.getKey());

                    Bundle bundleEventScreen = new Bundle();
                    bundleEventScreen.putString(FirebaseAnalytics.Param.SCREEN_NAME, bundle.getString("name"));

                    String actionId = bundle.getString("action");
                    // The action is added only when non-empty; null or "" leaves it out.
                    if (!TextUtils.isEmpty(actionId)){
                        bundleEventScreen.putString("action", actionId);
                    }
                    logFirebaseEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundleEventScreen);
                    break;
                case BOOT:
                    // User properties and default parameters are set before the login event is
                    // logged, so that event already carries them.
                    setUserProperties();
                    setDefaultEventParameters();
                    sendBootEvent();
                    isBootEventReported = true;
                    break;
                case CONTENT_SELECTED:
                    logFirebaseEvent(FirebaseAnalytics.Event.SELECT_CONTENT, (Bundle) event.get(AnalyticsEventFactory.Param.CONTENT_SELECTED.getKey()));
                    break;

                case PROMPT:
                    logFirebaseEvent(AI_PROMPT, (Bundle) event.get(AnalyticsEventFactory.Param.PROMPT.getKey()));
                    break;

                case PLAYBACK_AUDIO_SUBTITLES_SELECTED:
                    logFirebaseEvent(AUDIO_SUBTITLES_SELECT_EVENT_NAME, (Bundle) event.get(AnalyticsEventFactory.Param.PLAYBACK_AUDIO_SUBTITLES_SELECTED.getKey()));
                    break;

                case PLAYBACK_ERROR:
                    logFirebaseEvent(PLAYBACK_ERROR_EVENT_NAME, (Bundle) event.get(AnalyticsEventFactory.Param.PLAYBACK_ERROR.getKey()));
                    break;

                case AI_ACTION:
                    logFirebaseEvent(AI_ACTION, (Bundle) event.get(AnalyticsEventFactory.Param.AI_ACTION.getKey()));
                    break;

                case ADVERTISEMENT:
                    logFirebaseEvent(ADVERTISEMENT, (Bundle) event.get(AnalyticsEventFactory.Param.ADVERTISEMENT.getKey()));
                    break;

                case AI_INTERACTION:
                    logFirebaseEvent(AI_INTERACTION, (Bundle) event.get(AnalyticsEventFactory.Param.AI_INTERACTION.getKey()));
                    break;

                case PLAYBACK_TUNE_IN:
                    logFirebaseEvent(PLAYBACK_TUNE_IN_EVENT_NAME, (Bundle) event.get(AnalyticsEventFactory.Param.PLAYBACK_TUNE_IN.getKey()));
                    break;
                case THIRD_PARTY_APP:
                    logFirebaseEvent(THIRD_PARTY_APP_EVENT_NAME, (Bundle) event.get(AnalyticsEventFactory.Param.THIRD_PARTY_APP.getKey()));
                    break;

                // Types without a case here are not sent to Firebase.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUserProperties() {

      // Without sessionData, i.e. before initSession, user properties, default parameters and the
      // login event are all skipped.
      if (sessionData != null){

          String userUid = sessionData.getCustomerId();
          // The customer id serves both as the Firebase user id and as the "uid" and "customer_id"
          // user properties.
          firebaseAnalytics.setUserId(userUid);
          firebaseAnalytics.setUserProperty("uid", sessionData.getCustomerId());
          firebaseAnalytics.setUserProperty("customer_id", sessionData.getCustomerId());
          firebaseAnalytics.setUserProperty("account_id", sessionData.getAccountId());
      }
    }

    void setDefaultEventParameters() {

        if (sessionData != null){

            Bundle bundleDefaultParam = new Bundle();
            // Firebase attaches these to every later event, so screen, content and playback events
            // all carry connection, device and account fields.
            bundleDefaultParam.putString("connection_type", SharedUtils.getNwIntefaceType(mContext));
            bundleDefaultParam.putString("device_id", sessionData.getDeviceId());
            bundleDefaultParam.putString("device_type", ItvSession.getInstance().getServiceDeviceType());
            bundleDefaultParam.putDouble("screen_size", getScreenSizeInInches());

            bundleDefaultParam.putString("customer_id", sessionData.getCustomerId());
            bundleDefaultParam.putString("account_id", sessionData.getAccountId());
            bundleDefaultParam.putString("bo_region_name", sessionData.getRegionName());

            firebaseAnalytics.setDefaultEventParameters(bundleDefaultParam);

        }
    }

    void sendBootEvent() {

        if (sessionData != null){
            
            Bundle bundle = new Bundle();

            // Example: a session requiring a PIN logs login with method "pin"; any other logs
            // "nologin".
            String methodType = sessionData.isPinRequired() ? "pin" : "nologin";
            bundle.putString(FirebaseAnalytics.Param.METHOD, methodType);

            logFirebaseEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        }
    }

    private void logFirebaseEvent(String name, Bundle params) {
        firebaseAnalytics.logEvent(name, params);
    }

    private String getDeviceOrientation() {
        String orientation = "Unknown";

        // Tablet is checked first, then phone, then set-top box; a device matching none reports
        // "Unknown".
        if (LayoutUtils.isTablet()) {
            orientation = "Horizontal";
        } else if (LayoutUtils.isPhone()) {
            orientation = "Vertical";
        } else if (LayoutUtils.isStb()) {
            orientation = "Horizontal";
        }

        return orientation;
    }


    private double getScreenSizeInInches() {
        // Works from pixels and physical dpi; e.g. 1920x1080 at 441 dpi gives about 4.35 by 2.45
        // inches, a diagonal near 5.0.
        DisplayMetrics displayMetrics = LayoutUtils.getMetrics();

        // count inches in X axis and in Y axis
        float widthPixels = displayMetrics.widthPixels;
        float heightPixels = displayMetrics.heightPixels;

        float xdpi = displayMetrics.xdpi;
        float ydpi = displayMetrics.ydpi;

        float inchesX = widthPixels / xdpi;
        float inchesY = heightPixels / ydpi;

        // count diagonal by Pythagoras.
        return Math.sqrt(Math.pow(inchesX, 2) + Math.pow(inchesY, 2));
    }
}
