/*
 * Works out the foreground package by trying three sources in a fixed order and returning the
 * first usable name. The sources are the top activity of the most recent running task, then a
 * foreground process, then the newest move-to-foreground usage event from the last ten seconds.
 * Each source runs in its own try block, so an exception or an empty answer just passes control to
 * the next one. Results pass through ForegroundResult, but only its packageName is returned and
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

import kotlin.Result;
import kotlin.ResultKt;

public final class ForegroundPackageDetector implements ForegroundPackageSource {
    @Override
    public final String getForegroundPackage(Context context) {
        if (context == null) {
            return new ForegroundResult(null, "CONTEXT_NULL").packageName;
        }
        // Without an ActivityManager the method returns null at once and never reaches the usage
        // stats source.
        Object systemService = context.getSystemService("activity");
        ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        if (activityManager == null) {
            return new ForegroundResult(null, "NO_ACTIVITY_SERVICE").packageName;
        }
        try {
            // Only the single most recent task is requested; a missing or o_2.f-rejected name from
            // its top activity falls through to the process scan.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            if (runningTasks != null && !runningTasks.isEmpty()) {
                ComponentName componentName = runningTasks.get(0).topActivity;
                String packageName = componentName == null ? null : componentName.getPackageName();
                if (packageName != null && !kotlin.text.o_2.f(packageName)) {
                    return new ForegroundResult(packageName, "RUNNING_TASKS").packageName;
                }
            }
            // The Result values built here and in the catch are discarded; they do not affect
            // control flow.
            Result.constructor_impl(H2.g_2.a);
        } catch (Throwable e) {
            Result.constructor_impl(ResultKt.createFailure(e));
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
                        // empty, the process name passed through r_2.K with ':' is used instead.
                        String candidate = (pkgList == null || pkgList.length == 0) ? null : pkgList[0];
                        if (candidate == null) {
                            String processName = info.processName;
                            candidate = processName != null ? kotlin.text.r_2.K(processName, ':') : null;
                        }
                        // The android framework package and the system UI are rejected, so the
                        // scan keeps looking for an app process.
                        if (candidate != null && !kotlin.text.o_2.f(candidate) && !candidate.equals("android") && !candidate.equals("com.android.systemui")) {
                            return new ForegroundResult(candidate, "RUNNING_PROCESSES").packageName;
                        }
                    }
                }
            }
            Result.constructor_impl(H2.g_2.a);
        } catch (Throwable e) {
            Result.constructor_impl(ResultKt.createFailure(e));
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
                    if (latestPackage != null && !kotlin.text.o_2.f(latestPackage)) {
                        return new ForegroundResult(latestPackage, "USAGE_STATS").packageName;
                    }
                }
                Result.constructor_impl(H2.g_2.a);
            } catch (Throwable e) {
                Result.constructor_impl(ResultKt.createFailure(e));
            }
        }
        // Reached only when every source produced nothing usable.
        return new ForegroundResult(null, "FAIL_CLOSED_NULL").packageName;
    }
}
