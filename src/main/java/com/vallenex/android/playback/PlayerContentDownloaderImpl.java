package com.vallenex.android.playback;

import android.content.Context;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.third_party.loggly.LogglyClient;
import com.vallenex.android.utils.ItvLog;

/**
 * Holds two CDownloader instances. cDownloader serves the active download, and
 * cDownloaderDeleteInfo serves deletes and key-expiry checks, so those two operations do not
 * change the active downloader's current item.
 */
public class PlayerContentDownloaderImpl implements PlayerContentDownloader {

    private static final String TAG = "PlayerContentDownloaderImpl";

    private CDownloader cDownloader;
    private CDownloader cDownloaderDeleteInfo;

    public PlayerContentDownloaderImpl(Context appContext, LogglyClient logClient, MinervaPlayer player, SessionDataManager sessionDataManager) {
        cDownloader = new CDownloader(appContext, logClient, player, sessionDataManager);
        cDownloaderDeleteInfo = new CDownloader(appContext, logClient, player, sessionDataManager);
    }

    /**
     * Anything other than a DownloadContentInfo, including null, returns false. The check runs on
     * the delete downloader, recreated for this item, so the active download keeps its current
     * item.
     */
    public boolean checkExpiredKeysAndNotify(final CommonInfo instance) {
        // Delegate the actual work to the downloader member
        if (instance instanceof DownloadContentInfo) {
            DownloadContentInfo diInstance = (DownloadContentInfo) instance;
            cDownloaderDeleteInfo.setCurrentItem(diInstance);
            cDownloaderDeleteInfo.createDownloader(diInstance.getDownloadPlayableResource());
            return cDownloaderDeleteInfo.checkExpiredKeysAndNotify(diInstance);
        }
        return false;
    }

    @Override
    public void download(final DownloadContentInfo diInstance) {
        // Delegate the actual work to the downloader member
        if (diInstance != cDownloader.getCurrentItem()) {
            cDownloader.setCurrentItem(diInstance);
            cDownloader.destroy();
            cDownloader.createDownloader(diInstance.getDownloadPlayableResource());
            cDownloader.download(diInstance);
        }
    }

    @Override
    public void suspend(final DownloadContentInfo diInstance) {
        // Delegate the actual work to the downloader member
        cDownloader.suspend(diInstance);
    }

    @Override
    public void resume(final DownloadContentInfo diInstance) {
        ItvLog.d(TAG, "resume() downloadContentInfo=" + diInstance);
        // Delegate the actual work to the downloader member
        if (diInstance != cDownloader.getCurrentItem()) {
            download(diInstance);
        } else {
            cDownloader.resume(diInstance);
        }
    }

    @Override
    public void remove(final DownloadContentInfo diInstance) {
        // Delegate the actual work to the downloader member
        cDownloader.remove(diInstance);
    }

    @Override
    public void add(final DownloadContentInfo diInstance) {
        // Delegate the actual work to the downloader member
        cDownloader.add(diInstance);
    }

    @Override
    public void delete(final DownloadContentInfo diInstance) {
        // Pause the current download before the delete is processed
        cDownloader.pauseCurrentDownloadBeforeDelete(diInstance);
        // Delegate the actual work to the delete downloader member
        cDownloaderDeleteInfo.setCurrentItem(diInstance);
        // Recreated for every delete from the item's own playable resource, so one delete never
        // acts on a previous item's downloader.
        cDownloaderDeleteInfo.createDownloader(diInstance.getDownloadPlayableResource());
        cDownloaderDeleteInfo.delete(diInstance);
    }

    @Override
    public void setCallbacks(final PlayerContentDownloaderCallbacks callbacks) {
        // Delegate the actual work to the downloader members
        cDownloader.setCallbacks(callbacks);
        // Both downloaders report to the same callbacks, so delete and key-check events arrive
        // together with download events.
        cDownloaderDeleteInfo.setCallbacks(callbacks);
    }

    @Override
    public boolean tracksPlaybackDuration() {
        // Always false in this implementation.
        return false;
    }

    @Override
    public void renewKeys(DownloadContentInfo diInstance) {
        ItvLog.d(TAG, "renewKeys downloadContentInfo=" + diInstance);
        // Unlike download(), there is no identity check here. The item always becomes current and
        // a new downloader is created, even if the item was already current.
        cDownloader.setCurrentItem(diInstance);
        cDownloader.createDownloader(diInstance.getDownloadPlayableResource());
        cDownloader.renewKeys(diInstance);
    }

    @Override
    public void release() {
        cDownloader.release();
        cDownloaderDeleteInfo.release();
    }
}
