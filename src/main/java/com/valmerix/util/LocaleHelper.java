package com.valmerix.util;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app language ("en" or "hi"), kept in the default prefs under "app_language" and applied
 * to each screen's base context.
 */
public class LocaleHelper {

    public static Context wrapContext(Context base) {
        Locale locale = new Locale(getLanguage(base));
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("app_language", "en");
    }

    public static void setLanguage(Context context, String code) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_language", code).apply();
    }
}
