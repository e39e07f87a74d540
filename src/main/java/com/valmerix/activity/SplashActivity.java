package com.valmerix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valmerix.util.SessionManager;

/**
 * The launcher. A stored user goes on to the home screen, anyone else to sign-in; logout and a
 * language change restart the app here.
 */
public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token comes with the stored user, so a token means a stored user.
        boolean loggedIn = !TextUtils.isEmpty(new SessionManager(this).getToken());
        startActivity(new Intent(this, loggedIn ? HomeActivity.class : LoginActivity.class));
        finish();
    }
}
