package com.vallenex.android.playback;

import android.content.Context;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.offline.DownloadInfoStatus;
import com.vallenex.android.third_party.loggly.LogglyClient;
import com.vallenex.android.utils.ItvLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one item at a time into the app's files (downloads/<content id>): the file behind the playback
 * resource that createDownloader was given, with status and progress to the callbacks. A suspended download waits
 * until it is resumed; removing or deleting an item drops its file. Clear content carries no DRM licence, so there
 * are no keys to renew or to expire.
 */
public class CDownloader {
    private static final String TAG = "CDownloader";

    private final Context context;
    private PlayerContentDownloader.PlayerContentDownloaderCallbacks callbacks;
    private DownloadContentInfo currentItem;
    private PlayableResource resource;
    private Thread worker;
    private Thread stopped;
    private volatile boolean suspended;

    public CDownloader(Context appContext, LogglyClient logClient, MinervaPlayer player, SessionDataManager sessionDataManager) {
        this.context = appContext;
    }

    public DownloadContentInfo getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(DownloadContentInfo item) {
        currentItem = item;
    }

    /** The resource that the next download reads. */
    public void createDownloader(PlayableResource playableResource) {
        resource = playableResource;
    }

    public void setCallbacks(PlayerContentDownloader.PlayerContentDownloaderCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void add(DownloadContentInfo item) {
        status(item, DownloadInfoStatus.QUEUED, 0);
    }

    public synchronized void download(DownloadContentInfo item) {
        destroy();
        Thread previous = stopped;
        PlayableResource source = resource;
        if (source == null || !source.hasPlaybackUrl()) {
            error(item, new IOException("Nothing to download for " + item.getContentId()));
            return;
        }
        suspended = false;
        String url = source.getPlaybackUrl();
        worker = new Thread(() -> {
            try {
                if (previous != null) {
                    previous.join(); // the stopped download finishes with its file first
                }
            } catch (InterruptedException e) {
                return;
            }
            copy(item, url);
        }, TAG);
        worker.start();
    }

    private void copy(DownloadContentInfo item, String url) {
        long started = System.currentTimeMillis();
        File file = fileOf(item);
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    while (suspended) {
                        Thread.sleep(200);
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    status(item, DownloadInfoStatus.DOWNLOADING, total > 0 ? (float) done / total : 0);
                }
            }
            long elapsed = Math.max(1, System.currentTimeMillis() - started);
            status(item, DownloadInfoStatus.COMPLETED, 1);
            if (callbacks != null) {
                callbacks.onDownloaded(item, elapsed, String.valueOf(done * 8 / elapsed));
            }
        } catch (InterruptedException e) {
            file.delete(); // removed, deleted or replaced
        } catch (IOException e) {
            ItvLog.w(TAG, "download of " + url + " failed", e);
            file.delete();
            error(item, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void suspend(DownloadContentInfo item) {
        if (item == currentItem && worker != null) {
            suspended = true;
            status(item, DownloadInfoStatus.PAUSED, 0);
        }
    }

    public void resume(DownloadContentInfo item) {
        if (item == currentItem) {
            suspended = false;
        }
    }

    public void pauseCurrentDownloadBeforeDelete(DownloadContentInfo item) {
        suspend(currentItem);
    }

    public void remove(DownloadContentInfo item) {
        if (item == currentItem) {
            destroy();
        }
        fileOf(item).delete();
    }

    public void delete(DownloadContentInfo item) {
        remove(item);
    }

    /** Clear content has no keys: the licence is as good as new. */
    public void renewKeys(DownloadContentInfo item) {
        if (callbacks != null) {
            callbacks.onDrmLicenseUpdated(item);
        }
    }

    /** Clear content has no keys that expire. */
    public boolean checkExpiredKeysAndNotify(DownloadContentInfo item) {
        return false;
    }

    /** Stops the running download. */
    public synchronized void destroy() {
        if (worker != null) {
            suspended = false;
            worker.interrupt();
            stopped = worker;
            worker = null;
        }
    }

    public void release() {
        destroy();
        callbacks = null;
    }

    private File fileOf(DownloadContentInfo item) {
        return new File(new File(context.getFilesDir(), "downloads"), String.valueOf(item.getContentId()).replaceAll("[^\\w.-]", "_"));
    }

    private void status(DownloadContentInfo item, DownloadInfoStatus status, float progress) {
        if (callbacks != null) {
            callbacks.onStatusUpdate(item, status, progress);
        }
    }

    private void error(DownloadContentInfo item, Exception e) {
        status(item, DownloadInfoStatus.FAILED, 0);
        if (callbacks != null) {
            callbacks.onError(item, e);
        }
    }
}
