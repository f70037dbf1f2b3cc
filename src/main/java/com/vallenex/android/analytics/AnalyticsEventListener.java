/*
 * Callback contract that UI and playback code use to report analytics moments, together with the
 * numeric codes those reports send as event parameters. The object type codes are written under
 * OBJECT_TYPE_ID, and OBJ_TYPE_LIVE is also what the event factory compares against when it clamps
 * a TUNE_OUT time to the air end.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.playback.SharedPlayer;

import java.util.Locale;

public interface AnalyticsEventListener {
	/**
	 * Object type codes; the gaps in numbering are values this interface does not define.
	 */
	int OBJ_TYPE_LIVE = 1;
	int OBJ_TYPE_CUTV = 3;
	int OBJ_TYPE_VOD = 7;
	int OBJ_TYPE_NDVR = 8;
	int OBJ_TYPE_LDVR = 9;
	int OBJ_TYPE_RESTART_TV = 12;
	int OBJ_TYPE_TRAILER = 13;

	int PROTOCOL_HLS = 2;

	int LOG_LEVEL_INFO = 3;

	int PLAYER_STATUS_EOF = 1;
	int PLAYER_STATUS_USER_COMMAND = 2;

	/**
	 * Keys for third-party app details passed as extras.
	 */
	String EXTRA_THIRD_PARTY_APP_NAME = "third_party_app.name";
	String EXTRA_THIRD_PARTY_APP_LINK = "third_party_app.link";
	String EXTRA_THIRD_PARTY_APP_START_TIME = "third_party_app.start_time";

	void onTabEnter(int layerId);

	void onTabExit(int layerId);

	void onStartPlayback(PlayableCopy playable, CommonInfo subObject, int playMode);

	void onTrickplay(Playable playable, CommonInfo subObject, int playMode, int trickplayType, int speed);

	void onStopPlayback(PlayableCopy playable, CommonInfo subObject, int playMode, boolean contentService, int errorCode);

	void onPlaybackTuneIn(Playable playable, PlayMode playMode, Long subObjectId);

	void onLogin();

	void onLogout();

	void onPlaybackError(SharedPlayer sharedPlayer, Playable playable, PlayableResource playbackOption);

	void onPlaybackAudioSubtitlesSelected(CommonInfo subObjectId, PlayMode playMode, String previous, String actual);

	void onReturnFromThirdPartyApp(String name, String link, long startTime);

	void onThirdPartyAppStart(String name, String link);

	void onSearch(int searchType, String query);

	void onVodPurchase(Playable item);

	void setRCCaptionsButtonPressed(boolean captionsButtonPressed);

	/**
	 * Field names for content-selection reports, sent in lower-case form.
	 */
	enum ContentSelectedStripeParams {
		CONTAINER_NAME,
		CONTENT_TYPE,
		STRIPE_STYLE,
		CONTAINER_CONTENT_TITLE,
		CONTAINER_CONTENT_INFO,
		CONTENT_ROW_HEADER,
		CONTENT_ID,
		CONTAINER_POSTER_SCALING,
		CONTAINER_SOURCE,
		CONTAINER_ORIENTATION,
		IMAGE_TAGS_M,
		IMAGE_TAGS_O;

		public String val() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
