package com.valmerix.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.valmerix.datamodels.UserData;

/**
 * The signed-in user, kept as JSON in the prefs file "user_data"; no user means logged out. The
 * subscription end date is also kept as infinity_end_date in the default prefs, where the course
 * screen reads it.
 */
public class SessionManager {
    private final SharedPreferences prefs, appPrefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    public UserData getUserData() {
        String json = prefs.getString("user", null);
        return json == null ? null : new Gson().fromJson(json, UserData.class);
    }

    public void saveUserData(UserData userData) {
        prefs.edit().putString("user", new Gson().toJson(userData)).apply();
        appPrefs.edit().putString("infinity_end_date", userData.getInfinityEndDate()).apply();
    }

    /** The login token, empty when logged out. */
    public String getToken() {
        UserData userData = getUserData();
        return userData == null || userData.getToken() == null ? "" : userData.getToken();
    }

    public int getUserId() {
        UserData userData = getUserData();
        return userData == null ? 0 : userData.getUserId();
    }

    public String getUserName() {
        UserData userData = getUserData();
        return userData == null ? "" : userData.getName();
    }

    public void clearSession() {
        prefs.edit().clear().apply();
    }
}
