package com.vallenex.android;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.NeedsPurchaseException;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.m11.client.sdk.ResponseError;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The playback rights manager (PRM): it asks the backend's prm collections for the stream of a playable (URL, protocol,
 * encryption, pad-in/out, VAST URL), which also registers the stream against the account's concurrent-stream limit, and
 * tells why a registered stream failed. Refusals come back as {@link ResourceException} (with the PRM's code),
 * {@link PCAException} (a PCA resource), {@link ConcurrencyCheckException} (the limit is reached),
 * {@link NeedsPurchaseException} (not bought: 402, e.g. a pay-per-view event) and
 * {@link RegisterExpiredException} (the stream's registration is gone; a new request registers it again).
 */
public class PRMManager {
    private static final String TAG = "PRMManager";
    private static final String NAMESPACE = "prm";

    private final ItvSession session;
    private final ItvEdgeManager edge;

    public PRMManager(ItvSession session, ItvEdgeManager edge) {
        this.session = session;
        this.edge = edge;
    }

    /**
     * The stream of the playable, once the PRM allows it: the player type is sent along, so the PRM may answer a URL
     * that engine plays.
     */
    public Promise<PlayableResource> requestPlayback(Playable playable, PlayerType playerType) {
        return session.makePromise("requestPlayback", () -> {
            Map<String, Object> args = new HashMap<>();
            args.put("id", playable.getContentId());
            args.put("playerType", playerType != null ? playerType.name() : null);
            JSONObject answer;
            try {
                answer = edge.requestM11Object(NAMESPACE, "playback", args);
            } catch (EdgeCommException e) {
                throw refusal(e, playable.getDefaultPlayableResource());
            }
            PRMContentSource source = new PRMContentSource(answer);
            source.setAnalyticsSubobjectId(playable.getContentId());
            ItvLog.d(TAG, "requestPlayback(%s): %s", playable.getContentId(), source.getPlaybackUrl());
            return Promise.forValue(source);
        });
    }

    /**
     * The resource with the protocol data its engine needs to open an encrypted stream (the DRM licence server for DASH,
     * the CAS server otherwise); a clear stream needs none and comes back as it is.
     */
    public Promise<PlayableResourceImpl> fetchProtocolData(PlayableResourceImpl resource) {
        if (resource.isEncrypted()) {
            boolean dash = resource.getPlayableProtocol() == PlayableResource.Protocol.DASH;
            String server = dash ? ItvEdgeManager.WIDEVINE_BASE_URL : ItvEdgeManager.CAS_SERVER;
            if (server == null) {
                return Promise.forError(new ResourceException(0, "no licence server for an encrypted stream"));
            }
            resource.setProtocolData(dash ? "licenseServer" : "casServer", server);
        }
        return Promise.forValue(resource);
    }

    /** The PRM's refusal of a stream of this resource as the exception the screens tell apart. */
    private static Exception refusal(EdgeCommException e, PlayableResource resource) {
        Map<?, ?> body = errorBody(e);
        if (body != null && body.get("streamLimit") instanceof Number) {
            return new ConcurrencyCheckException(new ConcurrencyCheckResponse(body));
        }
        if (e.getResponseCode() == 402) {
            return new NeedsPurchaseException(e.getMessage());
        }
        EdgeCommError error = e.getError();
        int code = error != null && error.getReturnCode() != 0 ? error.getReturnCode() : e.getResponseCode();
        if (resource != null && resource.isPCA()) {
            return new PCAException(code);
        }
        return new ResourceException(code, e.getMessage());
    }

    /** What the backend answered with the error, as the SDK keeps it. */
    private static Map<?, ?> errorBody(EdgeCommException e) {
        if (e.getCause() instanceof ResponseError) {
            Map<String, Object> data = ((ResponseError) e.getCause()).getData();
            Object body = data != null ? data.get("body") : null;
            return body instanceof Map ? (Map<?, ?>) body : null;
        }
        return null;
    }

    /**
     * The message about the account's stream limit: the limit, and unless short, the devices that play now. A limit of 0
     * or less means no more streams at all.
     */
    public static String buildConcurrencyProblemErrorMessage(int streamLimit, List<IdTitle> devicesCurrentlyPlaying,
                                                             String separator, Context context, boolean shortVersion) {
        if (streamLimit <= 0) {
            return context.getString(R.string.prm_msg_er_no_streams);
        }
        String message = context.getResources().getQuantityString(R.plurals.prm_msg_er_stream_limit, streamLimit, streamLimit);
        if (shortVersion || devicesCurrentlyPlaying == null || devicesCurrentlyPlaying.isEmpty()) {
            return message;
        }
        return message + "\n" + context.getString(R.string.prm_msg_er_playing_on, TextUtils.join(separator, devicesCurrentlyPlaying));
    }

    /**
     * The VAST URL with the session's values put in place of its placeholders ($customerId$, $deviceId$, $regionId$,
     * $contentId$ as the other URLs, $accountId$, and $contentTitle$ of the content the ad plays before).
     */
    public static String addAdvertisingPlaceholderParams(String vastUrl, ItvSession session, CommonInfo content) {
        SessionDataManager data = session != null ? session.getSessionData() : null;
        if (TextUtils.isEmpty(vastUrl) || data == null) {
            return vastUrl;
        }
        Map<String, String> values = sessionValues(data, content != null ? content.getContentId() : null);
        values.put("$accountId$", data.getCurrentAccount() != null ? data.getCurrentAccount().getAccountId() : null);
        values.put("$contentTitle$", content != null ? content.getTitle() : null);
        return replaceQuery(vastUrl, values);
    }

    /**
     * The URL with its query's placeholders replaced by the session's values; unchanged when needReplaceArgs is off,
     * it has no query or the session has no data yet. currentUrl is the URL that plays now.
     */
    public static String replacePlaceholders(String url, String currentUrl, ItvSession session, Playable playable,
                                             boolean needReplaceArgs) throws EdgeCommException, IOException {
        SessionDataManager data = session != null ? session.getSessionData() : null;
        if (!needReplaceArgs || url == null || !url.contains("?") || data == null) {
            return url;
        }
        return replaceQuery(url, sessionValues(data, playable != null ? playable.getContentId() : null));
    }

    private static Map<String, String> sessionValues(SessionDataManager data, String contentId) {
        Map<String, String> values = new HashMap<>();
        values.put("$customerId$", data.getCustomerId());
        values.put("$deviceId$", data.getDeviceId());
        values.put("$regionId$", data.getRegionId());
        values.put("$contentId$", contentId);
        return values;
    }

    /** Each query value that is a placeholder of the map becomes its value (a placeholder without one stays). */
    private static String replaceQuery(String url, Map<String, String> values) {
        if (!url.contains("?")) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            for (String value : uri.getQueryParameters(name)) {
                String replaced = values.get(value);
                builder.appendQueryParameter(name, replaced != null ? replaced : value);
            }
        }
        return builder.build().toString();
    }

    /**
     * A stream the PRM registered: its session id at the PRM, whether it passed the concurrency check (then the
     * tracking manager releases it when playback stops), and the last player error marked on it.
     */
    public static class PRMContentSource extends PlayableResourceImpl {
        public boolean isConcurrencyChecked;
        private final String sessionId;
        private int errorWhat;

        PRMContentSource(JSONObject answer) {
            super(!"None".equalsIgnoreCase(answer.optString("encryption", "None")),
                    PlayableResource.Protocol.from(answer.optString("protocol").replace("_PCA", "")),
                    answer.optString("url"), null, answer.optString("encryption", "None"),
                    answer.optInt("padIn"), answer.optInt("padOut"), answer.optInt("startOffset"), answer.optInt("endOffset"),
                    answer.optString("protocol").endsWith("_PCA"), answer.optString("url"), answer.optString("vastUrl"));
            sessionId = answer.optString("sessionId");
            isConcurrencyChecked = !sessionId.isEmpty();
        }

        /** The stream's registration at the PRM, which releasing the stream names. */
        public String getSessionId() {
            return sessionId;
        }

        /** The player failed on this stream with this code; getErrorReason reports it. */
        public void markForError(int what) {
            errorWhat = what;
        }

        /** The PRM registered the stream, so it can tell why it fails. */
        public boolean isPRMLicenseServer() {
            return !sessionId.isEmpty();
        }

        /**
         * Asks the session's PRM why the stream failed: the promise fails with {@link RegisterExpiredException} when the
         * stream's registration is gone, with {@link ConcurrencyCheckException} when the account is past its limit,
         * with {@link ResourceException} when the PRM refuses it now; it arrives (null) when the PRM knows no reason.
         * Asked on the main thread (the player's error), it answers there, where the player stops its views with it.
         */
        public Promise<Void> getErrorReason(Playable playable) {
            PRMManager prm = ItvSession.getInstance().getPRM();
            if (prm == null) {
                return Promise.forValue(null);
            }
            return prm.session.<Void>makePromise("getErrorReason", () -> {
                Map<String, Object> args = new HashMap<>();
                args.put("sessionId", sessionId);
                args.put("id", playable.getContentId());
                args.put("error", errorWhat);
                try {
                    prm.edge.requestM11Object(NAMESPACE, "status", args);
                } catch (EdgeCommException e) {
                    if (e.getResponseCode() == 404) {
                        throw new RegisterExpiredException(sessionId);
                    }
                    throw refusal(e, this);
                }
                return Promise.forValue(null);
            }).catch_(Promise::forError);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(sessionId);
            dest.writeByte((byte) (isConcurrencyChecked ? 1 : 0));
            dest.writeInt(errorWhat);
        }

        private PRMContentSource(Parcel in) {
            super(in);
            sessionId = in.readString();
            isConcurrencyChecked = in.readByte() != 0;
            errorWhat = in.readInt();
        }

        public static final Parcelable.Creator<PRMContentSource> CREATOR = new Parcelable.Creator<PRMContentSource>() {
            @Override
            public PRMContentSource createFromParcel(Parcel in) {
                return new PRMContentSource(in);
            }

            @Override
            public PRMContentSource[] newArray(int size) {
                return new PRMContentSource[size];
            }
        };
    }

    /** The PRM refused the stream; the code is the PRM's (461 device type, 462 geo, 463 service, 464 network, 1003 blocked). */
    public static class ResourceException extends Exception {
        private final int errorCode;

        public ResourceException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** The PCA (protected content) bridge refused the stream. */
    public static class PCAException extends EdgeCommException {
        private final int errorCode;

        public PCAException(int errorCode) {
            super(errorCode);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** The account plays as many streams as it may. */
    public static class ConcurrencyCheckException extends Exception {
        private final ConcurrencyCheckResponse response;

        public ConcurrencyCheckException(ConcurrencyCheckResponse response) {
            super("stream limit " + response.streamLimit + " reached");
            this.response = response;
        }

        public ConcurrencyCheckResponse getConcurrencyCheckResponse() {
            return response;
        }
    }

    /** The PRM's answer to a concurrency check: the account's limit and the devices that play now. */
    public static class ConcurrencyCheckResponse {
        public final int streamLimit;
        public final List<IdTitle> devicesCurrentlyPlaying;

        ConcurrencyCheckResponse(Map<?, ?> answer) {
            streamLimit = ((Number) answer.get("streamLimit")).intValue();
            List<IdTitle> devices = new ArrayList<>();
            if (answer.get("devicesCurrentlyPlaying") instanceof List) {
                for (Object d : (List<?>) answer.get("devicesCurrentlyPlaying")) {
                    if (d instanceof Map) {
                        devices.add(new IdTitle(String.valueOf(((Map<?, ?>) d).get("id")), String.valueOf(((Map<?, ?>) d).get("title"))));
                    }
                }
            }
            devicesCurrentlyPlaying = Collections.unmodifiableList(devices);
        }
    }

    /** The stream's registration at the PRM has expired; a new request registers it again. */
    public static class RegisterExpiredException extends Exception {
        public RegisterExpiredException(String sessionId) {
            super("stream registration " + sessionId + " expired");
        }
    }
}
