/*
 * Drives the upgrade flow inside Robolectric without a device. start launches FullscreenActivity
 * from a launcher intent and makes the shadow ActivityManager report a task for it. It then hands
 * UpgradeService an intent carrying url, version and force flag, and runs that intent
 * synchronously. run drains the main looper so posted UI work lands, then prints what a device
 * would show: the latest dialog, each notification's two text views, the latest toast, the next
 * started activity and the saved APK files. The tests reuse start and text.
 */
package com.lanlario.zf51;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanlario.zf51.dailog.MyUpdateDailog;
import com.lanlario.zf51.services.UpgradeService;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动入口：在 Robolectric 中扮演设备，启动 FullscreenActivity，把检测更新发出的 Intent 交给 UpgradeService，
 * 然后打印设备上会看到的内容。
 * mvn -q test -Dtest=Launch -Durl=APK地址 -Dversion=版本 [-Dforce=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** 挂载外部存储，像桌面一样启动 FullscreenActivity 并报告其任务在运行，再让 UpgradeService 处理更新 Intent */
    static IntentServiceController<UpgradeService> start(String url, String version, boolean force) {
        // Storage is reported as mounted first, so SystemUtil.getSDCardPath returns a path instead
        // of null during the run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, main).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = activity.getComponentName();
        // This fake task list lets SystemUtil.isActRunning find FullscreenActivity by class name,
        // as both top and base activity.
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        Intent intent = new Intent(activity, UpgradeService.class).putExtra("intent_url", url)
                .putExtra("intent_version", version).putExtra("intent_type", force);
        // create gives the service its context, and handleIntent then runs onHandleIntent on the
        // test thread, so the whole upgrade attempt has finished when start returns.
        return Robolectric.buildIntentService(UpgradeService.class, intent).create().handleIntent();
    }

    static String text(Notification notification, int id) {
        // The notification's RemoteViews are inflated against the application so one TextView can
        // be read back by id; if the layout lacks that id, getText throws on null.
        View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void run() {
        // When properties are missing, the url is empty, the version is 1 and force is false;
        // Boolean.getBoolean is true only when the property text is true.
        start(System.getProperty("url", ""), System.getProperty("version", "1"), Boolean.getBoolean("force"));
        // Idling the main looper delivers the messages posted to main-thread handlers, so they
        // take effect before anything is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();

        MyUpdateDailog dialog = (MyUpdateDailog) ShadowDialog.getLatestDialog();
        System.out.println("dialog showing: " + (dialog != null && dialog.isShowing())
                + (dialog == null ? "" : ", progress " + dialog.getProgressBar().getProgress() + " of " + dialog.getProgressBar().getMax()));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.tickerText + " | " + text(n, R.id.textprogress) + " | " + text(n, R.id.download_complete));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("activity started: " + (started == null ? null : started.getAction() + " " + started.getData() + " " + started.getType()));
        // listFiles returns null when the directory does not exist, so an empty array is used and
        // nothing is printed.
        File[] files = new File(app.getFilesDir(), "lanlario_zf51/apk").listFiles();
        for (File f : files == null ? new File[0] : files) {
            System.out.println("file: " + f.getName() + " " + f.length() + " bytes");
        }
    }
}
