package com.vallenex.android.offline;

/** Where a download stands, as the content downloader reports it. */
public enum DownloadInfoStatus {
    QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED
}
