/*
 * Gives every AnalyticsEventListener callback an empty body, so an instance receives events
 * without reacting to any. No state is kept or forwarded, so an override need not call super, and
 * callbacks left alone simply return.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.playback.SharedPlayer;

/**
 * Simple implementation of the AnalyticsEventListener interface that will receive events as fired by the analytics system.
 * Users should extend this one and override the methods they are interested in getting the events for.
 */
public class SimpleAnalyticsEventListener implements AnalyticsEventListener {
    /**
     * A subclass that overrides only onVodPurchase, for example, still gets no-ops for every other
     * callback.
     */
    @Override
    public void onVodPurchase(Playable assetPurchased) {

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onSearch(int numResults, String searchTerms) {

    }

    @Override
    public void onTabEnter(int tabIndex) {

    }

    @Override
    public void onTabExit(int tabIndex) {

    }

    @Override
    public void onStartPlayback(PlayableCopy copy, CommonInfo info, int currentPosition) {

    }

    @Override
    public void onStopPlayback(PlayableCopy copy, CommonInfo info, int currentPosition, boolean playbackFinished, int errorCode) {

    }

    @Override
    public void onTrickplay(Playable currentPlayable, CommonInfo info, int trickPlayMode, int startPositionInSecs, int endPositionInSecs) {

    }

    @Override
    public void onThirdPartyAppStart(String appId, String url) {

    }

    @Override
    public void onReturnFromThirdPartyApp(String appId, String url, long duration) {

    }

    @Override
    public void onPlaybackTuneIn(Playable playable, PlayMode playMode, Long currentPosition) {

    }

    @Override
    public void onPlaybackError(SharedPlayer player, Playable playable, PlayableResource resource) {

    }

    @Override
    public void onPlaybackAudioSubtitlesSelected(CommonInfo currentProgram, PlayMode playType, String selectedAudio, String subTitle) {

    }

    @Override
    public void setRCCaptionsButtonPressed(boolean toHide) {

    }
}
