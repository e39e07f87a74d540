package com.valmerix.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import com.valmerix.datamodels.UserData;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.util.AppUtils;

import java.io.IOException;

/**
 * Signs in with a Google ID token (One-Tap) in the background, then saves the user and restarts
 * the screen so it shows the logged-in state.
 */
public class GoogleLoginTask extends AsyncTask<Void, Void, UserData> {
    private final Activity activity;
    private final String idToken;

    public GoogleLoginTask(Activity activity, String idToken) {
        this.activity = activity;
        this.idToken = idToken;
    }

    @Override
    protected UserData doInBackground(Void... voids) {
        CommonParams params = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("IdToken", idToken)
                .build();
        try {
            return RestClient.getNewApiInterface().loginWithGoogle(params.getMap()).execute().body();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(UserData user) {
        AppUtils.completeLogin(activity, user, false);
    }
}
