/*
 * Runs UpgradeService end to end through Launch.start against a local HTTP server started once per
 * class. The server counts every request and serves seeded random bytes at /app.apk, and a 404
 * elsewhere. The tests cover the full-screen window and the dialog built on FullscreenActivity.
 * They also cover saving into the private files dir, the FileProvider install intent, dismissing
 * the dialog unless forced, error toasts with self-stop, fetching a version once, and the size
 * check in isExist. FileProvider's static root cache is cleared before each test, because each
 * test gets a new files dir.
 */
package com.lanlario.zf51;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;

import com.lanlario.zf51.dailog.MyUpdateDailog;
import com.lanlario.zf51.services.UpgradeService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest {

    /**
     * 300 * 1024 = 307200 bytes, filled from a Random seeded with 51, so the content is the same
     * on every run.
     */
    private static final byte[] APK = new byte[300 * 1024];
    /**
     * Shared by all tests, so a test compares its values before and after an action rather than
     * absolute counts.
     */
    private static final AtomicInteger hits = new AtomicInteger();
    private static HttpServer server;

    @Before
    public void forgetRoots() throws Exception { // FileProvider keeps its roots for the whole run, each test has its own files dir
        // getDeclaredField throws NoSuchFieldException if FileProvider has no field by this name,
        // which fails every test during setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @BeforeClass
    public static void serve() throws Exception {
        new Random(51).nextBytes(APK);
        // Port 0 asks the system for a free port, which url reads back later; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Any other path, such as /missing.apk, gets a short text body.
            byte[] body = exchange.getRequestURI().getPath().equals("/app.apk") ? APK : "not found".getBytes();
            // The status is chosen by comparing references with APK; passing the body length sends
            // a fixed Content-Length.
            exchange.sendResponseHeaders(body == APK ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void launchOpensFullScreen() {
        // An empty url is enough, since only the activity's window state is checked here and not
        // the download outcome.
        Launch.start("", "launch", false);
        int flags = FullscreenActivity.instance.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(FullscreenActivity.instance.getActionBar());
    }

    @Test
    public void downloadsAndInstalls() throws Exception {
        UpgradeService service = Launch.start(url("/app.apk"), "2", false).get();
        MyUpdateDailog dialog = (MyUpdateDailog) ShadowDialog.getLatestDialog();
        // The dialog's context wraps the activity, so unwrapping it once must give the same
        // FullscreenActivity instance.
        assertSame(FullscreenActivity.instance, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // The bar's max must equal the 307200 bytes that were served.
        assertEquals(APK.length, dialog.getProgressBar().getMax());

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.lanlario.zf51.fileprovider", install.getData().getAuthority());
        String name = install.getData().getLastPathSegment();
        // The saved name is the url's last segment, then digits, then .apk, such as
        // app.apk123.apk.
        assertTrue(name.matches("app\\.apk\\d+\\.apk"));
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lanlario_zf51/apk/" + name);
        assertArrayEquals(APK, Files.readAllBytes(saved.toPath())); // 私有目录，其他应用无法替换
        Notification done = notifications().get(0);
        assertEquals("下载完成", done.tickerText.toString());
        // Tapping the completion notification must open the same content URI as the install
        // activity.
        assertEquals(install.getData(), shadowOf(done.contentIntent).getSavedIntent().getData());

        // Message 1 carries the downloaded bytes in arg1 and the total in arg2; 153600 of 307200
        // gives the label zf51(50%) once the looper runs.
        service.mHandler.obtainMessage(1, APK.length / 2, APK.length).sendToTarget(); // 正在下载
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("zf51(50%)", Launch.text(notifications().get(0), R.id.textprogress));
    }

    @Test
    public void dialogStaysOnlyWhenForced() {
        // Each start builds a new activity and service; in a forced run the dialog must still be
        // showing after the download.
        Launch.start(url("/app.apk"), "force", true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Unforced, the dialog is dismissed once the file is in place.
        UpgradeService service = Launch.start(url("/app.apk"), "free", false).get();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // 全屏页不在运行时不关闭
        ShadowDialog.getLatestDialog().show();
        shadowOf(FullscreenActivity.instance.getSystemService(ActivityManager.class))
                .setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        // The full 307200 bytes match the saved file, yet with no running task reported, the
        // dialog that was shown again above must remain.
        service.isExist(APK.length);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void errorsToastAndStop() throws Exception {
        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so the third start gets a refused connection.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Three failures, each with its own toast: an empty url, a 404 response, and a refused
        // connection, which gets the general exception text.
        assertStops(Launch.start("", "e1", false), "连接服务端失败，请检查网络连接");
        assertStops(Launch.start(url("/missing.apk"), "e2", false), "服务端响应失败，请稍后再试");
        assertStops(Launch.start("http://127.0.0.1:" + closed.getLocalPort() + "/app.apk", "e3", false),
                "更新过程出现异常\n请重新检测更新");
    }

    private static void assertStops(IntentServiceController<UpgradeService> service, String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A failed run must post no notification, and the service must stop itself.
        assertTrue(notifications().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void sameVersionIsFetchedOnce() {
        IntentServiceController<UpgradeService> service = Launch.start(url("/app.apk"), "repeat", false);
        int fetched = hits.get();
        // The same intent runs again on the same service; the hit count must not grow, so a second
        // download of version repeat is skipped.
        service.handleIntent();
        assertEquals(fetched, hits.get());
    }

    @Test
    public void isExistChecksTheSavedSize() {
        UpgradeService service = Launch.start(url("/app.apk"), "exists", false).get();
        // One byte short of 307200 does not match the saved file, so no message 2 is queued.
        assertFalse(service.isExist(APK.length - 1));
        assertFalse(service.mHandler.hasMessages(2));
        // The exact size matches, and message 2 is queued on the service handler.
        assertTrue(service.isExist(APK.length));
        assertTrue(service.mHandler.hasMessages(2)); // 下载完成
    }
}
