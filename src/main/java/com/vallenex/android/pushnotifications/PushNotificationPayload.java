package com.vallenex.android.pushnotifications;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push notification as the push service delivers it: its id, title, message and image, and the content it leads to
 * (a details uri), with the time it arrived.
 */
public class PushNotificationPayload {
    public final int notificationId;
    public final String title;
    public final String message;
    public final String imageUrl;
    public final String contentUri;
    public final long receivedAt;

    public PushNotificationPayload(int notificationId, String title, String message, String imageUrl, String contentUri,
                                   long receivedAt) {
        this.notificationId = notificationId;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.contentUri = contentUri;
        this.receivedAt = receivedAt;
    }

    /** The payload of the service's data: {id, title, message (or body), imageUrl, contentUri, receivedAt}. */
    public static PushNotificationPayload fromJson(JSONObject json) {
        return new PushNotificationPayload(json.optInt("id", -1), json.optString("title"),
                json.optString("message", json.optString("body")), json.optString("imageUrl", null),
                json.optString("contentUri", null), json.optLong("receivedAt", System.currentTimeMillis()));
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("id", notificationId).put("title", title).put("message", message)
                    .put("imageUrl", imageUrl).put("contentUri", contentUri).put("receivedAt", receivedAt);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "PushNotificationPayload" + toJson();
    }
}
