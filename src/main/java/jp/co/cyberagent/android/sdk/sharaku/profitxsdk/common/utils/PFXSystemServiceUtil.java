/*
 * Asks the ActivityManager whether this app is in front, in one of two ways. The first checks the
 * importance of the process named after the package. The second checks the class of the top
 * activity in the front task.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class PFXSystemServiceUtil {

    /**
     * True when this app's process runs in the foreground.
     */
    public static boolean isForeGround(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes = getActivityManager(context).getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that case counts as not in the foreground.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly after the package is checked, and the first match
                // decides. Processes with other names are passed over.
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * True when the top activity of the front task is the named class.
     */
    public static boolean isTopActivity(Context context, String className) {
        // Asking for one task gives only the front task. On newer Android versions this call may
        // list only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = getActivityManager(context).getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && className.equals(tasks.get(0).topActivity.getClassName());
    }

    private static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
