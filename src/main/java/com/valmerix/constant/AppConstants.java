package com.valmerix.constant;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * App-wide constants.
 */
public class AppConstants {
    /** Day of the study streak: the value of pref_streak_cache/streak_date and the StreakContract row key. */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
}
