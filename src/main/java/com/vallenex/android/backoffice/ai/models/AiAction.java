/*
 * Parses one action object from a JSON payload into an immutable model holding its type, a
 * bookmark time, its content and a target URI, and can resolve the content that a play action
 * points to. The constructor chooses how the URI is formed, and promiseContent then reads that
 * URI. The content lookup is started on the first promiseContent call and cached, so later calls
 * share the same promise.
 */
package com.vallenex.android.backoffice.ai.models;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

public class AiAction {

    private static final String URI = "/api/content/item/";

    private final ActionType type;
    private final long bookmark;
    private final String content;
    private final String uri;
    private final String trackId;
    private Promise<CommonInfo> contentPromise;

    public AiAction(JSONObject action) {
        this.type = getActionType(action.optString("type"));
        this.bookmark = action.optLong("time");
        this.content = action.optString("content");
        // Play actions build the URI from content by lowercasing it and replacing each "|" with
        // "/", so content "Movie|ABC" gives "/api/content/item/movie/abc". Other types take "url"
        // and get "" when it is absent.
        if (this.type.equals(ActionType.PLAY)) this.uri = URI + content.toLowerCase().replace("|","/");
        else this.uri = action.optString("url");
        this.trackId = action.optString("trackId");
    }

    public ActionType getType() { return type; }
    public long getBookmark() { return bookmark; }
    public String getContent() { return content; }
    public String getUri() { return uri; }

    public boolean hasServerContent(){
        return this.type == ActionType.PLAY ;
    }

    public Promise<CommonInfo> promiseContent(){
        // The first call fixes the promise. Non-play actions get an already resolved promise
        // holding null.
        if (contentPromise == null) {
            if (hasServerContent()) {
                contentPromise = ItvSession.getInstance().home()
                        .alsoPromise(homeHolder -> homeHolder.edge.getDetailsPromiseByUri(getUri()));
                contentPromise.setTag("AiAction:" + type.name() + ":" + content);
            } else contentPromise = Promise.forValue(null);
        }
        return contentPromise;
    }
    public String getTrackId() { return this.trackId; }
    /**
     * Matching is case-sensitive, and a missing "type" arrives as "", so both cases fall to
     * UNKNOWN.
     */
    private ActionType getActionType(String type) {
        switch (type) {
            case "play":
                return ActionType.PLAY;
            case "navigate":
                return ActionType.NAVIGATE;
            case "ad":
                return ActionType.AD;
            default:
                return ActionType.UNKNOWN;
        }
    }
    public enum ActionType {
        PLAY, NAVIGATE, AD, UNKNOWN
    }
}
