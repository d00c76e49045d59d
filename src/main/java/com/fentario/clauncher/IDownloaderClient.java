package com.fentario.clauncher;

import android.content.Context;

/**
 * Receives an ExpansionDownloader's reports. States use the Play downloader's numbering: 2
 * fetching URL, 3 connecting, 4 downloading, 5 completed, 15 failed unlicensed, 16 failed
 * fetching URL, 18 failed canceled, 19 failed.
 */
public interface IDownloaderClient {
    Context getContext();

    IExpansionPolicy getExpansionPolicy();

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(long overallTotal, long overallProgress);
}
