/*
 * Works out the foreground package by trying three sources in a fixed order and returning the
 * first usable name. The sources are the top activity of the most recent running task, then a
 * foreground process, then the newest move-to-foreground usage event from the last ten seconds.
 * Each source runs in its own try block, so an exception or an empty answer just passes control to
 * the next one. Results pass through TopPackageInfo, but only its packageName is returned and
 * the reason label is dropped. If the context or the activity service is missing, or every source
 * fails, the result is null.
 */
package app.boot;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.List;

public final class ForegroundPackageDetector implements ForegroundPackageSource {
    @Override
    public final String getForegroundPackage(Context context) {
        if (context == null) {
            return new TopPackageInfo(null, "CONTEXT_NULL").getPackageName();
        }
        // Without an ActivityManager the method returns null at once and never reaches the usage
        // stats source.
        Object systemService = context.getSystemService("activity");
        ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        if (activityManager == null) {
            return new TopPackageInfo(null, "NO_ACTIVITY_SERVICE").getPackageName();
        }
        try {
            // Only the single most recent task is requested; a missing or blank name from
            // its top activity falls through to the process scan.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            if (runningTasks != null && !runningTasks.isEmpty()) {
                ComponentName componentName = runningTasks.get(0).topActivity;
                String packageName = componentName == null ? null : componentName.getPackageName();
                if (packageName != null && !packageName.trim().isEmpty()) {
                    return new TopPackageInfo(packageName, "RUNNING_TASKS").getPackageName();
                }
            }
        } catch (Throwable e) {
            // Falls through to the next source.
        }
        try {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null && !runningAppProcesses.isEmpty()) {
                // Processes are scanned in list order, and the first one that qualifies wins.
                for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                    // 100 is the foreground importance level
                    if (info.importance == 100 && info.importanceReasonCode == 0) {
                        String[] pkgList = info.pkgList;
                        // The first entry of pkgList is preferred; when that list is absent or
                        // empty, the process name up to its first ':' is used instead.
                        String candidate = (pkgList == null || pkgList.length == 0) ? null : pkgList[0];
                        if (candidate == null) {
                            String processName = info.processName;
                            candidate = processName != null ? processName.split(":", 2)[0] : null;
                        }
                        // The android framework package and the system UI are rejected, so the
                        // scan keeps looking for an app process.
                        if (candidate != null && !candidate.trim().isEmpty() && !candidate.equals("android") && !candidate.equals("com.android.systemui")) {
                            return new TopPackageInfo(candidate, "RUNNING_PROCESSES").getPackageName();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Falls through to the next source.
        }
        // Usage events are only tried on API level 22 and above; below that the method goes
        // straight to the null result.
        if (Build.VERSION.SDK_INT >= 22) {
            try {
                Object usageService = context.getSystemService("usagestats");
                UsageStatsManager usageStatsManager = usageService instanceof UsageStatsManager ? (UsageStatsManager) usageService : null;
                if (usageStatsManager != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // The query window is the last 10000 ms, so at time 50000 it covers 40000 to
                    // 50000 and older foreground moves are ignored.
                    UsageEvents usageEvents = usageStatsManager.queryEvents(currentTimeMillis - 10000, currentTimeMillis);
                    // One Event object is reused and refilled by getNextEvent on each pass.
                    UsageEvents.Event event = new UsageEvents.Event();
                    long latestTime = 0;
                    String latestPackage = null;
                    while (usageEvents.hasNextEvent()) {
                        usageEvents.getNextEvent(event);
                        // 1 marks a move to the foreground
                        if (event.getEventType() == 1 && event.getTimeStamp() >= latestTime) {
                            // Because the check uses >=, the later event in the stream wins a tie:
                            // if A and B are both at 45000, the result is B.
                            latestTime = event.getTimeStamp();
                            latestPackage = event.getPackageName();
                        }
                    }
                    if (latestPackage != null && !latestPackage.trim().isEmpty()) {
                        return new TopPackageInfo(latestPackage, "USAGE_STATS").getPackageName();
                    }
                }
            } catch (Throwable e) {
                // Falls through to the null result.
            }
        }
        // Reached only when every source produced nothing usable.
        return new TopPackageInfo(null, "FAIL_CLOSED_NULL").getPackageName();
    }
}
