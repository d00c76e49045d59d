/*
 * Drives the app's launch under Robolectric and prints what each screen shows. start binds the
 * licensing intent to the stub service, resolves the launcher activity and may create the
 * expansion file before anything runs. It then hands each started intent to run in turn. run
 * builds the activity, answers its permission request, and pumps the main looper until the
 * activity finishes or a dialog appears. texts flattens the visible text of a view tree for
 * printing.
 */
package com.fentario.clauncher;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.licensing.LicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part in starting the app, here under Robolectric: run only by the README's
 * start command. -Dstart.permission=deny answers the storage request with a refusal;
 * -Dstart.obb=present places the expansion file as the Play Store would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(GoogleExpansionPolicy.SERVICE_DESCRIPTOR).setPackage("com.android.vending");
        // The stub then answers this bind, so license checks get a reply without a Play Store.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", LicensingService.class.getName()), new LicensingService());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        ResolveInfo info = application.getPackageManager().resolveActivity(launch, 0);
        // run reads intent.getComponent(), so the resolved class is set explicitly here.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        if ("present".equals(System.getProperty("start.obb"))) {
            // Reads obb.manifest's name and size, as the launcher does.
            String[] manifest = new String(application.getAssets().open("obb.manifest").readAllBytes()).trim().split("\\s+");
            File obb = new File(ExpansionDownloader.getSaveFilePath(application), manifest[0]);
            // The save directory may not exist yet in a fresh test file system.
            obb.getParentFile().mkdirs();
            try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
                // The file holds only zeros but has exactly the listed length.
                file.setLength(Long.parseLong(manifest[1]));
            }
        }

        android.app.Activity activity = run(launch);

        // Each finished activity's next started intent is run in turn, until run returns null or
        // nothing was started.
        while (activity != null) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            activity = started == null ? null : run(started);
        }
    }

    private android.app.Activity run(Intent intent) throws Exception {
        System.out.println("Started " + intent.getComponent().getClassName() + (intent.hasExtra("OBB_PATH") ? " with OBB_PATH " + intent.getStringExtra("OBB_PATH") : ""));
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends android.app.Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        android.app.Activity activity = Robolectric.buildActivity(type, intent).setup().get();

        // Only subclasses of the package's own Activity are driven further, and any other class
        // ends the chain.
        if (!(activity instanceof Activity)) {
            return null;
        }

        String[] requested = shadowOf(activity).getLastRequestedPermission() == null ? null : shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        if (requested != null) {
            boolean allow = !"deny".equals(System.getProperty("start.permission"));
            System.out.println("Permission request " + String.join(", ", requested) + ": " + (allow ? "allowed" : "denied"));

            if (allow) {
                // Granting before the callback means permission checks made inside it already see
                // the grant.
                shadowOf(activity.getApplication()).grantPermissions(requested);
            }

            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, requested, new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }

        String shown = "";

        // At most 1500 steps with a 20 ms sleep each, so at least 30 seconds. The loop stops early
        // once the activity finishes or any dialog is shown.
        for (int i = 0; i < 1500 && !activity.isFinishing() && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String text = texts(activity.getWindow().getDecorView());

            // Only changed text is printed, so a screen that stays the same is printed once.
            if (!text.isEmpty() && !text.equals(shown)) {
                System.out.println("Screen shows: " + text);
                shown = text;
            }

            Thread.sleep(20);
        }

        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();

        if (dialog != null) {
            // The message is stripped from the dialog's texts, so message "M" with texts "M | OK"
            // prints "Dialog: M [OK]".
            System.out.println("Dialog: " + shadowOf(dialog).getMessage() + " [" + texts(dialog.getWindow().getDecorView()).replace(shadowOf(dialog).getMessage() + " | ", "") + "]");
            return null;
        }

        // An activity still open after the loop gives null and ends the chain.
        return activity.isFinishing() ? activity : null;
    }

    private static String texts(View view) {
        // Depth first, with " | " only between non-empty parts, so texts "A", hidden, "B" give "A
        // | B".
        String result = view instanceof TextView && view.isShown() ? ((TextView)view).getText().toString() : "";

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                String child = texts(((ViewGroup)view).getChildAt(i));
                result += result.isEmpty() || child.isEmpty() ? child : " | " + child;
            }
        }

        return result;
    }
}
