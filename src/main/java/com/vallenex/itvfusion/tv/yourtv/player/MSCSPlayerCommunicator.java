/*
 * Handles playback commands from other screens. pushContent resolves a URI to content, then starts
 * it on the UI thread and replies to the sender with a status. pullContent reports what this
 * device is playing, and stopPlayback stops it. Status replies are skipped when the sender is this
 * device or there is no command id.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.RecordingsUtils;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

public class MSCSPlayerCommunicator implements PlayerCommunicator {
    private final static String TAG = "MSCSPlayerCommunicator";

    private final ManagerHolder managers;
    /**
     * The identity of this device, compared by reference in sendStatusUpdate so no status is sent
     * back to itself.
     */
    private final  ItvScreenDevice THIS_SCREEN;
    private final SingleActivity singleActivity;

    public MSCSPlayerCommunicator(SingleActivity singleActivity,
                                  ManagerHolder managers,
                                  ItvScreenDevice thisScreen) {
        this.managers = managers;
        this.THIS_SCREEN = thisScreen;
        this.singleActivity = singleActivity;
    }

    @Override
    public void pushContent(ItvScreenDevice src, int commandId, String uri, int playPosition, String type) {
        ItvLog.d(TAG, "pushContent: " + uri);
        ItvLog.d(TAG, "" + playPosition);

        RecordingsDataManager_v3 recordings_v3 = ItvSession.getInstance().getRecordings_v3();
        ExternalSourceType externalSourceType = ExternalSourceType.parse(type);
        CommonInfo playback = null;
        // Non-backoffice sources are looked up among remembered recordings when recordings are
        // loaded. Backoffice sources, and any source while recordings are null, are fetched from
        // the edge manager. A failed fetch leaves playback null, which later yields a NO_CONTENT
        // reply.
        if (externalSourceType != ExternalSourceType.BACKOFFICE && recordings_v3 != null) {
            playback = RecordingsUtils.getMemorizedObject(uri, externalSourceType.name(), recordings_v3);
        } else {
            try {
                playback = AbsDataManager.get(uri, managers.edge);
            } catch (Exception ex) {
                ItvLog.e(TAG, "Can't get pushed content at uri: " + uri, ex);
            }
        }
        MseBundle mseBundle = new MseBundle(playback, playPosition, src, commandId);
        // The content is resolved on the calling thread; only the start is posted to the UI
        // thread.
        managers.itvSession.postOnUIThread(() -> startPlaybackOf(mseBundle));
    }

    /**
     * Returns the Playable of the current player, or null if there is no player.
     * @return Playable object that second screen replies
     */
    @Override
    public Playable pullContent() {
        // Assumes the playback fragment exists; null is returned only when it has no player.
        MinervaPlayer minervaPlayer = singleActivity.getPlaybackFragment().getPlayer();
        return minervaPlayer != null ? minervaPlayer.pullPlayable() : null;
    }

    @Override
    public void stopPlayback(int commandId) {
        // commandId is not used, and no status is sent for a stop.
        singleActivity.stopPlayback();
    }

    @Override
    public void availableContent(ItvScreenDevice itvScreenDevice, int i, String s, String s1) {

    }

    private void startPlaybackOf(MseBundle mseBundle) {
        // Without a playback service the command is dropped, and the sender gets no reply at all.
        if (!managers.sessionData.hasPlayback()) {
            ItvLog.d(TAG, "No playback service available - ignoring startPlaybackOf");
            return;
        }

        if (mseBundle.playback == null) {
            sendStatusUpdate(mseBundle.commandSource, PlayStatus.NO_CONTENT, mseBundle.commandId);
        } else {
            // OK is sent before playback starts, with the pushed position and the content's
            // default play mode.
            sendStatusUpdate(mseBundle.commandSource, PlayStatus.OK, mseBundle.commandId);
            SingleActivity.startPlayback(managers.itvSession.getContext(), mseBundle.playback, mseBundle.position, PlayMode.getDefault(mseBundle.playback));
        }
    }

    private void sendStatusUpdate(ItvScreenDevice sender, PlayStatus stat, Integer commandId) {
        // A missing device is only logged.
        if(sender != null && sender != THIS_SCREEN && commandId != null) {
            try {
                StbManager.getInstance().sendStatusUpdate(sender, stat.getValue(), commandId);
            } catch (StbManager.DeviceNotFoundException e) {
                ItvLog.d(TAG, e.getDevice() + " not found");
            } catch (InstantiationException e) {}
        }
    }

    @Override
    public void onNotificationReceived(ItvScreenDevice itvScreenDevice, int i, PlayStatus playStatus) {

    }
}
