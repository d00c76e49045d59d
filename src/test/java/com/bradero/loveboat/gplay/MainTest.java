/*
 * Robolectric tests of the game's Main activity, started with an OBB_PATH extra the way the
 * launcher starts it. They check the order of init log lines, AppsFlyer setup, event reporting
 * read back from AppsFlyer's request cache, receipt validation off the test thread, the hardware
 * id fallback, and the update check against a local HTTP server that serves a store page. Work
 * done in the background is awaited by polling with short sleeps or a latch. State shared across
 * runs lives in static fields: storePort, the process-wide URL handler factory, and the
 * NativeInterface statics the tests write.
 */
package com.bradero.loveboat.gplay;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.cache.CacheManager;
import com.appsflyer.cache.RequestCacheData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Static because the URL handler installed once per JVM reads it; each run of the update test
     * sets it to its own server's port.
     */
    private static int storePort = 0;

    private Main main;

    @Before
    public void startMainAsTheLauncherDoes() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Main.class.getName()).putExtra("OBB_PATH", "main.1.com.bradero.loveboat.gplay.obb");
        // setup() drives create, start and resume, so Main's onCreate callbacks have run before
        // each test starts.
        main = Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    @Test
    public void onCreateRunsTheInitsThenSetsUpFabric() {
        // Main is an april activity, so its constructor set activity, and onCreate stored the
        // versionName the package manager reports.
        assertSame(main, com.april.NativeInterface.activity);
        assertEquals("1.0", com.april.NativeInterface.versionName);
        assertEquals(main.APPSFLYER_DEV_KEY, AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        assertEquals(main.APPSFLYER_GCM_SENDER_ID, AppsFlyerProperties.getInstance().getString("gcmProjectNumber"));

        List<String> tags = new ArrayList<String>();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only these four tags are collected so other logging can't disturb the order, which
            // must be exact, including two renretro lines.
            if (Arrays.asList("cstore", "renretro", "ggs", "Fabric").contains(item.tag)) {
                tags.add(item.tag);
            }
        }

        assertEquals(Arrays.asList("cstore", "renretro", "renretro", "ggs", "Fabric"), tags);
    }

    @Test
    public void reportReachesAppsFlyerWithTheEventAndItsPairs() throws Exception {
        com.renretro.NativeInterface.report("level_start");
        com.renretro.NativeInterface.report("level_end", new String[] {"score", "stars"}, new Object[] {"120", "3"});

        String start = null;
        String end = null;

        // Polls the request cache every 50 ms for at most about 5 seconds, stopping once both
        // events are found.
        for (int i = 0; i < 100 && (start == null || end == null); i++) {
            Thread.sleep(50);

            for (RequestCacheData request : CacheManager.getInstance().getCachedRequests(main)) {
                // A request that doesn't match leaves the earlier find in place.
                start = request.getPostData().contains("\"eventName\":\"level_start\"") ? request.getPostData() : start;
                end = request.getPostData().contains("\"eventName\":\"level_end\"") ? request.getPostData() : end;
            }
        }

        // An event without pairs carries an empty JSON object; level_end's pairs appear escaped
        // because eventValue is a JSON string inside the post body.
        assertTrue(start, start.contains("\"eventValue\":\"{}\""));
        assertTrue(end, end.contains("\\\"score\\\":\\\"120\\\"") && end.contains("\\\"stars\\\":\\\"3\\\""));
    }

    @Test
    public void validateReceiptReturnsAppsFlyersAnswer() throws Exception {
        // Runs on its own executor thread and is bounded to 10 seconds; only a non-null answer is
        // checked.
        Future<String> result = Executors.newSingleThreadExecutor().submit(() -> com.renretro.NativeInterface.validateReceipt("key", "signature", "{\"orderId\":\"1\"}", "0.99", "USD"));
        assertNotNull(result.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void uniqueHardwareIdIsAndroidIdElseTheDevice() {
        // With no android_id set, the id falls back to Build.DEVICE; writing android_id to the
        // secure settings switches it.
        assertEquals(Build.DEVICE, com.velnedex.NativeInterface.getUniqueHardwareId());
        Settings.Secure.putString(main.getContentResolver(), "android_id", "0123456789abcdef");
        assertEquals("0123456789abcdef", com.velnedex.NativeInterface.getUniqueHardwareId());
    }

    @Test
    public void checkForUpdatesRecordsOnlyANewerStoreVersion() throws Exception {
        // setURLStreamHandlerFactory may be called only once per JVM, so later runs keep the first
        // factory and only change storePort.
        if (storePort == 0) {
            // The store's https address leads to a server of this test; other hosts stay unreachable, as offline.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals("play.google.com")) {
                        throw new UnknownHostException(url.getHost());
                    }

                    // Sends the request to the local server over plain HTTP, keeping path and
                    // query.
                    return new URL("http", "127.0.0.1", storePort, url.getFile()).openConnection();
                }
            });
        }

        // One-element arrays let the handler lambda see values the test changes between checks.
        final String[] version = {"0.9"};
        final CountDownLatch[] served = {new CountDownLatch(1)};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/store/apps/details", exchange -> {
            byte[] page = ("<html>\n<div class=\"content\" itemprop=\"softwareVersion\"> " + version[0] + "  </div> </div>\n</html>\n").getBytes(StandardCharsets.UTF_8);
            // Only a query for this package gets 200; any other id gets 404 with the same page.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery().equals("id=" + main.getPackageName()) ? 200 : 404, page.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }

            served[0].countDown();
        });
        server.start();
        storePort = server.getAddress().getPort();

        try {
            com.velnedex.NativeInterface.updateVersion = "";
            com.velnedex.NativeInterface.checkForUpdates();
            assertTrue(served[0].await(10, TimeUnit.SECONDS));
            // The latch proves the page was served; the sleep then gives the check time to finish
            // before asserting that 0.9, older than 1.0, recorded nothing.
            Thread.sleep(500);
            assertEquals("", com.velnedex.NativeInterface.updateVersion);

            version[0] = "1.1";
            com.velnedex.NativeInterface.checkForUpdates();

            // Polls for up to about 5 seconds until the background check records 1.1.
            for (int i = 0; i < 100 && com.velnedex.NativeInterface.updateVersion.isEmpty(); i++) {
                Thread.sleep(50);
            }

            assertEquals("1.1", com.velnedex.NativeInterface.updateVersion);

            // A newer major version with fewer digits than the installed one is newer too.
            com.april.NativeInterface.versionName = "1.10";
            // Reset so the loop below waits for this check's result, not the earlier 1.1.
            com.velnedex.NativeInterface.updateVersion = "";
            version[0] = "2.0";
            com.velnedex.NativeInterface.checkForUpdates();

            for (int i = 0; i < 100 && com.velnedex.NativeInterface.updateVersion.isEmpty(); i++) {
                Thread.sleep(50);
            }

            assertEquals("2.0", com.velnedex.NativeInterface.updateVersion);
        }

        finally {
            // Closes the server at once; the installed URL handler stays and reaches the next
            // run's server through storePort.
            server.stop(0);
        }
    }
}
