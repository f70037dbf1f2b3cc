package com.vallenex.android.playback;

import com.vallenex.android.offline.DownloadInfoStatus;

/**
 * Every operation names the item it acts on. Results come back through the callbacks given to
 * setCallbacks, each tagged with that item.
 */
public interface PlayerContentDownloader {

    void download(final DownloadContentInfo diInstance);

    /**
     * Allows pausing and resuming of transfers
     *
     * @param diInstance
     */
    void suspend(final DownloadContentInfo diInstance);

    void resume(final DownloadContentInfo diInstance);

    /**
     * Allows clearing of transfers after they have already begun
     * but before they have finished.
     *
     * @param diInstance
     */
    void remove(final DownloadContentInfo diInstance);

    void renewKeys(final DownloadContentInfo diInstance);

    void add(final DownloadContentInfo diInstance);
    /**
     * Allows deletion of downloaded files after the entire download has completed.
     *
     * @param diInstance
     */
    void delete(final DownloadContentInfo diInstance);

    /**
     * Sets the callbacks that receive download events.
     *
     * @param callbacks
     */
    void setCallbacks(final PlayerContentDownloaderCallbacks callbacks);

    /**
     * In PlayerContentDownloaderImpl this releases both internal downloaders.
     */
    void release();

    /**
     * Check if the downloader currently tracks the playback duration of a content we asked it to download.
     *
     * @return true if it's tracking the playback duration
     */
    boolean tracksPlaybackDuration();

    interface PlayerContentDownloaderCallbacks {
        /**
         * Throughput arrives as a String, not as a number.
         */
        void onDownloaded(final DownloadContentInfo diInstance, final long elapsedTime, final String kbs);

        void onError(final DownloadContentInfo diInstance, final Exception error);

        void onInitialized(final DownloadContentInfo diInstance);

        void onStatusUpdate(final DownloadContentInfo diInstance, final DownloadInfoStatus status, final float progress);

        /**
         * Called when the DRM licence has been updated
         *
         * @param diInstance
         */
        void onDrmLicenseUpdated(final DownloadContentInfo diInstance);

        /**
         * Called when the DRM licence has expired
         *
         * @param diInstance
         */
        void onDrmLicenseExpired(final DownloadContentInfo diInstance);
    }
}
