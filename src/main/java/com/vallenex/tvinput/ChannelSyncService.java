/*
 * Feeds the system TV guide from the session. getChannels builds the channel rows.
 * getProgramsForChannel later reads each row's stored channel JSON to find that channel again in
 * the EPG and list its programs. Both methods first get the session's managers through managers().
 * playData builds the provider data that every channel and program row carries.
 */
package com.vallenex.tvinput;

import static com.vallenex.tvinput.LiveTVInputService.KEY_CHANNEL_JSON;
import static com.vallenex.tvinput.LiveTVInputService.KEY_IS_ENCRYPTED;
import static com.vallenex.tvinput.LiveTVInputService.KEY_IS_RESTRICTED;
import static com.vallenex.tvinput.LiveTVInputService.KEY_PROTOCOL;

import android.net.Uri;

import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.InternalProviderData;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.SyncAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The system TV input's EPG sync: the session's live lineup becomes the input's channels, and each channel's guide
 * its programs. Every row carries what LiveTVInputService plays it from: the channel's JSON, its stream's url,
 * protocol and encryption, and whether the channel is restricted (as strings).
 */
public class ChannelSyncService extends EpgSyncJobService {
    private static final String TAG = "ChannelSyncService";

    /**
     * Passed with TimeUnit.SECONDS as the wait for the session's home in managers().
     */
    private static final long HOME_TIMEOUT_SECONDS = 60;

    private static ManagerHolder managers() throws Exception {
        return SyncAdapter.valueForPromise(ItvSession.getInstance().home(), HOME_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /** The channels of the session's lineup, each with its JSON as the backend gives it. */
    @Override
    public List<Channel> getChannels() throws Exception {
        ManagerHolder managers = managers();
        // Asks for the first page of 1000 live_tv channels and passes the session's adult-channel
        // setting through.
        Map<String, Object> args = new HashMap<>();
        args.put("page", 0);
        args.put("size", 1000);
        args.put("showAdultContent", managers.itvSession.isAdultChannelsAllowed());
        args.put("contentType", "live_tv");
        // The backend's JSON for each channel, keyed by channel id, so the lineup below can be
        // matched to it. If an id repeats, the last item wins.
        Map<String, JSONObject> jsonById = new HashMap<>();
        for (Object item : (List<?>) managers.edge.requestCollection("epg", "channels", args)) {
            JSONObject json = new JSONObject((Map<?, ?>) item);
            jsonById.put(TvChannel.fromJSON(json).getChannelId(), json);
        }
        List<Channel> channels = new ArrayList<>();
        // Order and membership follow the EPG lineup: a lineup channel missing from the fetched
        // page gets no row.
        for (TvChannel channel : managers.epg.getChannelLineup()) {
            JSONObject json = jsonById.get(channel.getChannelId());
            if (json != null) {
                channels.add(new Channel.Builder()
                        .setDisplayNumber(channel.getChannelNumber())
                        .setDisplayName(channel.getTitle())
                        .setInternalProviderData(playData(channel, json.toString()))
                        .build());
            }
        }
        ItvLog.d(TAG, "getChannels(): " + channels.size());
        return channels;
    }

    /** The channel's guide between the times, from the session's EPG. */
    @Override
    public List<Program> getProgramsForChannel(Uri channelUri, Channel channel, long startMs, long endMs)
            throws Exception {
        ManagerHolder managers = managers();
        // The channel JSON that playData stored ties the row back to the session's channel. Its id
        // is looked up again in the EPG, and a channel no longer there gets an empty guide.
        String channelJson = (String) channel.getInternalProviderData().get(KEY_CHANNEL_JSON);
        TvChannel tvChannel = managers.epg.getChannelWithId(TvChannel.fromJSON(new JSONObject(channelJson)).getChannelId());
        List<Program> programs = new ArrayList<>();
        if (tvChannel == null) {
            return programs;
        }
        // Runs the channel browse for the window on this thread before reading scheduled programs.
        // The span is passed in whole seconds, so a 3-hour window gives 10800.
        managers.epg.getChannelBrowseRunnable(tvChannel, startMs,
                (int) TimeUnit.MILLISECONDS.toSeconds(endMs - startMs), ItvProgramObject.class).run();
        long time = startMs;
        // Walks program by program from startMs, moving time to each program's end. A program
        // overlapping the window start therefore comes first, and the last may run past endMs. For
        // example, a 10:00–12:00 window with programs 9:30–10:30 and 10:30–12:30 yields both, then
        // stops.
        while (time < endMs) {
            TvProgram program;
            try {
                program = managers.epg.getScheduledProgram(tvChannel, time);
            } catch (EpgDataManager.EpgNotCollectedException e) {
                break; // the guide has a gap here
            }
            // A missing program, or one ending at or before time, would not move time forward, so
            // the walk stops rather than looping.
            if (program == null || program.getEndDateTime() <= time) {
                break;
            }
            programs.add(new Program.Builder()
                    .setTitle(program.getTitle())
                    .setStartTimeUtcMillis(program.getStartDateTime())
                    .setEndTimeUtcMillis(program.getEndDateTime())
                    .setInternalProviderData(playData(tvChannel, channelJson))
                    .build());
            time = program.getEndDateTime();
        }
        return programs;
    }

    /**
     * With no default playable resource, the channel's own uri becomes the video url and the
     * protocol is UNKNOWN. The encrypted and restricted flags are stored as the strings "true" and
     * "false".
     */
    private static InternalProviderData playData(TvChannel channel, String channelJson) {
        InternalProviderData data = new InternalProviderData();
        PlayableResource resource = channel.getDefaultPlayableResource();
        data.setVideoUrl(resource != null ? resource.getPlaybackUrl() : channel.getUri());
        data.put(KEY_CHANNEL_JSON, channelJson);
        data.put(KEY_PROTOCOL, resource != null ? resource.getPlayableProtocol().name() : PlayableResource.Protocol.UNKNOWN.name());
        data.put(KEY_IS_ENCRYPTED, String.valueOf(resource != null && resource.isEncrypted()));
        data.put(KEY_IS_RESTRICTED, String.valueOf(channel.isRestricted()));
        return data;
    }
}
