// Stand-in for the TV input companion library's ChannelSetupStepFragment: the setup step that syncs the input's channels.
package com.google.android.media.tv.companionlibrary.setup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;

import java.util.List;

/**
 * A guided step with one action: choosing it syncs the channels of the subclass's input by its sync service. The action shows the progress; when the sync is done
 * the activity finishes with RESULT_OK, and when it fails the action offers it again.
 */
public abstract class ChannelSetupStepFragment<T extends EpgSyncJobService> extends GuidedStepFragment {
    private GuidedAction scan;
    private boolean syncing;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EpgSyncJobService.SYNC_STATUS);
            if (EpgSyncJobService.SYNC_FINISHED.equals(status)) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return;
            }
            syncing = EpgSyncJobService.SYNC_SCANNED.equals(status);
            scan.setTitle(syncing ? "Channels found: " + intent.getIntExtra(EpgSyncJobService.BUNDLE_KEY_CHANNELS_SCANNED, 0)
                    : "Channel sync failed: try again");
            notifyActionChanged(0);
        }
    };

    /** The sync service of the input. */
    public abstract Class<T> getEpgSyncJobServiceClass();

    /** The id of the input whose channels are set up. */
    public abstract String getInputId();

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        scan = new GuidedAction.Builder(getActivity()).title("Scan channels").build();
        actions.add(scan);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (!syncing) {
            syncing = true;
            scan.setTitle("Scanning channels");
            notifyActionChanged(0);
            EpgSyncJobService.requestImmediateSync(getActivity(), getInputId(),
                    new ComponentName(getActivity(), getEpgSyncJobServiceClass()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(statusReceiver, new IntentFilter(EpgSyncJobService.ACTION_SYNC_STATUS_CHANGED));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        super.onStop();
    }
}
