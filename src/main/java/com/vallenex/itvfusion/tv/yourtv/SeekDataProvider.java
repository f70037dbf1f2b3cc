package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.leanback.widget.PlaybackSeekDataProvider;

import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.SeekData;
import com.vallenex.itvfusion.tv.yourtv.player.CustomPlayerAdapter;

/**
 * The seek positions and thumbnails of the transport row's seek, from the player's seek data and
 * thumbnails. Without thumbnails it gives no positions, so the seek goes in steps. A thumbnail
 * that the player has not loaded yet is handed on when the player reports it.
 */
public class SeekDataProvider extends PlaybackSeekDataProvider implements MinervaPlayer.ThumbnailListener {
    private final CustomPlayerAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<ResultCallback> pendingThumbnails = new SparseArray<>();
    private MinervaPlayer player;

    public SeekDataProvider(Context context, MinervaPlayer player, CustomPlayerAdapter adapter) {
        this.adapter = adapter;
        setPlayer(player);
    }

    public void setPlayer(MinervaPlayer player) {
        if (this.player != null) {
            this.player.setThumbnailListener(null);
        }
        pendingThumbnails.clear();
        this.player = player;
        if (player != null) {
            player.setThumbnailListener(this);
        }
    }

    /** A new playback: the thumbnails asked for the previous one are dropped. */
    public void onResetPlayback() {
        reset();
    }

    @Override
    public long[] getSeekPositions() {
        if (player == null || !adapter.showThumbnails()) {
            return null;
        }
        SeekData seekData = player.getSeekData();
        return seekData != null ? seekData.positions : null;
    }

    @Override
    public void getThumbnail(int index, ResultCallback callback) {
        byte[][] thumbnails = player != null ? player.getThumbnailsData() : null;
        if (thumbnails != null && index >= 0 && index < thumbnails.length && thumbnails[index] != null) {
            callback.onThumbnailLoaded(decode(thumbnails[index]), index);
        } else {
            pendingThumbnails.put(index, callback);
        }
    }

    @Override
    public void reset() {
        pendingThumbnails.clear();
    }

    @Override
    public void thumbnailReceived(int thumbnailNumber, byte[] result) {
        handler.post(() -> {
            ResultCallback callback = pendingThumbnails.get(thumbnailNumber);
            if (callback != null && result != null) {
                pendingThumbnails.remove(thumbnailNumber);
                callback.onThumbnailLoaded(decode(result), thumbnailNumber);
            }
        });
    }

    private static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
