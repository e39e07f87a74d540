package com.valmerix.sqlite;

import android.net.Uri;

/**
 * Study streak by day: date (AppConstants.DATE_FORMAT), streak_count (days in a row with the
 * daily goal met, 0 while that day's goal is not met) and duration (seconds studied that day);
 * CONTENT_URI/&lt;date&gt; is one day.
 */
public final class StreakContract {

    public static final class StreakEntry {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AppContentProvider.BASE_URI, "streak");
    }
}
