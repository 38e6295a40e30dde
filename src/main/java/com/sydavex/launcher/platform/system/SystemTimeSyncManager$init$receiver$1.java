/*
 * Handles a system time broadcast and may log it. When the device clock has reached a fixed
 * threshold, it clears the offset that SystemTimeSyncManager keeps in its static state and marks
 * that manager as synced. It then always passes the corrected time to the manager's listeners. The
 * offset reset must come before notifyListeners, so that listeners see the corrected time without
 * the old offset.
 */
package com.sydavex.launcher.platform.system;

import app.launcher.callbacks.LogFormatter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydavex.launcher.core.log.Logger;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.o_2;

import com.sydavex.launcher.platform.system.SystemTimeSyncManager;

public final class SystemTimeSyncManager$init$receiver$1 extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The message is built only when level 2 is loggable. If building it throws, the error
        // becomes a "<log message evaluation failed: …>" text and is not rethrown, so a logging
        // failure cannot stop the time handling below.
        if (Logger.INSTANCE.isLoggable(2)) {
            o_2.f("SystemTimeSyncManager");
            Object result;
            try {
                StringBuilder builder = new StringBuilder("System time broadcast received: ");
                String message = null;
                // A null intent gives the text "null" in place of an action name.
                String text = builder.append(intent != null ? intent.getAction() : null).toString();
                if (text != null) {
                    message = text.toString();
                }
                result = Result.constructor_impl(message == null ? "" : message);
            } catch (Throwable e) {
                result = Result.constructor_impl(ResultKt.createFailure(e));
            }
            Throwable failure = Result.exceptionOrNull_impl(result);
            String message = (String) (failure != null ? LogFormatter.appendFailure(failure, new StringBuilder("<log message evaluation failed: "), '>') : result);
        }
        SystemTimeSyncManager.instance.getClass();
        // A system clock past this point is taken as valid, so the stored offset is dropped.
        if (System.currentTimeMillis() >= 1790812800000L) {
            SystemTimeSyncManager.offsetMillis.set(0);
            SystemTimeSyncManager.synced = true;
        }
        // Listeners are notified on every broadcast. When the clock is still below the threshold,
        // any earlier offset stays in the corrected time.
        SystemTimeSyncManager.notifyListeners(SystemTimeSyncManager.getCorrectedTimeMillis());
    }
}
