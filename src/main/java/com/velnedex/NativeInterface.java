/*
 * Supplies a device identifier and a background update check, reading shared state from
 * com.april.NativeInterface: its activity for the content resolver and package name, and its
 * versionName. getUniqueHardwareId tries a chain of sources and returns the first non-empty one.
 * checkForUpdates fetches the store page for the package on a new thread and extracts the listed
 * version. It stores that version in updateVersion only when it is numerically newer than
 * versionName.
 */
package com.velnedex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class NativeInterface {
    public static final String LOG_TAG = "velnedex";

    public static final String versionRegex                      = "\\s*[\\.0-9]*\\s*";
    public static final String packageNotPublishedIdentifier     = "We're sorry, the requested URL was not found on this server.";

    public static final String rootWeb                           = "https://play.google.com/store/apps/details?id=";
    /**
     * The text after the last occurrence of this marker on a line, cut at htmlTagsWrapped, is
     * taken as the published version.
     */
    public static final String htmlTagsVersion                   = "itemprop=\"softwareVersion\"> ";
    public static final String htmlTagsWrapped                   = "  </div> </div>";
    /**
     * Empty until checkForUpdates finds a newer published version, then holds that version
     * trimmed.
     */
    public static       String updateVersion                     = "";

    public static String getUniqueHardwareId() {
        String uniqueHardwareId = "";
        if( uniqueHardwareId.equals( "" ) ) {
            try {
                // Requires com.april.NativeInterface.activity to be set; otherwise the exception
                // is swallowed and the fallbacks run. A null result becomes empty so the next
                // source is tried.
                uniqueHardwareId = android.provider.Settings.Secure.getString( com.april.NativeInterface.activity.getContentResolver(), "android_id" );
                if( uniqueHardwareId == null ) uniqueHardwareId = "";
            } catch (Throwable throwable) {

            }
        }
        // Each fallback runs only while the id is still empty: device name, then model, then
        // product.
        if( uniqueHardwareId.equals( "" ) ) {
            try {
                uniqueHardwareId = android.os.Build.DEVICE;
            } catch (Throwable throwable) {

            }
        }
        if( uniqueHardwareId.equals( "" ) ) {
            try {
                uniqueHardwareId = android.os.Build.MODEL;
            } catch (Throwable throwable) {

            }
        }
        if( uniqueHardwareId.equals( "" ) ) {
            try {
                uniqueHardwareId = android.os.Build.PRODUCT;
            } catch (Throwable throwable) {

            }
        }
        if( uniqueHardwareId.equals( "" ) ) {
            // Fixed last resort when every source gave an empty string.
            uniqueHardwareId = "android_unique_hardware_id";
        }
        return uniqueHardwareId;
    }

    // Reads the published version from the store page and records it when it is newer than the installed one.
    public static void checkForUpdates() {
        // Skips the check when the installed version is empty or not made of digits and dots,
        // since the numeric comparison below could not parse it.
        if ((!com.april.NativeInterface.versionName.equals(""))
         && (com.april.NativeInterface.versionName.matches(NativeInterface.versionRegex))) {
            // The network work runs on its own thread, so this method returns at once and the
            // result appears later only in updateVersion.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URI(NativeInterface.rootWeb + com.april.NativeInterface.activity.getPackageName()).toURL();

                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String inputLine;
                            String returnedVersion = null;
                            // Scans the whole page, so if the marker is on several lines the last
                            // one wins. For example, a marker followed by "2.3.1  </div> </div>"
                            // yields "2.3.1".
                            while ((inputLine = in.readLine()) != null) {
                                if (inputLine.contains(NativeInterface.htmlTagsVersion)) {
                                    returnedVersion = inputLine.substring(inputLine.lastIndexOf(NativeInterface.htmlTagsVersion) + NativeInterface.htmlTagsVersion.length())
                                            .split(NativeInterface.htmlTagsWrapped)[0];
                                }
                            }

                            // Only a version-like string that differs textually from the installed
                            // one reaches the numeric check.
                            if ((returnedVersion != null)
                             && (returnedVersion.matches(NativeInterface.versionRegex))
                             && (!com.april.NativeInterface.versionName.equals(returnedVersion))) {

                                // Trimmed because the regex allows surrounding whitespace, which
                                // Integer.parseInt would reject.
                                final String updateVersion = returnedVersion.trim();
                                // An empty part, as in "1..2", makes parseInt throw, and
                                // updateVersion is then left unchanged.
                                try {

                                    // The parts between the dots are compared as integers, first to
                                    // last, until two differ, so "1.10" is older than "2.0". A
                                    // missing part counts as 0.
                                    String[] oldParts = com.april.NativeInterface.versionName.split("\\.");
                                    String[] newParts = updateVersion.split("\\.");
                                    int iOldVersion = 0;
                                    int iNewVersion = 0;
                                    // Trace: for installed 1.9.3 and store 1.10, index 0 gives 1
                                    // and 1, and index 1 gives 9 and 10. The loop stops there, and
                                    // since 9 < 10 the update is recorded.
                                    for (int i = 0; (iOldVersion == iNewVersion) && (i < Math.max(oldParts.length, newParts.length)); i++) {
                                        iOldVersion = (i < oldParts.length) ? Integer.parseInt(oldParts[i]) : 0;
                                        iNewVersion = (i < newParts.length) ? Integer.parseInt(newParts[i]) : 0;
                                    }

                                    // When every part matches, as with 1.0 against 1.0.0, both
                                    // values end equal and nothing is recorded.
                                    if (iOldVersion < iNewVersion) {
                                        NativeInterface.updateVersion = updateVersion;
                                    }
                                } catch (NumberFormatException numberFormatException) {

                                }
                            }

                        } finally {
                            // Runs even when reading throws, so the connection is released before
                            // the outer handlers log the error.
                            urlConnection.disconnect();
                        }
                    } catch (URISyntaxException exception) {
                        // Failures are only logged, and updateVersion keeps its previous value.
                        Log.e(NativeInterface.LOG_TAG, exception.toString());
                    } catch (MalformedURLException exception) {
                        Log.e(NativeInterface.LOG_TAG, exception.toString());
                    } catch (IOException exception) {
                        Log.e(NativeInterface.LOG_TAG, exception.toString());
                    }
                }
            }).start();
        }
    }
}
