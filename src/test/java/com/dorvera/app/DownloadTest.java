/*
 * Drives the download flow end to end against a loopback HttpServer that serves 64 KB of DATA from
 * a requested Range start. Each test launches the activity past the agreement, takes the
 * JavaScript bridge registered as androidJs, and calls startDownload as the page would.
 * runServices hands the resulting service intents to a created DownloadService, and idleUntil
 * polls until the background download shows its result. The gate and cut flags shape the first
 * ranged request from byte 0, for the pause and dropped-connection tests. ThreadDao is also
 * checked directly for its per-URL, per-thread rows.
 */
package com.dorvera.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import app.download.db.ThreadDao;
import app.download.model.ThreadInfo;
import app.web.JsBridge;
import com.dorvera.app.download.DownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final byte[] DATA = new byte[64 * 1024];
    static {
        for (int i = 0; i < DATA.length; i++) {
            // The i / 251 term keeps the pattern from repeating every 256 bytes, so a chunk
            // written at the wrong offset would not match. Byte 251 is 251 * 31 + 1 = 7782, stored
            // as 102.
            DATA[i] = (byte) (i * 31 + i / 251);
        }
    }

    HttpServer server;
    /** When set, a download from byte 0 sends two parts 600 ms apart, then waits for it. */
    CountDownLatch gate;
    /** When set, a download from byte 0 drops the connection after 8 KB. */
    boolean cut;
    String url;
    MainActivity activity;
    JsBridge bridge;
    ServiceController<DownloadService> service;

    @Before
    public void start() throws Exception {
        // FileProvider keeps its roots in a static cache: each test has other directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Port 0 picks a free port, which is read back for url. The cached pool lets a handler
        // blocked on the gate run alongside the requests that follow.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/game.apk", this::serve);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        activity = TestApp.launchAfterAgreement().get();
        bridge = (JsBridge) shadowOf(activity.gameWebView).getJavascriptInterface("androidJs");
        // The service is only created here; its start commands come through runServices.
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void stop() {
        if (gate != null) {
            // Releases a handler still waiting on the gate, so it ends now rather than after its
            // 10-second wait.
            gate.countDown();
        }
        server.stop(0);
    }

    void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        // "bytes=8192-" gives 8192; a request without the header gets a plain 200 from byte 0.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (range != null && from == 0 && cut) {
            // A length of 0 makes the server send the body chunked with no set length. Throwing
            // after 8 KB ends the exchange with the body unfinished.
            exchange.sendResponseHeaders(206, 0);
            exchange.getResponseBody().write(DATA, 0, 8192);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        }
        // A range's end past the file is cut to the file.
        exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // Only a ranged request from byte 0 is held, so a request from a later offset is
            // served straight through.
            if (range != null && from == 0 && gate != null) {
                out.write(DATA, 0, 4096);
                out.flush();
                Thread.sleep(600);
                out.write(DATA, 4096, 4096);
                out.flush();
                // Once the gate opens or 10 seconds pass, the rest is sent from byte 8192, where
                // the second part ended.
                gate.await(10, TimeUnit.SECONDS);
                from = 8192;
            }
            out.write(DATA, from, DATA.length - from);
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }

    /** Hands each service intent that the app started to the service, as the system would. */
    void runServices() {
        Intent intent;
        // Loops because every startService call is queued on the shadow, and none runs until it is
        // handed over here.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, calling TestApp.idle before each check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            TestApp.idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    void startDownload() {
        bridge.startDownload(url);
        TestApp.idle();
        // The service only sees intents already queued on the activity, hence the bridge call,
        // then TestApp.idle, then runServices.
        runServices();
    }

    Intent awaitInstaller() throws InterruptedException {
        // peek leaves the intent queued for getNextStartedActivity below; the checks match what
        // FileOpener builds.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        TestApp.idle();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return installer;
    }

    File apk() {
        return new File(activity.downloadDir, "game.apk");
    }

    @Test
    public void withoutStoragePermissionTheDialogOpensTheAppSettings() {
        // No storage permission is granted in this test, so the tap leads to the settings dialog,
        // and no service starts.
        bridge.startDownload(url);
        TestApp.idle();

        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("StorageJumpPermission");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dorvera.app", settings.getDataString());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void downloadWritesTheFileReportsProgressAndOpensTheInstaller() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startDownload();

        awaitInstaller();
        assertArrayEquals(DATA, Files.readAllBytes(apk().toPath()));
        assertEquals("javascript:refreshProcess(100)", shadowOf(activity.gameWebView).getLastEvaluatedJavascript());
        // Completion deletes the saved thread rows for the URL.
        assertTrue(MainActivity.threadDao.loadThreads(url).isEmpty());
    }

    @Test
    public void aSecondTapPausesAndAThirdResumesFromTheSavedOffset() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The gate holds the first response after 8 KB, so the download is still running when the
        // second tap comes.
        gate = new CountDownLatch(1);
        startDownload();
        idleUntil(() -> activity.downloadProgress.containsKey(url));

        startDownload();
        // The gate is released only after the pausing tap, so the pause happens while the response
        // is held.
        gate.countDown();
        // Waits until the pause has saved a thread row with some bytes finished.
        idleUntil(() -> !MainActivity.threadDao.loadThreads(url).isEmpty()
                && MainActivity.threadDao.loadThreads(url).get(0).finished > 0);
        ThreadInfo saved = MainActivity.threadDao.loadThreads(url).get(0);
        assertTrue(saved.finished < DATA.length);
        // The status 4 answer carries the saved percentage: finished over end, times 100,
        // truncated.
        assertEquals("{\"status\": 4, \"data\": \"" + (int) (saved.finished / (float) saved.end * 100) + "\"}",
                bridge.getAppInstallInfo("com.other.game", url));

        // With the gate cleared, any request from byte 0 goes straight through.
        gate = null;
        startDownload();
        awaitInstaller();
        assertArrayEquals(DATA, Files.readAllBytes(apk().toPath()));
    }

    @Test
    public void aDroppedConnectionKeepsTheProgressTellsTheUserAndATapResumes() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first ranged request from byte 0 gets 8 KB and then a dropped connection.
        cut = true;
        startDownload();
        idleUntil(() -> "javascript:refreshAppInfo()".equals(shadowOf(activity.gameWebView).getLastEvaluatedJavascript()));
        assertEquals("下载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.downloadProgress.containsKey(url));
        // 8192 of 65536 bytes is 12.5 percent, truncated to 12, so the progress made before the
        // drop was kept.
        assertEquals("{\"status\": 4, \"data\": \"12\"}", bridge.getAppInstallInfo("com.other.game", url));

        cut = false;
        startDownload();
        awaitInstaller();
        assertArrayEquals(DATA, Files.readAllBytes(apk().toPath()));
    }

    @Test
    public void aDownloadedApkIsReportedAndInstalled() throws Exception {
        // The APK is placed by hand, with no permission and no server request. Status 2 reports it
        // as downloaded, and a tap opens the installer on it.
        apk().getParentFile().mkdirs();
        Files.write(apk().toPath(), DATA);

        assertEquals("{\"status\": 2, \"data\": \"\"}", bridge.getAppInstallInfo("com.other.game", url));
        bridge.startDownload(url);
        assertTrue(awaitInstaller().getData().getPath().endsWith("/game.apk"));
    }

    @Test
    public void anInstalledGameIsLaunchedAndItsApkDeleted() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.installed.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        // Registers the package with the shadow PackageManager; it has no launcher activity yet.
        shadowOf(activity.getPackageManager()).installPackage(game);
        apk().getParentFile().mkdirs();
        Files.write(apk().toPath(), DATA);

        assertEquals("{\"status\": 1, \"data\": \"\"}", bridge.getAppInstallInfo(game.packageName, url));
        // Reporting the game as installed also removed its downloaded APK.
        assertFalse(apk().exists());
        // The page then asks about another game; a tap on this one still launches this one.
        assertEquals("{\"status\": 0, \"data\": \"\"}", bridge.getAppInstallInfo("com.other.game", url.replace("game", "other")));

        bridge.startDownload(url);
        TestApp.idle();
        // With no launcher activity the tap cannot open the game, so it shows this toast and
        // refreshes the page's app info.
        assertEquals("app未安装，请下载后重新安装", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:refreshAppInfo()", shadowOf(activity.gameWebView).getLastEvaluatedJavascript());

        ComponentName main = new ComponentName(game.packageName, game.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Adding a MAIN/LAUNCHER activity lets the next tap start it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        bridge.startDownload(url);
        TestApp.idle();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void anEmptyUrlIsRefused() {
        bridge.startDownload("");
        TestApp.idle();
        assertEquals("下载链接不能为空，请联系客服", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threadRecordsAreKeptPerUrlAndThreadId() {
        ThreadDao dao = new ThreadDao(activity);
        dao.insertThread(new ThreadInfo(0, "a", 0, 100, 0));
        dao.insertThread(new ThreadInfo(1, "a", 100, 200, 0));
        dao.insertThread(new ThreadInfo(0, "b", 0, 50, 0));
        assertTrue(dao.isExists("a", 1));
        assertFalse(dao.isExists("b", 1));

        // Only the row for "a" and thread 1 changes; thread 0 of "a" and the "b" row keep 0.
        dao.updateFinished("a", 1, 42);
        List<ThreadInfo> a = dao.loadThreads("a");
        assertEquals(2, a.size());
        assertEquals(0, a.get(0).finished);
        assertEquals(42, a.get(1).finished);
        assertEquals(200, a.get(1).end);
        assertEquals(0, dao.loadThreads("b").get(0).finished);

        // Deleting by URL removes both rows of "a" and leaves "b".
        dao.deleteThread("a");
        assertTrue(dao.loadThreads("a").isEmpty());
        assertEquals(1, dao.loadThreads("b").size());
    }
}
