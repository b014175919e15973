/*
 * Downloads an APK from the URL in the start Intent, writes it to a folder, then opens the system
 * installer on it. onHandleIntent runs on the IntentService worker thread and drives startDownload
 * and downLoadAll, which never touch views themselves. Instead they post message codes to
 * mHandler, which updates the dialog, toasts and notification on the thread that built the
 * service. The dialog built in onCreate and a single notification shown under one id both track
 * progress, and that notification is swapped for a tap-to-install one at the end. Error codes end
 * in stop(), and onDestroy clears the static version so the same version can be requested again.
 */
package com.lanlario.zf51.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.lanlario.zf51.FullscreenActivity;
import com.lanlario.zf51.R;
import com.lanlario.zf51.dailog.MyProgressBar;
import com.lanlario.zf51.dailog.MyUpdateDailog;
import com.lanlario.zf51.util.SystemUtil;
import com.lanlario.zf51.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 新版本下载 Service
 */
public class UpgradeService extends IntentService {

    /**
     * Codes used as Message.what for mHandler; only their distinctness matters.
     */
    private static final int ACTION_DOWNLOAD_START = 0;// 开始下载
    private static final int ACTION_UPGRADE = 1;// 正在下载
    private static final int ACTION_UPGRADE_FINISHED = 2;// 下载完成
    private static final int ACTION_UPDATE_ERROR = 3;// 更新失败
    private static final int ACTION_FAIL_CONNECTED = 5;//服务端或网络连接错误
    private static final int ACTION_SERVER_ERROR = 6;
    private static final int ACTION_DISMISS_DIALOG = 7;

    private Notification notify;
    /**
     * Type set on the view Intents so the package installer handles the file Uri.
     */
    private static String APK_MIME_TYPE = "application/vnd.android.package-archive";


    String TOP_DIR = "lanlario_zf51";
    String TOP_PATH = SystemUtil.getSDCardPath() + File.separator + TOP_DIR;
    /**
     * Ends with a slash, so newName is appended directly to form the download file path.
     */
    String UPDATA_PATH = TOP_PATH + "/apk/";

    /**
     * Static, so it outlives a single intent; onHandleIntent skips any request whose version
     * equals it until onDestroy resets it.
     */
    private static String version;
    private MyUpdateDailog dialog;//下载开始后弹出的提示框(含进度条显示)，下载完成后自动消失
    private NotificationManager mNotifyMgr;

    private String url = "";
    private String newName = "";
    /**
     * When true, the dialog ignores every dismiss path in mHandler and stays open.
     */
    private boolean isForce = false;

    public Context context;
    private MyProgressBar progressBar;



    public UpgradeService() {
        super("upgrade");
    }

    public UpgradeService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //安装器经 FileProvider 读取，安装包放在其他应用无法替换的私有目录
            TOP_PATH = getFilesDir() + File.separator + TOP_DIR;
            UPDATA_PATH = TOP_PATH + "/apk/";
        }
        // The dialog and its bar are built once per service and reused; the bar starts at 0 of 100
        // until the first progress message resets its max to the byte total.
        dialog = new MyUpdateDailog(FullscreenActivity.instance);//使用全屏Activity作为基底
        progressBar = dialog.getProgressBar();
        progressBar.setMax(100);
        progressBar.setProgress(0);
        mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }



    /**
     * Created with the service object, so its messages run on that thread's looper rather than on
     * the onHandleIntent worker thread.
     */
    public Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case ACTION_UPGRADE:

                    // Float math avoids integer truncation: 51200 of 102400 bytes gives 0.5 × 100
                    // = 50.
                    int value = (int) ((msg.arg1 * 1.0f / msg.arg2) * 100);  //当前下载百分比
                    // A zero total makes the division infinite, the int cast gives
                    // Integer.MAX_VALUE, and this clamp turns it into 99; an unknown total of -1
                    // gives a negative value instead.
                    if (value > 100){
                        value = 99;
                    }
                    if (progressBar != null) {
                        progressBar.setMax(msg.arg2);
                        progressBar.setProgress(msg.arg1);
                        if (!isForce) {
                            // Reached only when downloaded bytes equal the total exactly, such as
                            // 102400 of 102400.
                            if (value>=100){
                                progressBar.setVisibility(View.GONE);
                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            }
                        }
                    }
                    updateDownloadNotify(msg.arg1, msg.arg2);

                    break;
                case ACTION_DOWNLOAD_START:
                    if (dialog != null) dialog.show();
                    break;
                case ACTION_UPGRADE_FINISHED:
                    // Dismissal is routed through ACTION_DISMISS_DIALOG so the isForce rule
                    // applies there too.
                    if (SystemUtil.isActRunning(context, FullscreenActivity.class.getName())){
                        mHandler.sendEmptyMessage(ACTION_DISMISS_DIALOG);
                    }
                    downloadCompleteNotify();
                    break;
                case ACTION_SERVER_ERROR:
                    // Each error case shows its toast and then calls stop(), which also ends the
                    // service.
                    ToastUtil.showToast(context, "服务端响应失败，请稍后再试");
                    stop();
                    break;
                case ACTION_UPDATE_ERROR:
                    ToastUtil.showToast(context, "更新过程出现异常\n请重新检测更新");
                    stop();
                    break;

                case ACTION_FAIL_CONNECTED:
                    ToastUtil.showToast(context, "连接服务端失败，请检查网络连接");
                    stop();
                    break;

                case ACTION_DISMISS_DIALOG:
                    if (dialog != null && dialog.isShowing()) {
                        if (!isForce) {
                            dialog.dismiss();
                        }
                    }
                    break;
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing version here lets a later intent for the same version download again.
        notify = null;
        mNotifyMgr = null;
        version = "";
    }


    /**
     * Works on the SD-card path even on newer API levels. It returns false only when that path is
     * null or mkdir throws, and mkdir creates a single level.
     */
    private boolean initDirs() {
        File f;
        String rootPath = SystemUtil.getSDCardPath();
        if (rootPath == null) {
            return false;
        }
        f = new File(rootPath, TOP_DIR);
        if (!f.exists()) {
            try {
                f.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public String getFileName(String url, String version) {
        // The last URL segment plus the current millis, so each call gives a new name:
        // ".../zf51.apk" becomes "zf51.apk" + millis + ".apk".
        return url.substring(url.lastIndexOf("/") + 1) + System.currentTimeMillis() + ".apk";
    }


    /**
     * showNotify must run before the download because updateDownloadNotify reuses the
     * notification's contentView. The dialog is only posted, while the download blocks this worker
     * thread.
     */
    public void startDownload(String version) {
        //开始下载
        mHandler.sendEmptyMessage(ACTION_DOWNLOAD_START);
        showNotify();
        downLoadAll(version);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            url = intent.getStringExtra("intent_url");
            String version = intent.getStringExtra("intent_version");
            isForce = intent.getBooleanExtra("intent_type", false);

            // A null version throws here, and the catch reports it as a connection failure.
            if (version.equals(UpgradeService.version)) {
                return;
            }
            // Recorded before the URL check, so a rejected request also sets it; the resulting
            // stop() leads to onDestroy, which clears it.
            UpgradeService.version = version;
            // Runs before the empty check; a null url throws inside getFileName and lands in the
            // catch.
            newName = getFileName(url, version);

            if (TextUtils.isEmpty(url)) {
                mHandler.sendEmptyMessage(ACTION_FAIL_CONNECTED);
                return;
            }

            startDownload(version);

        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(ACTION_FAIL_CONNECTED);
        }
    }

    public void downLoadAll(String version) {

        int size = 0;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response = client.execute(request);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // getContentLength is -1 when the server sends no length, and that -1 is
                    // passed on as the total in every progress message.
                    size = (int) entity.getContentLength();
                    inputStream = entity.getContent();
                }

                // The status is read after the entity, so a non-200 reply leaves an open stream
                // that the finally block closes.
                if (response.getStatusLine().getStatusCode() == 200) {
                    File file = new File(UPDATA_PATH + newName);
                    File parent = file.getParentFile();
                    try {
                        // The empty file is created only when the folder was missing; otherwise
                        // the FileOutputStream below creates it.
                        if (!parent.exists()) {
                            parent.mkdirs();
                            file.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(ACTION_FAIL_CONNECTED);
                        return;
                    }

                    fileOutputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int receive;
                    int downSize = 0;
                    int readCount = 0;
                    while ((receive = inputStream.read(buffer)) != -1) {

                        downSize += receive;// 已经下载的文件大小

                        // The post-increment sends updates on reads 0, 100, 200 and so on; at up
                        // to 1024 bytes per read, that is at most about every 100 KB.
                        if (readCount++ % 100 == 0) {
                            //每读取100次同步一次UI
                            android.os.Message msg = mHandler.obtainMessage(ACTION_UPGRADE, downSize, size);
                            mHandler.sendMessage(msg);
                        }
                        fileOutputStream.write(buffer, 0, receive);
                    }

                    // The handler ignores the args for this code; it only shows the finished
                    // notification.
                    android.os.Message msg = mHandler.obtainMessage(ACTION_UPGRADE_FINISHED, size, size);
                    mHandler.sendMessage(msg);

                } else {
                    mHandler.sendEmptyMessage(ACTION_SERVER_ERROR);
                }

            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(ACTION_UPDATE_ERROR);
            }
        } finally {
            // 关闭资源
            if (fileOutputStream != null)
                try {
                    // A close failure also posts ACTION_UPDATE_ERROR, which ends in stop().
                    fileOutputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    mHandler.sendEmptyMessage(ACTION_UPDATE_ERROR);
                }
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ACTION_UPDATE_ERROR);
                }
        }
    }

    private void downloadCompleteNotify() {
        // Shown under the same id as the progress notification, so it replaces it.
        notify = new Notification(R.mipmap.ic_launcher, "下载完成", System.currentTimeMillis());
        RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.notify_upgrade);
        updateViews.setTextViewText(R.id.textprogress, getString(R.string.app_name));
        updateViews.setViewVisibility(R.id.progressBar1, View.INVISIBLE);
        String text = "下载完成,点击安装";
        updateViews.setTextViewText(R.id.download_complete, text);
        updateViews.setProgressBar(R.id.progressBar1, 100, 100, false);
        updateViews.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        notify.contentView = updateViews;
        //设置通知管的默认动作：在新Activity中打开指定文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // On N and later the installer gets a content Uri from FileProvider under this
            // authority, because the file now lives in the app's private files dir.
            data = FileProvider.getUriForFile(context, "com.lanlario.zf51.fileprovider", new File(UPDATA_PATH + newName));
            // Without this grant the installer could not read the content Uri.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
            data = Uri.fromFile(new File(UPDATA_PATH + newName));
        }
        intent.setDataAndType(data, APK_MIME_TYPE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notify.contentIntent = contentIntent;
        mNotifyMgr.notify(R.mipmap.ic_launcher, notify);

        // The installer is also launched at once, so tapping the notification is only a second way
        // in.
        intentInstall();
    }


    private void updateDownloadNotify(int loadSize, int totalSize) {
        RemoteViews updateViews = null;
        // Normally showNotify has already set notify; this branch builds a fresh layout when it is
        // null.
        if (notify == null) {
            notify = new Notification(R.mipmap.ic_launcher, "正在升级", System.currentTimeMillis());
            updateViews = new RemoteViews(getPackageName(), R.layout.notify_upgrade);
            updateViews.setImageViewResource(R.id.image,
                    R.mipmap.ic_launcher);
            notify.contentView = updateViews;
        }else{
            updateViews = notify.contentView;
        }

        updateViews.setTextViewText(R.id.download_complete, ""); // 刷新时,将下载完成的views移除
        // 文件长度未知或不足100字节时不做除法
        int onePercent = totalSize / 100;
        int percent = onePercent == 0 ? 0 : loadSize / onePercent;
        // Caps the text at 99 when more bytes arrive than the reported total.
        if (percent>100){
            percent = 99;
        }
        updateViews.setTextViewText(R.id.textprogress, getString(R.string.app_name)+"("+percent+"%)");
        updateViews.setProgressBar(R.id.progressBar1, totalSize, loadSize, false);
        mNotifyMgr.notify(R.mipmap.ic_launcher, notify);
    }


    /**
     * Initial "preparing" state at 0 of 100. Tapping it relaunches FullscreenActivity, and later
     * progress updates write into this same RemoteViews.
     */
    private void showNotify() {

        notify = getNotify("正在升级");
        String startTitle = "准备下载中";
        RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.notify_upgrade);
        updateViews.setTextViewText(R.id.textprogress, startTitle);
        updateViews.setTextViewText(R.id.download_complete, ""); // 刷新时,将下载完成的views移除
        updateViews.setProgressBar(R.id.progressBar1, 100, 0, false);
        updateViews.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        notify.contentView = updateViews;
        // 设置通知管的默认动作：重新打开本页面
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, FullscreenActivity.class);
        // NEW_TASK is needed because a Service context has no activity task to launch into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notify.contentIntent = contentIntent;
        mNotifyMgr.notify(R.mipmap.ic_launcher, notify);

    }


    public Notification getNotify(String str) {
        return new Notification(R.mipmap.ic_launcher, str, System.currentTimeMillis());
    }


    /**
     * Called from downloadCompleteNotify; the Uri choice mirrors that notification's tap Intent.
     */
    public void intentInstall() {

        File file = new File(UPDATA_PATH + newName);
        Intent intent = new Intent();
        // Required for startActivity from a Service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri data = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            data = FileProvider.getUriForFile(context, "com.lanlario.zf51.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, APK_MIME_TYPE);
        startActivity(intent);
    }


    /**
     * Matches only if a file at the current newName exists and its length equals size; a match
     * posts the finished message as if a download had ended.
     */
    public boolean isExist(int size) {

        File file = new File(UPDATA_PATH + newName);

        if (file.exists() && size == file.length()) {
            mHandler.sendEmptyMessage(ACTION_UPGRADE_FINISHED);
            return true;
        }
        return false;
    }


    /**
     * The dismiss message still honors isForce. cancelAll removes every notification this app
     * posted, progress and install alike.
     */
    public void stop() {
        mHandler.sendEmptyMessage(ACTION_DISMISS_DIALOG);
        //取消所有的通知
        mNotifyMgr.cancelAll();
        //停止服务
        stopSelf();
    }


}
