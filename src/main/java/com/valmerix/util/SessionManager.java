package com.valmerix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valmerix.datamodels.UserData;

/**
 * The signed-in user, kept as JSON in the prefs file "user_data"; no user means logged out.
 */
public class SessionManager {
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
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
