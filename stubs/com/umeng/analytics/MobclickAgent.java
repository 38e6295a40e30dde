/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.umsdk:common, not served by
 * Maven Central). It sends nothing anywhere: it records page resumes/pauses and the events it is
 * given, in memory, so the launcher's analytics calls run and can be read back.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MobclickAgent {

    /** One recorded event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private static volatile String resumedPage;

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        resumedPage = context == null ? null : context.getClass().getName();
    }

    public static void onPause(Context context) {
        resumedPage = null;
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> params) {
        events.add(new Event(eventId, params == null ? new HashMap<String, Object>() : new HashMap<>(params)));
    }

    /** The page between onResume and onPause, or null. */
    public static String getResumedPage() {
        return resumedPage;
    }

    /** The events recorded so far, oldest first. */
    public static List<Event> getRecordedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
