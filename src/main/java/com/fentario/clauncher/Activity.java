/*
 * Launcher screen that shows a splash image and reads the packaged obb.manifest asset to see
 * whether the listed expansion file is already on the device with the expected size. If it is, the
 * activity named in the LAUNCH_ACTIVITY meta-data starts at once. Otherwise the activity asks for
 * external storage write permission where runtime permissions apply. It then lays a progress bar,
 * status text and error dialog over the splash and starts an ExpansionDownloader, which reports
 * back through the IDownloaderClient callbacks. Each callback moves its view work onto the UI
 * thread. On completion the same launch path passes the file's absolute path as the OBB_PATH extra
 * and finishes this activity after the LAUNCH_DELAY meta-data delay.
 */
package com.fentario.clauncher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;

/**
 * As the IDownloaderClient, this activity supplies the downloader's context and expansion policy
 * and receives its state and progress reports.
 */
public class Activity extends android.app.Activity implements IDownloaderClient {
    public static final String LOG_TAG = "clauncher";

    /**
     * Bound to the looper of the thread that constructs the activity; proceedAndLaunch uses it to
     * delay the launch of the target activity.
     */
    protected final Handler handler = new Handler();

    /**
     * Created lazily by getAbsoluteLayout; all download widgets live in it, so changing its
     * visibility shows or hides the whole dashboard at once.
     */
    private AbsoluteLayout absoluteLayout = null;

    /**
     * Filled by readAssetDescriptors; a HashSet so that a descriptor with the same file and size
     * is kept once, via AssetDescriptor.equals and hashCode. Stays empty if the manifest cannot be
     * read.
     */
    private Collection<AssetDescriptor> assets = new HashSet<AssetDescriptor>();
    private ProgressBar progressBar = null;
    private TextView progressText = null;
    private AlertDialog fatalMessage = null;

    /**
     * Last state shown by onDownloadStateChanged; starting at -1 makes the first reported state
     * count as a change unless the downloader reports -1 itself.
     */
    private int state = -1;
    /**
     * Set only while a download is under way; proceedAndLaunch and the No button of the back
     * dialog clear it, and onDestroy interrupts it if it is still set.
     */
    private ExpansionDownloader downloader = null;

    /**
     * setPackage changes the caller's own intent as well, so every bindService call made through
     * this activity resolves only against that package.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // force binding to the Play Store package
        service.setPackage("com.android.vending");
        return super.bindService(service, conn, flags);
    }

    /**
     * Reads the meta-data of this activity's own component and returns any value as toString text,
     * so integer meta-data comes back as its decimal digits. Returns null when there is no
     * meta-data bundle, the key is missing or the component is not found.
     */
    String getMetaDataString(String metaDataName) {
        String value;

        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            Bundle metaData = activityInfo.metaData;

            if (metaData != null) {
                Object o = metaData.get(metaDataName);

                if (o != null) {
                    value = o.toString();
                }

                else {
                    value = null;
                }
            }

            else {
                value = null;
            }
        }

        catch (PackageManager.NameNotFoundException ex) {
            value = null;
        }

        return value;
    }

    /**
     * Parses the meta-data text as a decimal int; a missing key yields null, Integer.parseInt
     * throws, and the result is 0. For example, an absent LAUNCH_DELAY means the launch is posted
     * without delay.
     */
    int getMetaDataInt(String metaDataName) {
        int value;

        try {
            value = Integer.parseInt(getMetaDataString(metaDataName));
        }

        catch (Exception ex) {
            value = 0;
        }

        return value;
    }

    /**
     * addContentView stacks the layout above whatever content is already set, such as the splash,
     * and makes it fill the window.
     */
    AbsoluteLayout getAbsoluteLayout() {
        if (absoluteLayout == null) {
            absoluteLayout = new AbsoluteLayout(this);
            addContentView(absoluteLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.FILL));
        }

        return absoluteLayout;
    }

    /**
     * Returning null from an override skips setContentView in onCreate. The view id is set to the
     * drawable id so that onDestroy can find the view again with findViewById and release its
     * image.
     */
    protected View createSplash() {
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.logo);
        splash.setId(R.drawable.logo);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return splash;
    }

    /**
     * An empty array yields false; otherwise the first result that is not granted ends the loop.
     * For example, {GRANTED, DENIED} returns false at the second entry.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        boolean result = false;

        // At least one result must be checked.
        if (grantResults.length >= 1) {
            // Verify that each required permission has been granted, otherwise return false.
            for (int permissionResult : grantResults) {
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return result;
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Exceptions from opening or parsing the manifest are only logged, so the check runs over
     * whatever assets holds. With an empty set the loop does not run and the result is true, which
     * sends onCreate straight to proceedAndLaunch.
     */
    boolean expansionFilesDelivered() {
        boolean result = false;

        try {
            Reader reader = new InputStreamReader(getAssets().open("obb.manifest"));
            readAssetDescriptors(assets, reader);
            reader.close();
        }

        catch (Exception ex) {
            Log.e(LOG_TAG, "" + ex);
        }

        for (AssetDescriptor asset : assets) {
            // Each descriptor is checked by file name and the expected size from the manifest.
            if (!ExpansionDownloader.doesFileExist(this, asset.file.toString(), asset.size, false)) {
                return result;
            }
        }

        result = true;

        return result;
    }

    /**
     * Positions are screen fractions plus offsets scaled by densityDpi/240. For example, at
     * 1080x1920 and 480 dpi the bar is 540 wide, 1080/80=13*480/240=26 high, at x 270 and y
     * 1536+60=1596. The text box is 720x200 at x 180 and y 1536-150=1386, so its bottom-aligned
     * text ends just above the bar.
     */
    private void initializeDownloadUI() {
        AbsoluteLayout layout = getAbsoluteLayout();

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(dm.widthPixels / 2, dm.widthPixels / 80 * dm.densityDpi / 240, dm.widthPixels / 4, dm.heightPixels * 4 / 5 + dm.densityDpi * 30 / 240));
        // Placeholder maximum; onDownloadProgress replaces it with the scaled byte total.
        progressBar.setMax(1000);
        layout.addView(progressBar);

        progressText = new TextView(this);
        progressText.setLayoutParams(new AbsoluteLayout.LayoutParams(dm.widthPixels * 2 / 3, dm.densityDpi * 100 / 240, dm.widthPixels / 6, dm.heightPixels * 4 / 5 - dm.densityDpi * 75 / 240));
        progressText.setTextColor(Color.WHITE);
        progressText.setShadowLayer(2, 0, 0, Color.BLACK);
        progressText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layout.addView(progressText);

        // A single dialog is built here and reused for every fatal state; both cancel and the OK
        // button finish the activity.
        fatalMessage = new AlertDialog.Builder(this).create();
        fatalMessage.setCanceledOnTouchOutside(false);

        fatalMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        fatalMessage.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fixed landscape or portrait request is widened to its sensor variant, so the screen
        // may turn to either side within the same orientation.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The title feature is requested before any content is set, as Window.requestFeature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View splash = createSplash();

        if (splash != null) {
            setContentView(splash);
        }

        super.onCreate(savedInstanceState);

        // Besides answering the check, expansionFilesDelivered fills assets, which
        // proceedAndLaunch needs to build OBB_PATH.
        if (expansionFilesDelivered()) {
            proceedAndLaunch();
        }

        else {
            proceedOnCreate();
        }
    }

    /**
     * On API 23 and later without the permission, this only requests it and returns;
     * onRequestPermissionsResult calls it again once the permission is granted. Otherwise it
     * builds the download UI before starting the downloader, so the callbacks always find
     * progressBar, progressText and fatalMessage set.
     */
    protected void proceedOnCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 19229);
        }

        else {
            initializeDownloadUI();

            downloader = new ExpansionDownloader(this);
            downloader.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (downloader != null) {
            downloader.interrupt();
        }

        // Clears the drawable on the splash set up by createSplash; findViewById returns null if
        // an override created a different view.
        ImageView splash = findViewById(R.drawable.logo);

        if (splash != null) {
            splash.setImageDrawable(null);
        }

        super.onDestroy();
    }

    /**
     * Only the request code used in proceedOnCreate is handled. On denial, if a rationale should
     * be shown, dismissing the dialog requests again through proceedOnCreate. Otherwise the dialog
     * can only finish the activity, or open this app's details settings page and then finish.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 19229) {
            if (verifyPermissions(grantResults)) {
                proceedOnCreate();
            }

            else {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                // The activity title fills the format argument of the denial text.
                alertDialog.setMessage(String.format(getString(R.string.text_denied_permission), Activity.this.getTitle()));

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            proceedOnCreate();
                        }
                    });
                }

                else {
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.text_button_app_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            // The settings page starts in a new task and is kept out of the
                            // history.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
                }

                alertDialog.show();
            }
        }
    }

    /**
     * Yes finishes the activity. No also finishes it and, if a download is running, asks the
     * downloader to abort and drops the reference. Cancel only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.text_close));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.text_button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();

                if (downloader != null) {
                    downloader.requestAbortDownload();
                    downloader = null;
                }
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search UI from opening on this screen.
        return false;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public IExpansionPolicy getExpansionPolicy() {
        // A new policy object is built on each call.
        return new GoogleExpansionPolicy(this);
    }

    /**
     * The work runs on the UI thread because it touches views, and a repeated state is ignored. By
     * default the bar is indeterminate, the dashboard visible and the error dialog hidden.
     * STATE_DOWNLOADING and the numbered states 7, 8, 9, 12 and 14 switch the bar to determinate.
     * The four failure states hide the dashboard and show the dialog with the state text.
     * STATE_COMPLETED launches and returns before any visibility or bar change.
     */
    @Override
    public void onDownloadStateChanged(final int newState) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (state != newState) {
                    state = newState;
                    progressText.setText(ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));

                    boolean indeterminate = true;
                    boolean showDashboard = true;
                    boolean showFatalMessage = false;

                    String newStateText = getString(ExpansionDownloader.getDownloaderStringResourceIDFromState(newState));
                    Log.i(LOG_TAG, newStateText);

                    switch (newState) {
                        case 1:
                            break;

                        case ExpansionDownloader.STATE_FETCHING_URL:
                        case ExpansionDownloader.STATE_CONNECTING:
                            break;

                        case ExpansionDownloader.STATE_DOWNLOADING:
                            indeterminate = false;
                            break;

                        case ExpansionDownloader.STATE_COMPLETED:
                            proceedAndLaunch();
                            return;

                        case 7:
                        case 8:
                        case 9:
                        case 12:
                        case 14:
                            indeterminate = false;
                            break;

                        // fatal states: hide the progress and show the message dialog
                        case ExpansionDownloader.STATE_FAILED_UNLICENSED:
                        case ExpansionDownloader.STATE_FAILED_FETCHING_URL:
                        case ExpansionDownloader.STATE_FAILED_CANCELED:
                        case ExpansionDownloader.STATE_FAILED:
                            showDashboard = false;
                            showFatalMessage = true;
                            indeterminate = false;
                            break;

                        default:
                            showDashboard = true;
                            break;
                    }

                    int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;

                    // Visibility is set only when it differs from the target value.
                    if (getAbsoluteLayout().getVisibility() != newDashboardVisibility) {
                        getAbsoluteLayout().setVisibility(newDashboardVisibility);
                    }

                    // The dialog is shown or dismissed only when its state must change; any
                    // exception is printed and ignored, so the bar update below still runs.
                    if (fatalMessage.isShowing() != showFatalMessage) {
                        try {
                            if (showFatalMessage) {
                                fatalMessage.setMessage(newStateText);
                                fatalMessage.show();
                            }

                            else {
                                fatalMessage.dismiss();
                            }
                        }

                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    progressBar.setIndeterminate(indeterminate);
                }
            }
        });
    }

    /**
     * Both byte counts are shifted right by 8 (divided by 256) so they fit in an int for values
     * below 2^39. For example, a total of 1,000,000,000 and progress of 500,000,000 become
     * 3,906,250 and 1,953,125, a half-full bar.
     */
    @Override
    public void onDownloadProgress(final long overallTotal, final long overallProgress) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setMax((int)(overallTotal >> 8));
                progressBar.setProgress((int)(overallProgress >> 8));
            }
        });
    }

    /**
     * The target class comes from the LAUNCH_ACTIVITY meta-data, and each asset's path is the
     * downloader save directory joined with its file name. putExtra replaces the value under the
     * same key, so with several assets only the last one iterated remains in OBB_PATH.
     */
    private void proceedAndLaunch() {
        final Intent intent = new Intent();
        intent.setClassName(this, getMetaDataString("LAUNCH_ACTIVITY"));

        for (AssetDescriptor asset : assets) {
            intent.putExtra("OBB_PATH", new File(new File(ExpansionDownloader.getSaveFilePath(this)), asset.file.toString()).getAbsolutePath());
        }

        // The delay is LAUNCH_DELAY in milliseconds, or 0 when it is missing or not a number.
        // After starting the target, overridePendingTransition(0, 0) turns off the transition
        // animation for the finish.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle extras = intent.getExtras();

                if (extras != null && !extras.isEmpty()) {
                    System.out.println("Intent.extras = " + extras);
                }

                startActivity(intent);

                finish();
                overridePendingTransition(0, 0);
            }
        }, getMetaDataInt("LAUNCH_DELAY"));

        // Clearing the reference keeps onDestroy from interrupting the downloader once the launch
        // is set up.
        downloader = null;
    }

    /**
     * Reads only the first two lines: the first, trimmed, is the file name, and the second,
     * trimmed, is its size in decimal. For example, "main.obb" then "52428800" adds one descriptor
     * of 52,428,800 bytes. A missing line makes trim throw, and a non-numeric size makes parseLong
     * throw. The caller closes the reader.
     */
    static void readAssetDescriptors(Collection<AssetDescriptor> result, Reader reader) throws IOException {
        BufferedReader buffer = new BufferedReader(reader);
        AssetDescriptor asset = new AssetDescriptor();

        String line = buffer.readLine();
        line = line.trim();
        asset.file = new File(line);
        line = buffer.readLine();
        line = line.trim();
        asset.size = Long.parseLong(line);

        result.add(asset);
    }

    /**
     * A value type whose equality covers both the file and the size, so that the assets set treats
     * equal entries as one.
     */
    private static class AssetDescriptor {
        public File file;
        public long size;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // XOR of the high and low 32 bits folds the long size into an int. For example, a size
            // of 5 gives 31*1+5=36 before the file hash is mixed in.
            result = prime * result + (int)(size ^ (size >>> 32));
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // The classes must match exactly, and a null file equals only another null file.
            boolean result = true;

            if (obj == this) {
                result = true;
            }

            else if (obj == null) {
                result = false;
            }

            else if (getClass() != obj.getClass()) {
                result = false;
            }

            else {
                AssetDescriptor other = (AssetDescriptor)obj;

                if (size != other.size) {
                    result = false;
                }

                else if (file == null) {
                    if (other.file != null) {
                        result = false;
                    }
                }

                else if (!file.equals(other.file)) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public String toString() {
            return "AssetDescriptor [file=" + file + ", size=" + size + "]";
        }
    }
}
