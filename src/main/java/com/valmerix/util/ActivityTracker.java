package com.valmerix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.valmerix.constant.AppConstants;

import java.util.Date;

/**
 * Time spent in the app: from start() (home screen created) to stop() (home screen destroyed),
 * added up per day in the prefs file "time_tracking" (key: AppConstants.DATE_FORMAT day, value:
 * seconds).
 */
public class ActivityTracker {
    private static Context appContext;
    private static long startTime;

    public static void start(Context context) {
        appContext = context.getApplicationContext();
        startTime = SystemClock.elapsedRealtime();
    }

    public static void stop() {
        if (appContext == null)
            return;
        long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
        SharedPreferences prefs = appContext.getSharedPreferences("time_tracking", Context.MODE_PRIVATE);
        String today = AppConstants.DATE_FORMAT.format(new Date());
        prefs.edit().putLong(today, prefs.getLong(today, 0) + seconds).apply();
        appContext = null;
    }
}
