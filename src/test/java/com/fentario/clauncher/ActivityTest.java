/*
 * Robolectric tests of the launcher Activity's flow. A delivered OBB file starts Main after a
 * delay. A licensing refusal or a failed download shows a fatal dialog. A download writes the file
 * and fills the progress bar. A denied storage permission either asks again or offers app
 * settings, and back during a download asks for confirmation. A local HttpServer serves the
 * expansion file, and the Licensed subclass swaps in a fixed policy so downloads skip the licence
 * check. A latch holds the /slow response half way until a test or the teardown releases it. The
 * helpers advance the main looper in steps so background threads and posted UI work both progress.
 */
package com.fentario.clauncher;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.vending.licensing.LicensingService;
import com.bradero.loveboat.gplay.Main;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    private static final String OBB_NAME = "main.1.com.bradero.loveboat.gplay.obb";
    /**
     * 1 MiB; the progress bar counts in units of 256 bytes, so the test expects OBB_SIZE >> 8,
     * which is 4096.
     */
    private static final int OBB_SIZE = 1048576;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The same path the downloader writes to and doesFileExist checks.
     */
    private final File obb = new File(ExpansionDownloader.getSaveFilePath(application), OBB_NAME);
    /**
     * Also counted down in stopServer, so a /slow handler still waiting ends with the test rather
     * than after 20 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server = null;

    /** The launcher with a test's own policy, behind the licence check. */
    public static class Licensed extends Activity {
        /**
         * Static because Robolectric creates the activity itself; downloadFrom sets it before
         * launch.
         */
        static List<IExpansionPolicy.ExpansionFile> files;

        @Override
        public IExpansionPolicy getExpansionPolicy() {
            // The lambda implements getExpansionFiles and returns whatever files holds when the
            // downloader asks.
            return () -> files;
        }
    }

    @After
    public void stopServer() {
        release.countDown();

        if (server != null) {
            server.stop(0);
        }
    }

    private <T extends Activity> T launch(Class<T> type) {
        // The intent names the base Activity class while buildActivity creates the given type, so
        // Licensed runs under the launcher's own intent.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(application, Activity.class.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the launcher, storage allowed, with a policy that lists the expansion file at path. */
    private Licensed downloadFrom(String path) throws IOException {
        // Granting storage first lets the launcher go on to the policy instead of asking for the
        // permission.
        shadowOf(application).grantPermissions(STORAGE);
        Licensed.files = Arrays.asList(new IExpansionPolicy.ExpansionFile(serve() + path, OBB_NAME, OBB_SIZE));
        return launch(Licensed.class);
    }

    private void assertStartedMainWithTheFile(Activity launcher) {
        // getNextStartedActivity consumes the intent, so each launcher can be checked once;
        // OBB_PATH must carry the file's absolute path.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertEquals(obb.getAbsolutePath(), started.getStringExtra("OBB_PATH"));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 100 ms looper time plus 20 ms real sleep, about 10 seconds of wall
        // time, so posted tasks and background threads both advance.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog dialog() throws InterruptedException {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the click's posted work before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the expansion file at /obb, half of it at /slow until released, and 500 elsewhere. */
    private String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();

            // Both paths declare the full length up front; /slow flushes the first half so the
            // client writes bytes before the latch holds back the rest.
            if (path.equals("/obb") || path.equals("/slow")) {
                exchange.sendResponseHeaders(200, OBB_SIZE);

                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[OBB_SIZE / 2]);
                    out.flush();

                    if (path.equals("/slow")) {
                        // Waits at most 20 seconds, then sends the second half either way.
                        release.await(20, TimeUnit.SECONDS);
                    }

                    out.write(new byte[OBB_SIZE / 2]);
                }

                catch (InterruptedException ex) {
                    // Rethrown as IOException, the only checked exception the handler may throw.
                    throw new IOException(ex);
                }
            }

            else {
                // -1 means no body; any other path, such as /missing, gets 500, which fails the
                // download.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void deliveredFileLaunchesMainAfterTheDelay() throws Exception {
        // A sparse file of the right length is enough, since doesFileExist compares only the
        // length.
        obb.getParentFile().mkdirs();

        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            file.setLength(OBB_SIZE);
        }

        Activity launcher = launch(Activity.class);
        // No permission request is made when the file is already there.
        assertNull(shadowOf(launcher).getLastRequestedPermission());
        // One second of looper time covers the delay before Main is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertStartedMainWithTheFile(launcher);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void licensingRefusalShowsTheFatalDialog() throws Exception {
        shadowOf(application).grantPermissions(STORAGE);
        // Robolectric answers the bind only for an intent equal to this one, package included.
        Intent bind = new Intent(GoogleExpansionPolicy.SERVICE_DESCRIPTOR).setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "LicensingService"), new LicensingService());

        Activity launcher = launch(Activity.class);
        AlertDialog dialog = dialog();
        // This service's answer must end in the unlicensed message, with Main never started.
        assertEquals(application.getString(R.string.state_failed_unlicensed), shadowOf(dialog).getMessage());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // The neutral button closes the launcher.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void downloadWritesTheFilesThenLaunchesMain() throws Exception {
        Licensed launcher = downloadFrom("/obb");
        // Peeks rather than takes the start intent, so assertStartedMainWithTheFile can still
        // consume it.
        idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);

        assertEquals(OBB_SIZE, obb.length());
        // The content view's second child is the dashboard, and its first child is the progress
        // bar.
        ViewGroup dashboard = (ViewGroup)((ViewGroup)launcher.findViewById(android.R.id.content)).getChildAt(1);
        ProgressBar progressBar = (ProgressBar)dashboard.getChildAt(0);
        assertEquals(OBB_SIZE >> 8, progressBar.getMax());
        // Max and progress are both 1048576 >> 8 = 4096 once every byte is counted.
        assertEquals(OBB_SIZE >> 8, progressBar.getProgress());

        assertStartedMainWithTheFile(launcher);
    }

    @Test
    public void serverErrorEndsInTheFailedDialog() throws Exception {
        Licensed launcher = downloadFrom("/missing");
        assertEquals(application.getString(R.string.state_failed), shadowOf(dialog()).getMessage());
        // The failed download left no partial file behind.
        assertFalse(obb.exists());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionAsksAgainWhileARationaleAppliesElseOffersSettings() throws Exception {
        Activity launcher = launch(Activity.class);
        Object first = shadowOf(launcher).getLastRequestedPermission();
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // A denied result while a rationale applies shows the explanation dialog, whose positive
        // button asks again.
        launcher.onRequestPermissionsResult(19229, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = dialog();
        assertEquals(String.format(application.getString(R.string.text_denied_permission), launcher.getTitle()), shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A new request object shows that the permission was asked for again.
        assertNotSame(first, shadowOf(launcher).getLastRequestedPermission());
        assertFalse(launcher.isFinishing());

        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // Without a rationale, the dialog's neutral button opens the app's details settings and
        // finishes the launcher.
        launcher.onRequestPermissionsResult(19229, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        click((AlertDialog)ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);

        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + application.getPackageName(), settings.getDataString());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void backDuringADownloadOffersYesNoAndCancel() throws Exception {
        Licensed launcher = downloadFrom("/slow");
        // Waits until the first half has reached the file, so the download is in progress when
        // back is pressed.
        idleUntil(() -> obb.length() > 0);

        launcher.onBackPressed();
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(application.getString(R.string.text_close), shadowOf(dialog).getMessage());
        // Neutral dismisses the question and leaves the download running.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
        assertFalse(launcher.isFinishing());

        launcher.onBackPressed();
        // Negative finishes the launcher; the release lets the blocked read return, so the
        // downloader sees the interrupt and deletes its partial file.
        click((AlertDialog)ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        release.countDown();
        idleUntil(() -> !obb.exists());

        // A second launcher shows the close question too, and its positive button finishes it.
        Activity other = launch(Activity.class);
        other.onBackPressed();
        click((AlertDialog)ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(other.isFinishing());
    }

    @Test
    public void readAssetDescriptorsNeedsANameAndANumericSize() {
        // Empty input and a name with no size line fail with NullPointerException, and a
        // non-numeric size fails with NumberFormatException.
        assertThrows(NullPointerException.class, () -> Activity.readAssetDescriptors(new HashSet<>(), new StringReader("")));
        assertThrows(NullPointerException.class, () -> Activity.readAssetDescriptors(new HashSet<>(), new StringReader(OBB_NAME)));
        assertThrows(NumberFormatException.class, () -> Activity.readAssetDescriptors(new HashSet<>(), new StringReader(OBB_NAME + "\nlarge\n")));
    }

    @Test
    public void verifyPermissionsNeedsEveryResultGranted() {
        // An empty result array counts as not granted.
        assertFalse(Activity.verifyPermissions(new int[0]));
        assertFalse(Activity.verifyPermissions(new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertTrue(Activity.verifyPermissions(new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void expansionFileRules() throws Exception {
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        // An empty file has the wrong size: it is kept without the delete flag and removed with
        // it.
        assertFalse(ExpansionDownloader.doesFileExist(application, OBB_NAME, OBB_SIZE, false));
        assertTrue(obb.exists());
        assertFalse(ExpansionDownloader.doesFileExist(application, OBB_NAME, OBB_SIZE, true));
        assertFalse(obb.exists());

        // Entries arrive numbered 2 then 1 but come back ordered 1, 2; the URL is percent-decoded
        // and GR=1 is ignored.
        List<IExpansionPolicy.ExpansionFile> files = GoogleExpansionPolicy.readExpansionFiles("0|1|p|1|u|2:GR=1&FILE_URL2=http%3A%2F%2Fh%2Fp&FILE_NAME2=patch&FILE_SIZE2=7&FILE_URL1=u1&FILE_NAME1=main&FILE_SIZE1=5");
        assertEquals(Arrays.asList("main", "patch"), Arrays.asList(files.get(0).name, files.get(1).name));
        assertEquals("http://h/p", files.get(1).url);
        assertEquals(7, files.get(1).size);
        // Entry 1 lacks FILE_NAME1, so the whole list fails.
        assertThrows(IOException.class, () -> GoogleExpansionPolicy.readExpansionFiles("0|1:FILE_URL1=u1&FILE_SIZE1=5"));
    }
}
