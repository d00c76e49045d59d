/*
 * Worker thread that asks the client's policy for the expansion file list, counts files already in
 * the OBB folder at their listed size as done, and downloads the rest one after another over HTTP.
 * States and overall byte progress go to the client as they happen. run turns downloadFiles'
 * outcome into one final state. requestAbortDownload sets a volatile flag and interrupts, and both
 * loops poll isInterrupted, between files and before each read. A file that did not fully arrive
 * is deleted, so the size check in doesFileExist does not count it later.
 */
package com.fentario.clauncher;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the expansion files that the client's policy lists and that are missing, reporting
 * states and overall progress in bytes to the client.
 */
public class ExpansionDownloader extends Thread {
    // The Play downloader's state numbers, which Activity.onDownloadStateChanged switches on.
    public static final int STATE_FETCHING_URL = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_DOWNLOADING = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_FAILED_UNLICENSED = 15;
    public static final int STATE_FAILED_FETCHING_URL = 16;
    public static final int STATE_FAILED_CANCELED = 18;
    public static final int STATE_FAILED = 19;

    /**
     * Used for both connect and read timeouts, so a server that sends nothing for 30 seconds ends
     * the download in an IOException.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final IDownloaderClient client;
    /**
     * Volatile because requestAbortDownload writes it on the caller's thread while run reads it on
     * this one.
     */
    private volatile boolean abortRequested = false;

    public ExpansionDownloader(IDownloaderClient client) {
        super("ExpansionDownloader");
        this.client = client;
    }

    /**
     * Stops the download, deletes the file in progress and reports the canceled state. A plain
     * interrupt stops it the same way but reports nothing.
     */
    public void requestAbortDownload() {
        abortRequested = true;
        interrupt();
    }

    @Override
    public void run() {
        int state;

        try {
            state = downloadFiles();
        }

        catch (IOException ex) {
            // Every download IOException, including a non-200 response and a size mismatch thrown
            // by downloadFile, ends as STATE_FAILED.
            Log.e(Activity.LOG_TAG, "" + ex);
            state = STATE_FAILED;
        }

        // The flag overrides whatever downloadFiles returned, so an abort during a failing
        // download still reports canceled.
        if (abortRequested) {
            state = STATE_FAILED_CANCELED;
        }

        else if (isInterrupted()) {
            return;
        }

        client.onDownloadStateChanged(state);
    }

    private int downloadFiles() throws IOException {
        // Reported before the policy call, which blocks until the answer is known.
        client.onDownloadStateChanged(STATE_FETCHING_URL);
        List<IExpansionPolicy.ExpansionFile> files;

        try {
            files = client.getExpansionPolicy().getExpansionFiles();
        }

        catch (IOException ex) {
            // A failed policy query maps to STATE_FAILED_FETCHING_URL, unlike download errors,
            // which become STATE_FAILED in run.
            Log.e(Activity.LOG_TAG, "" + ex);
            return STATE_FAILED_FETCHING_URL;
        }

        // null is the policy's not-licensed answer; an empty list falls through and completes at
        // once with nothing to download.
        if (files == null) {
            return STATE_FAILED_UNLICENSED;
        }

        Context context = client.getContext();
        List<IExpansionPolicy.ExpansionFile> missing = new ArrayList<IExpansionPolicy.ExpansionFile>();
        long overallTotal = 0;
        long overallProgress = 0;

        // Present files count towards progress, so it starts above zero: sizes 100 and 50 with the
        // first present give total 150 and progress 100 before any byte is read. A present file of
        // the wrong size is deleted here and queued again.
        for (IExpansionPolicy.ExpansionFile file : files) {
            overallTotal += file.size;

            if (doesFileExist(context, file.name, file.size, true)) {
                overallProgress += file.size;
            }

            else {
                missing.add(file);
            }
        }

        for (IExpansionPolicy.ExpansionFile file : missing) {
            // Checked before each file, so an interrupt between files skips connecting to the next
            // one.
            if (isInterrupted()) {
                return STATE_FAILED_CANCELED;
            }

            client.onDownloadStateChanged(STATE_CONNECTING);
            // Each call's returned progress feeds the next, so onDownloadProgress reports a
            // running figure across all files.
            overallProgress = downloadFile(context, file, overallTotal, overallProgress);
        }

        // An interrupt during the last file also reaches this return; run then replaces it with
        // canceled or returns without a report.
        return STATE_COMPLETED;
    }

    /**
     * Returns the overall progress after the file. A file that is not complete, through an error
     * or an interrupt, is deleted.
     */
    private long downloadFile(Context context, IExpansionPolicy.ExpansionFile expansionFile, long overallTotal, long overallProgress) throws IOException {
        File folder = new File(getSaveFilePath(context));
        // The mkdirs result is ignored; if the folder can't be made, the FileOutputStream below
        // throws.
        folder.mkdirs();
        File file = new File(folder, expansionFile.name);
        boolean complete = false;

        // openConnection does not connect yet; getResponseCode does, so the timeouts set below
        // still apply.
        HttpURLConnection connection = (HttpURLConnection)new URL(expansionFile.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        try {
            int responseCode = connection.getResponseCode();

            // Any code but 200, other 2xx codes included, throws here, and finally deletes the
            // file.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + expansionFile.url);
            }

            client.onDownloadStateChanged(STATE_DOWNLOADING);

            // Try-with-resources closes both streams before the size check, so file.length() sees
            // every written byte.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;

                // isInterrupted is tested before each read, so an interrupt stops the loop after
                // the current chunk of at most 64 KiB; a read blocked on the socket still waits
                // for data or the read timeout.
                while (!isInterrupted() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    overallProgress += count;
                    client.onDownloadProgress(overallTotal, overallProgress);
                }
            }

            // Skipped once interrupted, since the file is deleted anyway; a server that sends
            // fewer or more bytes than the policy's size makes the file fail.
            if (!isInterrupted() && file.length() != expansionFile.size) {
                throw new IOException(expansionFile.name + " has " + file.length() + " bytes instead of " + expansionFile.size);
            }

            // Stays false if any step above throws or an interrupt came, which is what makes
            // finally delete the file.
            complete = !isInterrupted();
        }

        finally {
            connection.disconnect();

            if (!complete) {
                file.delete();
            }
        }

        return overallProgress;
    }

    /**
     * True when the file stands in the OBB folder at the given size. A file of another size is
     * deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        // Only the file under getSaveFilePath counts; the same name elsewhere does not.
        File file = new File(getSaveFilePath(context), fileName);

        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }

            // downloadFiles passes true, so a stale or partial file is cleared before it is queued
            // for download.
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }

        return false;
    }

    /**
     * The OBB folder on external storage, where the Play Store delivers expansion files.
     */
    public static String getSaveFilePath(Context context) {
        // Built from the external storage root and the package name as root/Android/obb/package;
        // the folder is not created here.
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "obb" + File.separator + context.getPackageName();
    }

    /**
     * Maps a state number to its message string; 1, 7, 8, 9, 12 and 14, which this class never
     * reports, still get their own strings, and any other unnamed number gets state_unknown.
     */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case 1: return R.string.state_idle;
            case STATE_FETCHING_URL: return R.string.state_fetching_url;
            case STATE_CONNECTING: return R.string.state_connecting;
            case STATE_DOWNLOADING: return R.string.state_downloading;
            case STATE_COMPLETED: return R.string.state_completed;
            case 7: return R.string.state_paused_by_request;
            case 8: return R.string.state_paused_wifi_disabled_need_cellular_permission;
            case 9: return R.string.state_paused_need_cellular_permission;
            case 12: return R.string.state_paused_roaming;
            case 14: return R.string.state_paused_sdcard_unavailable;
            case STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            case STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
            case STATE_FAILED_CANCELED: return R.string.state_failed_canceled;
            case STATE_FAILED: return R.string.state_failed;
            default: return R.string.state_unknown;
        }
    }
}
