/*
 * Static helpers over Android system state: one gives the external storage root only while storage
 * is mounted, the other scans running tasks for an activity class.
 */
package com.lanlario.zf51.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

public class SystemUtil {

    /**
     * 外部存储的路径，未挂载时返回 null
     */
    public static String getSDCardPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 指定类名的 Activity 是否在本应用的任务中运行
     */
    public static boolean isActRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(Integer.MAX_VALUE)) {
            // A task matches if its top or base activity has exactly this fully qualified class
            // name; className must not be null, or equals throws.
            if (className.equals(task.topActivity.getClassName())
                    || className.equals(task.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
